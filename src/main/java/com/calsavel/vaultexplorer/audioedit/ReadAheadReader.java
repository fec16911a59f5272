package com.calsavel.vaultexplorer.audioedit;

import kotlin.jvm.functions.Function4;

/** Single-block read-ahead over an arbitrary pull-read source.
 *
 *  A read inside the cached block is served by a System.arraycopy. On a miss,
 *  reads at least one block long go straight into the caller's buffer; smaller
 *  reads refill the block from the requested position. A fill that returns
 *  0 or less clears the block and that value is returned as is. All access is
 *  serialized by this object's monitor.
 *
 *  [read] reads from a position into an array at an offset and returns the
 *  number of bytes read. */
public final class ReadAheadReader {

    public static final int DEFAULT_BLOCK_SIZE = 1048576;
    public static final Companion Companion = new Companion();

    private final int blockSize;
    private final Function4<Long, byte[], Integer, Integer, Integer> read;

    private byte[] block;
    private long blockStart = -1L;
    private int blockLength = 0;

    // Number of reads dispatched to the source.
    private int sourceReads = 0;

    public ReadAheadReader(int blockSize, Function4<Long, byte[], Integer, Integer, Integer> read) {
        this.blockSize = blockSize;
        this.read = read;
    }

    public final int getSourceReads() {
        return this.sourceReads;
    }

    private final int availableAt(long position) {
        // Bytes left in the block from position, or 0 on a miss. E.g. blockStart 1000, blockLength
        // 500, position 1200 gives 300.
        return (block == null || blockStart < 0 || position < blockStart || position >= blockStart + ((long) blockLength)) ? 0 : (int) ((blockStart + ((long) blockLength)) - position);
    }

    public final synchronized int readAt(long position, byte[] buffer, int offset, int size) {
        int inBlock;
        // Non-positive sizes return 0 without touching the source or the counter.
        if (size <= 0) {
            return 0;
        }
        int available = availableAt(position);
        if (available == 0) {
            // Counts misses only, both direct reads and block fills.
            this.sourceReads++;
            if (size >= this.blockSize) {
                // Large reads bypass the block and leave the cached block as it was.
                return this.read.invoke(position, buffer, offset, size);
            }
            byte[] block = this.block;
            if (block == null) {
                block = new byte[this.blockSize];
                this.block = block;
            }
            // Each fill starts at the requested position and replaces the previous block; the
            // array is allocated once, on the first small miss.
            int fetched = this.read.invoke(position, block, 0, this.blockSize);
            if (fetched <= 0) {
                this.blockStart = -1L;
                this.blockLength = 0;
                // Clears the cache so the next read goes to the source again; zero and negative
                // results pass through unchanged.
                return fetched;
            }
            this.blockStart = position;
            this.blockLength = fetched;
            inBlock = fetched;
        } else {
            inBlock = available;
        }
        // Never refills to complete a read: at most what is left in the block is copied.
        int copied = Math.min(size, inBlock);
        System.arraycopy(this.block, (int) (position - this.blockStart), buffer, offset, copied);
        return copied;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}

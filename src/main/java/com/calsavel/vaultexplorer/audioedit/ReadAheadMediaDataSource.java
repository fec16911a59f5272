package com.calsavel.vaultexplorer.audioedit;

import android.media.MediaDataSource;

import java.io.IOException;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** Wraps a delegate [MediaDataSource] in a read-ahead block so many small reads
 *  are served from one larger read of the delegate. Facade over
 *  [ReadAheadReader]. */
public final class ReadAheadMediaDataSource extends MediaDataSource {

    private final MediaDataSource delegate;
    private final ReadAheadReader reader;

    public ReadAheadMediaDataSource(MediaDataSource delegate, int blockSize) {
        super();
        this.delegate = delegate;
        this.reader = new ReadAheadReader(blockSize, (position, buffer, offset, size) -> readFromDelegate(this, position, buffer, offset, size));
    }

    // Default-argument constructor: mask bit 2 selects the default block size.
    public ReadAheadMediaDataSource(MediaDataSource source, int blockSize, int mask, DefaultConstructorMarker marker) {
        this(source, (mask & 2) != 0 ? ReadAheadReader.DEFAULT_BLOCK_SIZE : blockSize);
    }

    public ReadAheadMediaDataSource(MediaDataSource source) {
        this(source, 0, 2, null);
    }

    public static int readFromDelegate(ReadAheadMediaDataSource source, long position, byte[] buffer, int offset, int size) {
        return readDelegateAt(source, position, buffer, offset, size);
    }

    // Source read used by the reader; the delegate's IOException passes through unchecked.
    private static final int readDelegateAt(ReadAheadMediaDataSource source, long position, byte[] buffer, int offset, int size) {
        // Throwable is caught, so runtime errors are rethrown unchanged as well; nothing is
        // wrapped.
        try {
            return source.delegate.readAt(position, buffer, offset, size);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public long getSize() throws IOException {
        // Not cached; each call asks the delegate.
        return this.delegate.getSize();
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) {
        // May return fewer bytes than requested, because a hit is cut at the end of the cached
        // block, so callers must loop.
        return this.reader.readAt(position, buffer, offset, size);
    }

    @Override
    public void close() throws IOException {
        // Closes only the delegate; the reader's cached block is kept.
        this.delegate.close();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so any Throwable, checked or not, leaves without a throws
        // clause.
        throw (T) thrown;
    }
}

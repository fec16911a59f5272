/*
 * Turns a positional chunk reader into a sequential InputStream of exactly total bytes. read
 * copies bytes out of the current chunk and fetches the next one through currentChunk only when
 * the previous one is used up; position advances by each copied count, and onProgress receives
 * that count. A used-up chunk is zero-filled and dropped before the cancellation check and the
 * next fetch, and close zero-fills whatever chunk remains.
 */
package com.calsavel.vaultexplorer.container;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * An [InputStream] that yields a vault file's bytes one bounded chunk at a time, fetched through
 * readChunk. Each consumed chunk is zeroed before it is dropped.
 */
public final class VaultCopyInputStream extends InputStream {
public static final Companion Companion = new Companion();
public static final int DEFAULT_CHUNK_BYTES = 2097152;
private final long total;
private final int chunkSize;
private final Function2<Long, Integer, byte[]> readChunk;
private final Function0<Boolean> isCancelled;
private final Function1<Long, Unit> onProgress;
private long position;
private byte[] chunk;
private int chunkPos;

public /* synthetic */ VaultCopyInputStream(long total, int chunkSize, Function2 readChunk, Function0 isCancelled, Function1 onProgress, int mask, DefaultConstructorMarker defaults) {
    // Bits 2, 8 and 16 of mask select the defaults for chunk size, cancellation and progress;
    // total and readChunk are always taken as given.
    this(total, (mask & 2) != 0 ? DEFAULT_CHUNK_BYTES : chunkSize, readChunk, (mask & 8) != 0 ? VaultCopyInputStream::neverCancelled : isCancelled, (mask & 16) != 0 ? VaultCopyInputStream::ignoreProgress : onProgress);
}

public VaultCopyInputStream(long total, int chunkSize, Function2<Long, Integer, byte[]> readChunk, Function0<Boolean> isCancelled, Function1<Long, Unit> onProgress) {
    this.total = total;
    this.chunkSize = chunkSize;
    this.readChunk = readChunk;
    this.isCancelled = isCancelled;
    this.onProgress = onProgress;
}

public static boolean neverCancelled() {
    return false;
}

public static Unit ignoreProgress(long bytes) {
    return Unit.INSTANCE;
}

private final byte[] currentChunk() throws IOException {
    byte[] data = this.chunk;
    if (data != null && this.chunkPos < data.length) {
        return data;
    }
    if (this.chunk != null) {
        Arrays.fill(this.chunk, (byte) 0);
        this.chunk = null;
    }
    if (this.isCancelled.invoke()) {
        throw new IOException("copy cancelled at offset " + this.position + " of " + this.total);
    }
    // The request never goes past the remaining byte count: with total 5,000,000 and the default
    // 2,097,152, the third fetch at position 4,194,304 asks for 805,696.
    byte[] fresh = this.readChunk.invoke(this.position, Integer.valueOf((int) Math.min(this.chunkSize, this.total - this.position)));
    // A null or empty chunk raises an error instead of being retried, so readChunk must return at
    // least one byte whenever it is called.
    if (fresh == null || fresh.length == 0) {
        throw new IOException("short read at offset " + this.position + " of " + this.total);
    }
    this.chunk = fresh;
    this.chunkPos = 0;
    return fresh;
}

@Override // java.io.InputStream
public int available() {
    byte[] data = this.chunk;
    return data != null ? data.length - this.chunkPos : 0;
}

@Override
public void close() {
    byte[] data = this.chunk;
    if (data != null) {
        Arrays.fill(data, (byte) 0);
    }
    this.chunk = null;
}

public final long getPosition() {
    return this.position;
}

@Override // java.io.InputStream
public int read() throws IOException {
    byte[] one = new byte[1];
    return read(one, 0, 1) <= 0 ? -1 : one[0] & 255;
}

@Override // java.io.InputStream
public int read(byte[] buffer, int offset, int length) throws IOException {
    if (length == 0) {
        return 0;
    }
    // Once total bytes have been delivered, end of stream is reported without calling readChunk
    // again.
    if (this.position >= this.total) {
        return -1;
    }
    byte[] data = currentChunk();
    // A chunk longer than the bytes left is clipped, so position never passes total and the excess
    // of that chunk is never handed out.
    int count = (int) Math.min(length, Math.min(data.length - this.chunkPos, this.total - this.position));
    System.arraycopy(data, this.chunkPos, buffer, offset, count);
    this.chunkPos += count;
    this.position += count;
    this.onProgress.invoke((long) count);
    return count;
}

public static final class Companion {
    private Companion() {
    }
}
}

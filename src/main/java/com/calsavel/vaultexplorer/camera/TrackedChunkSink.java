package com.calsavel.vaultexplorer.camera;

import com.calsavel.vaultexplorer.bridge.ImportProgressBridge;
import com.calsavel.vaultexplorer.cancellation.ImportCancellation;

/**
 * A [ChunkSink] decorator that stops writing once its import operation is cancelled and reports the
 * size of each chunk the inner sink accepted.
 */
public final class TrackedChunkSink implements ChunkSink {

    private final ChunkSink inner;

    private final int opId;

    private volatile boolean cancelled;

    public TrackedChunkSink(ChunkSink inner, int opId) {
        inner.getClass();
        this.inner = inner;
        this.opId = opId;
    }

    public final boolean getCancelled() {
        return this.cancelled;
    }

    @Override
    public boolean write(byte[] chunk) {
        chunk.getClass();
        // Checked before every write, so once the op is cancelled, chunks are dropped and false is
        // returned. The flag is never cleared.
        if (ImportCancellation.isCancelled(this.opId)) {
            this.cancelled = true;
            return false;
        }
        boolean written = this.inner.write(chunk);
        if (written) {
            // Progress counts only bytes the inner sink accepted.
            ImportProgressBridge.reportChunk(this.opId, chunk.length);
        }
        return written;
    }

    @Override
    public boolean finish() {
        // Delegates even after cancellation.
        return this.inner.finish();
    }
}

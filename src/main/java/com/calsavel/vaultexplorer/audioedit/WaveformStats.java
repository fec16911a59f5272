package com.calsavel.vaultexplorer.audioedit;

import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.functions.Function0;

/**
 * Wall-clock nanosecond accumulators shared by the decode workers of one extraction,
 * plus a few timings of the pass.
 */
public final class WaveformStats {

    /**
     * Atomic because every decode worker adds to the same counters; getters hand out the live
     * counter so callers add directly.
     */
    private final AtomicLong extractorNs = new AtomicLong();
    private final AtomicLong codecNs = new AtomicLong();
    private final AtomicLong waitNs = new AtomicLong();
    private final AtomicLong peaksNs = new AtomicLong();
    /**
     * Volatile because these are written and read from different threads.
     */
    private volatile long openMs;
    private volatile long overviewMs;
    private volatile long durationMs;
    /** Which pass produced the waveform; starts as "sequential". */
    private volatile String mode = "sequential";
    /** Number of windows of the overview pass. */
    private volatile int overviewWindows;

    public final AtomicLong getExtractorNs() {
        return extractorNs;
    }

    public final AtomicLong getCodecNs() {
        return codecNs;
    }

    public final AtomicLong getWaitNs() {
        return waitNs;
    }

    public final AtomicLong getPeaksNs() {
        return peaksNs;
    }

    public final long getOpenMs() {
        return openMs;
    }

    public final void setOpenMs(long v) {
        this.openMs = v;
    }

    public final long getOverviewMs() {
        return overviewMs;
    }

    public final void setOverviewMs(long v) {
        this.overviewMs = v;
    }

    public final long getDurationMs() {
        return durationMs;
    }

    public final void setDurationMs(long v) {
        this.durationMs = v;
    }

    public final String getMode() {
        return mode;
    }

    public final void setMode(String v) {
        this.mode = v;
    }

    public final int getOverviewWindows() {
        return overviewWindows;
    }

    public final void setOverviewWindows(int v) {
        this.overviewWindows = v;
    }

    /**
     * Run `block` and add its wall time to `counter`.
     * @return the block's returned value as [T]
     */
    public final <T> T time(final AtomicLong counter, final Function0<? extends T> block) {
        final long t0 = System.nanoTime();
        // The finally block adds the elapsed time even when the block throws. nanoTime is
        // monotonic, so the time is never negative.
        try {
            return block.invoke();
        } finally {
            counter.addAndGet(System.nanoTime() - t0);
        }
    }
}

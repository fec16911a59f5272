package com.calsavel.vaultexplorer.audioedit;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.RangesKt;

/** Folds per-frame peak magnitudes into down-sampled buckets, byte-quantized.
 *  [firstBucket]/[endBucket] clip the range of buckets this accumulator writes. */
public final class PeakAccumulator {

    private final int bucketCount;
    private final byte[] peaks;
    private final int firstBucket;
    private final int endBucket;

    // Mutable so the frame-to-bucket factor can be corrected for later add() calls.
    private double bucketsPerFrame;

    public PeakAccumulator(int bucketCount, double bucketsPerFrame, byte[] peaks, int firstBucket, int endBucket) {
        this.bucketCount = bucketCount;
        this.bucketsPerFrame = bucketsPerFrame;
        this.peaks = peaks;
        this.firstBucket = firstBucket;
        this.endBucket = endBucket;
    }

    // Default-argument constructor: mask bits select a fresh peaks array, firstBucket 0
    // and endBucket = bucketCount.
    public PeakAccumulator(int bucketCount, double bucketsPerFrame, byte[] peaks, int firstBucket, int endBucket, int mask, DefaultConstructorMarker marker) {
        // Mask bit 4 allocates the array, bit 8 sets firstBucket, bit 0x10 sets endBucket.
        this(bucketCount, bucketsPerFrame, (mask & 4) != 0 ? new byte[bucketCount] : peaks, (mask & 8) != 0 ? 0 : firstBucket, (mask & 0x10) != 0 ? bucketCount : endBucket);
    }

    public final int getBucketCount() {
        return bucketCount;
    }

    public final double getBucketsPerFrame() {
        return bucketsPerFrame;
    }

    public final void setBucketsPerFrame(double bucketsPerFrame) {
        this.bucketsPerFrame = bucketsPerFrame;
    }

    public final byte[] getPeaks() {
        return peaks;
    }

    public final int getFirstBucket() {
        return firstBucket;
    }

    public final int getEndBucket() {
        return endBucket;
    }

    /** Record an amplitude for an absolute frame, keeping the max per bucket. */
    public final void add(long frame, float amplitude) {
        // Truncates: with bucketsPerFrame 0.001, frame 2500 lands in bucket 2.
        int bucket = (int) (frame * bucketsPerFrame);
        // Frames outside [firstBucket, endBucket) are dropped; endBucket must not exceed
        // peaks.length or the write below throws.
        if (bucket < firstBucket || bucket >= endBucket) {
            return;
        }
        // Rounds to nearest, so 0.5 gives 128. Amplitudes above 1 saturate at 255 and negatives at
        // 0.
        int v = RangesKt.coerceIn((int) ((amplitude * 255.0f) + 0.5f), 0, 255);
        // Bytes are signed, so the stored value is masked to compare as 0..255.
        if (v > (peaks[bucket] & 255)) {
            peaks[bucket] = (byte) v;
        }
    }

    /** Number of buckets covered by frames before [frame] (floor), clamped to
     *  0..bucketCount. */
    public final int completeBuckets(long frame) {
        return (int) RangesKt.coerceIn((long) (frame * bucketsPerFrame), 0L, bucketCount);
    }
}

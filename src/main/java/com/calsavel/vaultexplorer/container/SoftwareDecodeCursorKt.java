/*
 * Computes a scrub tolerance as the duration split over 360 slider steps, and tests whether a
 * position is within that tolerance of a target.
 */
package com.calsavel.vaultexplorer.container;

public final class SoftwareDecodeCursorKt {
    private static final long SCRUB_SLIDER_PIXELS = 360;
    public static final long scrubToleranceUs(long durationUs) {
        // A 72,000,000 µs duration gives 200,000 µs; a zero or negative duration gives 0, so the
        // target must then be reached exactly.
        return durationUs > 0 ? durationUs / SCRUB_SLIDER_PIXELS : 0L;
    }

    /**
     * Did [currentUs] reach within [toleranceUs] of [targetUs]?
     */
    public static final boolean hasReachedTarget(long currentUs, long targetUs, long toleranceUs) {
        return currentUs + toleranceUs >= targetUs;
    }
}

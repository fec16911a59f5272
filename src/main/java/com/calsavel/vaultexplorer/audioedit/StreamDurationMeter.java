package com.calsavel.vaultexplorer.audioedit;

/** Estimates a stream's total duration as the last presentation timestamp plus
 *  the most recent gap between increasing timestamps. */
public final class StreamDurationMeter {

    private long prevUs = -1L;
    private long frameUs = 0L;
    private long lastUs = -1L;

    public final void add(long timeUs) {
        if (timeUs < 0) {
            return;
        }
        // Only strictly increasing timestamps update the gap; a repeat or step back keeps the old
        // gap but still becomes prevUs.
        if (prevUs >= 0 && timeUs > prevUs) {
            frameUs = timeUs - prevUs;
        }
        prevUs = timeUs;
        lastUs = timeUs;
    }

    /** Last PTS + last inter-buffer frame: total stream duration in us, or 0 if
     *  no gap has been measured yet. */
    public final long getDurationUs() {
        if (lastUs >= 0 && frameUs > 0) {
            // E.g. timestamps 0, 20000, 40000 give 40000 + 20000 = 60000.
            return lastUs + frameUs;
        }
        return 0L;
    }
}

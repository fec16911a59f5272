/*
 * Records whether a decoder's input has ended and the timestamp of its last output frame, both
 * cleared by reset; canContinueTo is true only while input is open, a frame has been output, and
 * the target lies at or within one second after that frame.
 */
package com.calsavel.vaultexplorer.container;


public final class SoftwareDecodeCursor {
public static final long CONTINUE_WINDOW_US = 1000000L;
public static final long NONE = Long.MIN_VALUE;
public static final Companion Companion = new Companion();
private boolean inputDone;
private long lastOutputPtsUs = NONE;

public final boolean canContinueTo(long targetUs) {
    if (!this.inputDone) {
        long last = this.lastOutputPtsUs;
        // Example: last frame at 5,000,000 µs and target 5,800,000 gives a gap of 800,000, inside
        // the window; any target earlier than the last frame is refused.
        if (last != NONE && targetUs >= last && targetUs - last <= CONTINUE_WINDOW_US) {
            return true;
        }
    }
    return false;
}

public final boolean getInputDone() {
    return this.inputDone;
}

public final long getLastOutputPtsUs() {
    return this.lastOutputPtsUs;
}

public final void reset() {
    this.lastOutputPtsUs = NONE;
    this.inputDone = false;
}

public final void setInputDone(boolean inputDone) {
    this.inputDone = inputDone;
}

public final void setLastOutputPtsUs(long lastOutputPtsUs) {
    this.lastOutputPtsUs = lastOutputPtsUs;
}

public static final class Companion {
    private Companion() {
    }
}
}

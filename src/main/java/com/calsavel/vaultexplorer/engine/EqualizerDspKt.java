/*
 * Converts decibels to a linear amplitude factor, so -6 dB gives about 0.501.
 */
package com.calsavel.vaultexplorer.engine;

public final class EqualizerDspKt {
    public static final double dbToLinear(double db) {
        return Math.pow(10.0, db / 20.0);
    }
}

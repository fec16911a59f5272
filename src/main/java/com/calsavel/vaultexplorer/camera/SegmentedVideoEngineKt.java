/*
 * Holds only a private log tag string for the segmented video engine.
 */
package com.calsavel.vaultexplorer.camera;

public final class SegmentedVideoEngineKt {

    private static final String TAG = "SegmentedVideoEngine";
}

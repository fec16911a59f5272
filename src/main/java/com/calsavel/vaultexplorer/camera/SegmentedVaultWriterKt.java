/*
 * Holds only the private log tag string for the segmented vault writer.
 */
package com.calsavel.vaultexplorer.camera;

public final class SegmentedVaultWriterKt {

    private static final String TAG = "SegmentedVaultWriter";
}

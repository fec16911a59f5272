/*
 * Defines four photo resolution tiers, each pairing a long-edge pixel cap with a display label,
 * declared in ascending order of that cap.
 */
package com.calsavel.vaultexplorer.camera;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * The saved-photo resolution tiers. Each tier caps the photo's long edge at [targetLongEdge] px.
 */
public enum VaultPhotoResolution {
    LOW(1280, "1.2 MP (Low)"),
    MEDIUM(1920, "2 MP (Med)"),
    HIGH(2560, "5 MP (High)"),
    MAX(4500, "Full (Max)");

    /**
     * Built once from values(), so the list follows declaration order from LOW to MAX.
     */
    private static final EnumEntries<VaultPhotoResolution> entries = EnumEntriesKt.enumEntries(values());

    private final String label;
    private final int targetLongEdge;

    /**
     * The constructor takes the pixel cap first and the label second, which is the reverse of the
     * field order.
     */
    private VaultPhotoResolution(int targetLongEdge, String label) {
        this.targetLongEdge = targetLongEdge;
        this.label = label;
    }

    public static EnumEntries<VaultPhotoResolution> getEntries() {
        return entries;
    }

    public final String getLabel() {
        return this.label;
    }

    public final int getTargetLongEdge() {
        return this.targetLongEdge;
    }
}

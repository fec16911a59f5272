/*
 * Lists the container kinds audio editing tells apart, with a cached entries list built once from
 * values().
 */
package com.calsavel.vaultexplorer.audioedit;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AudioContainer {
    MP4,
    WEBM,
    OGG,
    MP3,
    WAV,
    AC3;

    /**
     * Built once, so getEntries hands out the same list instead of cloning the values() array on
     * every call.
     */
    private static final EnumEntries<AudioContainer> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<AudioContainer> getEntries() {
        return ENTRIES;
    }
}

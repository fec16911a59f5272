package com.calsavel.vaultexplorer.audioedit;

import unnamed.ly;
import unnamed.um0;

public enum AudioContainer {
    MP4,
    WEBM,
    OGG,
    MP3,
    WAV,
    AC3;

    /**
     * Built once from values() and shared by every getEntries call.
     */
    private static final ly $ENTRIES = um0.s(values());

    public static ly getEntries() {
        return $ENTRIES;
    }
}

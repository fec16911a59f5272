/*
 * Holds the file-name prefix and suffix for quick-capture scratchpad files, plus a private log
 * tag.
 */
package com.calsavel.vaultexplorer.camera;

public final class ScratchpadTransferKt {

    public static final String SCRATCHPAD_FILE_SUFFIX = ".enc";

    public static final String SCRATCHPAD_FILE_PREFIX = "quickcapture_";

    private static final String TAG = "ScratchpadTransfer";
}

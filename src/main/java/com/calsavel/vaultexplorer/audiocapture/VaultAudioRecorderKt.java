/*
 * Holds the recorder's temporary audio file prefix and suffix, plus its log tag.
 */
package com.calsavel.vaultexplorer.audiocapture;

public final class VaultAudioRecorderKt {
    public static final String AUDIO_TEMP_PREFIX = "vx_aud_";
    public static final String AUDIO_TEMP_SUFFIX = ".m4a";
    private static final String TAG = "VaultAudioRecorder";
}

/*
 * Holds constants for audio capture: a permission request code, a method channel name, a log tag
 * and a temporary-file prefix.
 */
package com.calsavel.vaultexplorer.audiocapture;

public final class VaultAudioCapturePluginKt {
    public static final int AUDIO_CAPTURE_PERMISSION_REQUEST_CODE = 9824;
    private static final String METHOD_CHANNEL = "com.calsavel.vaultexplorer/audio_capture";
    private static final String TAG = "VaultAudioCapturePlugin";
    private static final String TRIMMED_TEMP_PREFIX = "vx_vid_trim_";
}

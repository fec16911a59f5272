package com.calsavel.vaultexplorer.audiocapture

import java.util.Locale

/**
 * Bitrate and sample rate for an audio capture.
 */
data class AudioRecordingParams(
    val bitrate: Int,
    val sampleRate: Int,
) {
    companion object {
        const val MIN_BITRATE = 16_000
        const val DEFAULT_BITRATE = 64_000
        const val MAX_BITRATE = 192_000

        /** Sample rates accepted by [sanitize] */
        val SAMPLE_RATES: Set<Int> = setOf(
            8_000, 11_025, 12_000, 16_000, 22_050, 24_000, 32_000, 44_100, 48_000,
        )
        const val DEFAULT_SAMPLE_RATE = 44_100

        // Fixed presets
        val DEFAULT = AudioRecordingParams(DEFAULT_BITRATE, DEFAULT_SAMPLE_RATE)
        val VOICE = AudioRecordingParams(bitrate = 32_000, sampleRate = 22_050)
        val STANDARD = AudioRecordingParams(bitrate = 64_000, sampleRate = 44_100)
        val HIGH = AudioRecordingParams(bitrate = 128_000, sampleRate = 44_100)

        /**
         * Locale.US keeps lowercasing independent of the device locale. A null or unknown name
         * gives DEFAULT.
         */
        fun fromQualityName(name: String?): AudioRecordingParams = when (name?.trim()?.lowercase(Locale.US)) {
            "voice" -> VOICE
            "standard" -> STANDARD
            "high" -> HIGH
            else -> DEFAULT
        }

        /**
         * Clamps the bitrate to [MIN_BITRATE]..[MAX_BITRATE] (a missing one becomes
         * [DEFAULT_BITRATE]) and replaces a missing or unsupported sample rate with
         * [DEFAULT_SAMPLE_RATE].
         */
        fun sanitize(bitrate: Int?, sampleRate: Int?): AudioRecordingParams = AudioRecordingParams(
            bitrate = (bitrate ?: DEFAULT_BITRATE).coerceIn(MIN_BITRATE, MAX_BITRATE),
            sampleRate = sampleRate?.takeIf { it in SAMPLE_RATES } ?: DEFAULT_SAMPLE_RATE,
        )
    }
}

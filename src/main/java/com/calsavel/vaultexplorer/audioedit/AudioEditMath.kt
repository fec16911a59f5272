package com.calsavel.vaultexplorer.audioedit

import android.media.MediaFormat

/**
 * The arithmetic of the audio editor: PCM sample formats, frame and byte positions, the WAV
 * header, the output plan per format, and the geometry of waveform buckets and overview windows.
 *
 * PCM encodings are Media3's codes, which match the platform's for 2 (16-bit), 3 (unsigned
 * 8-bit), 4 (float), 21 (packed 24-bit) and 22 (32-bit). The big-endian codes are Media3's
 * `C.ENCODING_PCM_16/24/32BIT_BIG_ENDIAN`; Media3 has none for float, so engine.AiffExtractor
 * emits its own for AIFF-C fl32 (0x71000000) and fl64 (0x72000000).
 */
object AudioEditMath {
    private const val PCM_8BIT = 3
    private const val PCM_16BIT = 2
    private const val PCM_24BIT = 21
    private const val PCM_32BIT = 22
    private const val PCM_FLOAT = 4
    private const val PCM_16BIT_BE = 0x10000000
    private const val PCM_24BIT_BE = 0x50000000
    private const val PCM_32BIT_BE = 0x60000000
    private const val PCM_FLOAT_BE = 0x71000000
    private const val PCM_FLOAT64_BE = 0x72000000

    /** One overview window per second of audio, 400 at most. */
    private const val OVERVIEW_WINDOW_EVERY_US = 1_000_000L
    private const val MAX_OVERVIEW_WINDOWS = 400

    /** The peaks reader looks at about this many frames per bucket. */
    private const val FRAMES_PER_BUCKET_READ = 64

    /** Seconds of audio one parallel decode chunk covers. */
    private const val CHUNK_SECONDS = 30.0

    /** Sample rates the AAC encoders take. */
    private val AAC_SAMPLE_RATES = setOf(8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000)

    /** Extensions of AIFF files (lower case), whose PCM is written out as WAV. */
    val AIFF_EXTENSIONS: Set<String> = setOf("aif", "aiff", "aifc")

    /** Number of overview windows for a track of [durationUs]: one a second, 1 to 400. */
    fun overviewWindowCount(durationUs: Long): Int =
        ((durationUs + OVERVIEW_WINDOW_EVERY_US - 1) / OVERVIEW_WINDOW_EVERY_US)
            .coerceIn(1L, MAX_OVERVIEW_WINDOWS.toLong()).toInt()

    /** Distance between window starts, so [windows] windows spread evenly over [durationUs]. */
    fun overviewSpacingUs(durationUs: Long, windows: Int): Long =
        durationUs / maxOf(1, windows)

    fun overviewWindowStartUs(window: Int, spacingUs: Long): Long = window * spacingUs

    /** Frame stride of the peaks reader: about [FRAMES_PER_BUCKET_READ] frames read per bucket. */
    fun strideFor(sampleRate: Int, bucketsPerSecond: Double): Int {
        if (sampleRate <= 0 || bucketsPerSecond <= 0.0) return 1
        return maxOf(1, (sampleRate / bucketsPerSecond / FRAMES_PER_BUCKET_READ).toInt())
    }

    /** Buckets in one parallel decode chunk: [CHUNK_SECONDS] of audio, at least one. */
    fun chunkBuckets(bucketsPerSecond: Double): Int =
        maxOf(1, Math.ceil(bucketsPerSecond * CHUNK_SECONDS).toInt())

    fun bucketStartUs(bucket: Int, bucketsPerSecond: Double): Long =
        if (bucketsPerSecond <= 0.0) 0L else (bucket * 1_000_000.0 / bucketsPerSecond).toLong()

    /** Frame a decoded buffer's timestamp stands for (see [usToFrame]). */
    fun frameAtUs(timeUs: Long, sampleRate: Int): Long = usToFrame(timeUs, sampleRate)

    /**
     * Bytes per sample of a PCM encoding; null for an encoding with no known sample size. A missing
     * encoding is 16-bit, as [MediaFormat.KEY_PCM_ENCODING] defines.
     */
    fun bytesPerSample(encoding: Int?): Int? = when (encoding) {
        null, PCM_16BIT, PCM_16BIT_BE -> 2
        PCM_8BIT -> 1
        PCM_24BIT, PCM_24BIT_BE -> 3
        PCM_32BIT, PCM_32BIT_BE, PCM_FLOAT, PCM_FLOAT_BE -> 4
        PCM_FLOAT64_BE -> 8
        else -> null
    }

    fun isBigEndian(encoding: Int?): Boolean = when (encoding) {
        PCM_16BIT_BE, PCM_24BIT_BE, PCM_32BIT_BE, PCM_FLOAT_BE, PCM_FLOAT64_BE -> true
        else -> false
    }

    /** The little-endian code of the same sample format (64-bit float has none and stays as is). */
    fun littleEndianOf(encoding: Int): Int = when (encoding) {
        PCM_16BIT_BE -> PCM_16BIT
        PCM_24BIT_BE -> PCM_24BIT
        PCM_32BIT_BE -> PCM_32BIT
        PCM_FLOAT_BE -> PCM_FLOAT
        else -> encoding
    }

    fun isFloat(encoding: Int?): Boolean =
        encoding == PCM_FLOAT || encoding == PCM_FLOAT_BE || encoding == PCM_FLOAT64_BE

    /** Why the AAC re-encode can't take this stream, or null when it can. */
    fun reencodeIssue(sampleRate: Int?, channels: Int?): String? = when {
        sampleRate == null || sampleRate <= 0 -> "The sample rate of this file is unknown"
        channels == null || channels <= 0 -> "The channel count of this file is unknown"
        sampleRate !in AAC_SAMPLE_RATES -> "AAC can't be encoded at $sampleRate Hz"
        else -> null
    }

    /**
     * Where a cut of a [mime] stream from a file with extension [extension] goes: into a container
     * that takes the stream as is, re-encoded to m4a, or nowhere (with the reason). Raw PCM
     * ([requestsPcm]: big-endian or from an AIFF file, which no muxer writes) becomes WAV.
     */
    fun planOutput(mime: String?, extension: String, sdkInt: Int, requestsPcm: Boolean): AudioCutPlan {
        val ext = extension.lowercase()
        return when {
            mime == null -> AudioCutPlan.Unsupported("The audio format of this file is unknown")
            !mime.startsWith("audio/") -> AudioCutPlan.Unsupported("This file has no audio ($mime)")
            requestsPcm || mime == MediaFormat.MIMETYPE_AUDIO_RAW -> AudioCutPlan.Supported(AudioContainer.WAV, "wav")
            mime == MediaFormat.MIMETYPE_AUDIO_AAC ->
                AudioCutPlan.Supported(AudioContainer.MP4, if (ext == "m4b") "m4b" else "m4a")
            mime == MediaFormat.MIMETYPE_AUDIO_AMR_NB || mime == MediaFormat.MIMETYPE_AUDIO_AMR_WB ->
                AudioCutPlan.Supported(AudioContainer.MP4, "m4a")
            mime == MediaFormat.MIMETYPE_AUDIO_MPEG -> AudioCutPlan.Supported(AudioContainer.MP3, "mp3")
            mime == MediaFormat.MIMETYPE_AUDIO_AC3 -> AudioCutPlan.Supported(AudioContainer.AC3, "ac3")
            mime == MediaFormat.MIMETYPE_AUDIO_EAC3 -> AudioCutPlan.Supported(AudioContainer.AC3, "eac3")
            mime == MediaFormat.MIMETYPE_AUDIO_VORBIS -> AudioCutPlan.Supported(AudioContainer.WEBM, "webm")
            // The Ogg muxer (Opus only) came with Android 10; before it Opus goes to WebM.
            mime == MediaFormat.MIMETYPE_AUDIO_OPUS -> when {
                ext == "webm" || sdkInt < 29 -> AudioCutPlan.Supported(AudioContainer.WEBM, "webm")
                else -> AudioCutPlan.Supported(AudioContainer.OGG, if (ext == "opus") "opus" else "ogg")
            }
            else -> AudioCutPlan.Reencode()
        }
    }

    /** Nearest PCM frame to [us] (sources stamp frames with the floor of their time). */
    fun usToFrame(us: Long, sampleRate: Int): Long =
        us / 1_000_000L * sampleRate + ((us % 1_000_000L) * sampleRate + 500_000L) / 1_000_000L

    /**
     * Bytes [first, second) of a buffer of [size] bytes whose first frame is [firstFrame] that
     * fall inside frames [startFrame, endFrame); null when none do. A trailing partial frame is left out.
     */
    fun pcmSlice(firstFrame: Long, size: Int, blockAlign: Int, startFrame: Long, endFrame: Long): Pair<Int, Int>? {
        val from = maxOf(firstFrame, startFrame)
        val to = minOf(firstFrame + size / blockAlign, endFrame)
        if (to <= from) return null
        return Pair(((from - firstFrame) * blockAlign).toInt(), ((to - firstFrame) * blockAlign).toInt())
    }

    /** Reverses the byte order of each whole sample in the first [size] bytes of [buf]. */
    fun swapSampleBytes(buf: ByteArray, size: Int, bytesPerSample: Int) {
        if (bytesPerSample < 2) return
        var p = 0
        while (p + bytesPerSample <= size) {
            var i = p
            var j = p + bytesPerSample - 1
            while (i < j) {
                val t = buf[i]
                buf[i++] = buf[j]
                buf[j--] = t
            }
            p += bytesPerSample
        }
    }

    /** The 44-byte RIFF/WAVE header of [dataLength] bytes of PCM (format 1) or float (format 3). */
    fun wavHeader(sampleRate: Int, channels: Int, bytesPerSample: Int, isFloat: Boolean, dataLength: Long): ByteArray {
        val b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray(Charsets.US_ASCII)).putInt((36 + dataLength).toInt())
        b.put("WAVEfmt ".toByteArray(Charsets.US_ASCII)).putInt(16)
        b.putShort((if (isFloat) 3 else 1).toShort()).putShort(channels.toShort())
        b.putInt(sampleRate).putInt(sampleRate * channels * bytesPerSample)
        b.putShort((channels * bytesPerSample).toShort()).putShort((bytesPerSample * 8).toShort())
        b.put("data".toByteArray(Charsets.US_ASCII)).putInt(dataLength.toInt())
        return b.array()
    }
}

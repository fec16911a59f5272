package com.calsavel.vaultexplorer.audioedit

import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import android.util.Log
import com.calsavel.vaultexplorer.VeLog
import java.nio.ByteBuffer

/**
 * Reads the waveform of a file's first audio track: one peak byte (0..255) per bucket, at
 * [peaksPerSecondFor] buckets a second, with progress and partial peaks on the way.
 *
 * Raw PCM needs no decoder and goes straight into a [PcmPeakReader]. Compressed audio is decoded
 * by [ParallelWaveformDecoder]; for a long track [WaveformOverview] first measures a quick
 * overview, which goes out as a partial of its own and stands in for the waveform when the full
 * decode fails.
 */
object AudioWaveformExtractor {
    private const val TAG = "AudioWaveform"
    private const val MAX_PEAKS_PER_SECOND = 100.0
    /** Long tracks get fewer buckets a second, so the array stays this size at most. */
    private const val MAX_BUCKETS = 500_000
    /** Tracks at least this long get an overview before the full decode. */
    private const val OVERVIEW_MIN_DURATION_US = 120_000_000L
    private const val OVERVIEW_BUDGET_MS = 3_000L
    private const val PARTIAL_INTERVAL_MS = 400L
    private const val MAX_WORKERS = 4

    class CancelledException : Exception("Waveform cancelled")

    /** @property complete false when the peaks are only the overview or partly filled. */
    class Result(val peaks: ByteArray, val peaksPerSecond: Double, val complete: Boolean)

    private fun peaksPerSecondFor(durationUs: Long): Double =
        minOf(MAX_PEAKS_PER_SECOND, MAX_BUCKETS * 1_000_000.0 / maxOf(durationUs, 1L))

    fun extract(
        open: () -> AudioSource,
        isCancelled: () -> Boolean,
        onProgress: (Float) -> Unit,
        onPartial: (ByteArray, Double, Int, Int) -> Unit,
    ): Result {
        val stats = WaveformStats()
        val started = SystemClock.elapsedRealtime()
        val checkCancelled = { if (isCancelled()) throw CancelledException() }
        val source = open()
        var sourceOpen = true
        try {
            val track = LosslessAudioCutter.firstAudioTrack(source)
            if (track < 0) error("No audio track found in this file")
            val format = source.getTrackFormat(track)
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            val sampleRate = LosslessAudioCutter.intValue(format, MediaFormat.KEY_SAMPLE_RATE)
                ?: error("The sample rate of this file is unknown")
            val channels = LosslessAudioCutter.intValue(format, MediaFormat.KEY_CHANNEL_COUNT) ?: 2
            val durationUs = LosslessAudioCutter.durationUsOrMeasure(source, track, format, checkCancelled)
            if (durationUs <= 0) error("The length of this file is unknown")
            stats.openMs = SystemClock.elapsedRealtime() - started
            val peaksPerSecond = peaksPerSecondFor(durationUs)
            val peaks = ByteArray(Math.ceil(durationUs * peaksPerSecond / 1_000_000.0).toInt().coerceAtLeast(1))

            val result = if (mime == MediaFormat.MIMETYPE_AUDIO_RAW) {
                readPcm(source, track, format, sampleRate, channels, peaks, peaksPerSecond, checkCancelled, onProgress, onPartial)
                Result(peaks, peaksPerSecond, true)
            } else {
                // Each decode worker opens its own source.
                sourceOpen = false
                source.release()
                decode(open, track, format, mime, sampleRate, channels, durationUs, peaks, peaksPerSecond,
                    isCancelled, onProgress, onPartial, stats)
            }
            stats.durationMs = SystemClock.elapsedRealtime() - started
            if (VeLog.enabled) {
                Log.i(TAG, "${stats.mode}: ${peaks.size} peaks in ${stats.durationMs} ms (open ${stats.openMs} ms, " +
                    "overview ${stats.overviewMs} ms / ${stats.overviewWindows} windows)")
            }
            return result
        } finally {
            if (sourceOpen) runCatching { source.release() }
        }
    }

    /** Raw PCM: every sample straight into the peaks reader, with no decoder. */
    private fun readPcm(
        source: AudioSource, track: Int, format: MediaFormat, sampleRate: Int, channels: Int,
        peaks: ByteArray, peaksPerSecond: Double, checkCancelled: () -> Unit,
        onProgress: (Float) -> Unit, onPartial: (ByteArray, Double, Int, Int) -> Unit,
    ) {
        val accumulator = PeakAccumulator(peaks.size, peaksPerSecond / sampleRate, peaks, 0, peaks.size)
        val reader = PcmPeakReader(accumulator)
        reader.encoding = LosslessAudioCutter.pcmEncodingOf(format) ?: 2
        reader.channels = channels
        reader.stride = AudioEditMath.strideFor(sampleRate, peaksPerSecond)
        source.selectTrack(track)
        source.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        var buffer = ByteBuffer.allocateDirect(
            maxOf(64 * 1024, LosslessAudioCutter.intValue(format, MediaFormat.KEY_MAX_INPUT_SIZE) ?: 0))
        var first = true
        var sent = 0
        var lastPartialAt = 0L
        var lastStep = -1
        while (source.sampleTrackIndex >= 0) {
            checkCancelled()
            val timeUs = source.sampleTime
            val size = try {
                source.readSampleData(buffer, 0)
            } catch (e: IllegalArgumentException) {
                if (buffer.capacity() >= LosslessAudioCutter.MAX_SAMPLE_BUFFER) throw e
                buffer = ByteBuffer.allocateDirect(buffer.capacity() * 2)
                continue
            }
            if (size < 0) break
            if (first) {
                reader.frameIndex = AudioEditMath.frameAtUs(timeUs, sampleRate)
                first = false
            }
            reader.consume(buffer, 0, size)
            val done = accumulator.completeBuckets(reader.frameIndex)
            // The first partial goes out at once, later ones at most every 400 ms.
            val now = SystemClock.elapsedRealtime()
            if (done > sent && (sent == 0 || now - lastPartialAt >= PARTIAL_INTERVAL_MS)) {
                onPartial(peaks, peaksPerSecond, sent, done)
                sent = done
                lastPartialAt = now
            }
            val step = done * 1000 / peaks.size
            if (step != lastStep) {
                onProgress(step / 1000f)
                lastStep = step
            }
            if (!source.advance()) break
        }
    }

    /** Compressed audio: an overview for long tracks, then the parallel decode. */
    private fun decode(
        open: () -> AudioSource, track: Int, format: MediaFormat, mime: String, sampleRate: Int, channels: Int,
        durationUs: Long, peaks: ByteArray, peaksPerSecond: Double, isCancelled: () -> Boolean,
        onProgress: (Float) -> Unit, onPartial: (ByteArray, Double, Int, Int) -> Unit, stats: WaveformStats,
    ): Result {
        val workers = Runtime.getRuntime().availableProcessors().coerceIn(1, MAX_WORKERS)
        var overview: WaveformOverview.Result? = null
        if (durationUs >= OVERVIEW_MIN_DURATION_US) {
            val t0 = SystemClock.elapsedRealtime()
            overview = WaveformOverview.INSTANCE.measure(open, track, format, mime, sampleRate, channels, durationUs,
                peaksPerSecond, workers, OVERVIEW_BUDGET_MS, isCancelled, stats)
            stats.overviewMs = SystemClock.elapsedRealtime() - t0
            overview?.let { onPartial(it.levels, 1_000_000.0 / it.spacingUs, 0, it.levels.size) }
        }
        stats.mode = "parallel"
        val ok = ParallelWaveformDecoder.INSTANCE.decode(open, track, format, mime, sampleRate, channels,
            peaksPerSecond, peaks, workers, isCancelled, onProgress, WaveformPartialSink(onPartial), stats)
        if (ok) return Result(peaks, peaksPerSecond, true)
        overview?.let {
            stats.mode = "overview"
            return Result(it.levels, 1_000_000.0 / it.spacingUs, false)
        }
        return Result(peaks, peaksPerSecond, false)
    }
}

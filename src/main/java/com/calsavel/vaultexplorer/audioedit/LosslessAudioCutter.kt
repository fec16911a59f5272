package com.calsavel.vaultexplorer.audioedit

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import java.io.BufferedOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer

/**
 * Cuts audio without re-encoding where the output container allows it, moving samples from an
 * [AudioSource] into a [SampleSink]; files that need it are handed to [AudioReencoder].
 *
 * Compressed outputs get their timestamps rebased so every range follows the previous one. PCM is
 * cut at exact sample frames and written without timestamps.
 */
object LosslessAudioCutter {

    private const val END_EPSILON_US = 1000L
    internal const val INITIAL_SAMPLE_BUFFER = 256 * 1024
    internal const val MAX_SAMPLE_BUFFER = 16 * 1024 * 1024
    private const val KEY_PCM_ENCODING_EXTENDED = "exo-pcm-encoding-int"

    /** User asked to stop. */
    class CutCancelledException : Exception("Cut cancelled")

    class UnsupportedCutException(message: String) : Exception(message)

    /** PCM facts needed to cut on frame boundaries and write the WAV header. */
    class PcmLayout(
        val sampleRate: Int,
        val channels: Int,
        val bytesPerSample: Int,
        val isFloat: Boolean,
        val bigEndian: Boolean,
    ) {
        val blockAlign: Int get() = channels * bytesPerSample
    }

    /** A span of the source to keep, in microseconds. */
    class Range(val startUs: Long, val endUs: Long)

    /** UI-side description of what [cut] can do with a given file. */
    class Probe(
        val durationUs: Long,
        val mime: String?,
        val bitrate: Int?,
        val sampleRate: Int?,
        val channels: Int?,
        /** Extension the result will have. */
        val outputExtension: String,
        /** [cut] can produce a result for this file. */
        val cutSupported: Boolean,
        /** The cut goes through the decode + re-encode path. */
        val reencode: Boolean,
        /** Why [cut] can't run on this file, or (when [reencode]) why the re-encode path is unavailable. */
        val unsupportedReason: String?,
        /** The decode + re-encode path can run on this file. */
        val canCompress: Boolean = false,
    )

    fun probe(open: () -> AudioSource, extension: String): Probe {
        val source = open()
        try {
            val trackIndex = firstAudioTrack(source)
            if (trackIndex < 0) throw UnsupportedCutException("No audio track found in this file")
            val format = source.getTrackFormat(trackIndex)
            val plan = planFor(format, extension)
            val sampleRate = intValue(format, MediaFormat.KEY_SAMPLE_RATE)
            val channels = intValue(format, MediaFormat.KEY_CHANNEL_COUNT)
            val durationUs = durationUsOrMeasure(source, trackIndex, format)
            // Why the decode + re-encode path can't run on this file, or null when it can.
            val reencodeIssue = if (plan !is AudioCutPlan.Unsupported) {
                // Checks on the stream parameters run before the device codec lookups.
                AudioEditMath.reencodeIssue(sampleRate, channels) ?: when {
                    !hasDecoder(format) -> "This device can't decode ${format.getString(MediaFormat.KEY_MIME)}"
                    !hasAacEncoder() -> "This device can't encode AAC audio"
                    else -> null
                }
            } else null
            return Probe(
                durationUs = durationUs,
                mime = format.getString(MediaFormat.KEY_MIME),
                bitrate = intValue(format, MediaFormat.KEY_BIT_RATE),
                sampleRate = sampleRate,
                channels = channels,
                outputExtension = when (plan) {
                    is AudioCutPlan.Supported -> plan.extension
                    is AudioCutPlan.Reencode -> plan.extension
                    is AudioCutPlan.Unsupported -> extension.lowercase()
                },
                cutSupported = plan is AudioCutPlan.Supported ||
                    (plan is AudioCutPlan.Reencode && reencodeIssue == null),
                reencode = plan is AudioCutPlan.Reencode,
                unsupportedReason = (plan as? AudioCutPlan.Unsupported)?.reason
                    ?: if (plan is AudioCutPlan.Reencode) reencodeIssue else null,
                canCompress = plan !is AudioCutPlan.Unsupported && reencodeIssue == null,
            )
        } finally {
            // Release failures are swallowed so they can't replace the probe result or the
            // exception being thrown.
            runCatching { source.release() }
        }
    }

    /** Whether this device ships an AAC encoder (needed for the re-encode path). */
    private fun hasAacEncoder(): Boolean = runCatching {
        // Asks for a 44100 Hz stereo AAC encoder. A query that throws counts as no encoder.
        MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(
            MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2,
            ),
        ) != null
    }.getOrDefault(false)

    internal fun durationUsOf(format: MediaFormat): Long {
        if (!format.containsKey(MediaFormat.KEY_DURATION)) return 0L
        // A missing or unreadable duration yields 0, which the callers treat as unknown.
        return runCatching { format.getLong(MediaFormat.KEY_DURATION) }.getOrDefault(0L)
    }

    /**
     * Container duration when known, otherwise measured from sample timestamps.
     *
     * The sample scan selects the track and advances through it, so the source is seeked back to
     * the start afterwards.
     */
    internal fun durationUsOrMeasure(
        source: AudioSource,
        trackIndex: Int,
        format: MediaFormat,
        checkCancelled: () -> Unit = {},
    ): Long {
        // A positive container duration wins. A missing, zero or negative one falls through to the
        // scan.
        durationUsOf(format).takeIf { it > 0 }?.let { return it }
        source.selectTrack(trackIndex)
        val meter = StreamDurationMeter()
        // Let the caller interrupt long scans every 512 samples.
        var sampled = 0
        // The scan stops at the end of the stream or at a sample without a valid time. The
        // duration comes from whatever was seen up to then.
        while (source.sampleTrackIndex >= 0) {
            val timeUs = source.sampleTime
            if (timeUs < 0) break
            meter.add(timeUs)
            // checkCancelled runs every 512 samples and may throw out of the scan.
            if (++sampled % 512 == 0) checkCancelled()
            if (!source.advance()) break
        }
        // The track stays selected after this. Only the read position is reset.
        source.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        return meter.durationUs
    }

    /**
     * Output plan for this track. Raw PCM whose sample format the cutter can't realign is refused
     * up front, so [probe] and [cut] agree.
     */
    private fun planFor(format: MediaFormat, extension: String): AudioCutPlan {
        val mime = format.getString(MediaFormat.KEY_MIME)
        // Raw PCM that is big-endian or carries an AIFF extension.
        val requestsPcm = mime == MediaFormat.MIMETYPE_AUDIO_RAW &&
            (AudioEditMath.isBigEndian(pcmEncodingOf(format)) ||
                extension.lowercase() in AudioEditMath.AIFF_EXTENSIONS)
        val plan = AudioEditMath.planOutput(mime, extension, Build.VERSION.SDK_INT, requestsPcm)
        // Raw PCM with an unknown bytes-per-sample is refused even when planOutput accepted it, so
        // probe reports it unsupported and cut throws before any sink is opened. An Unsupported
        // plan keeps its own reason.
        if (mime == MediaFormat.MIMETYPE_AUDIO_RAW && AudioEditMath.bytesPerSample(pcmEncodingOf(format)) == null) {
            return if (plan is AudioCutPlan.Supported || plan is AudioCutPlan.Reencode) {
                AudioCutPlan.Unsupported("This PCM sample format isn't supported")
            } else plan
        }
        return plan
    }

    /**
     * Cut [ranges] out of the first audio track of [open] into [dest].
     *
     * @param open creates a fresh source; it is also handed to [AudioReencoder] when the file is
     *   re-encoded. [isCancelled] is polled inside every loop, and any failure aborts the sink so a
     *   half-written [dest] is never reported as finished.
     * @param target when set, a file that could be cut losslessly is re-encoded instead.
     * @return the extension of the container actually written.
     * @throws UnsupportedCutException when this file can't be cut.
     * @throws CutCancelledException when [isCancelled] reports true.
     */
    fun cut(
        open: () -> AudioSource,
        extension: String,
        ranges: List<Range>,
        dest: File,
        isCancelled: () -> Boolean,
        onProgress: (Float) -> Unit,
        target: Int? = null,
    ): CutResult {
        // Checked before the source is opened, so nothing needs releasing.
        if (ranges.isEmpty()) throw IllegalArgumentException("No ranges to cut")

        val source = open()
        var sink: SampleSink? = null
        var finished = false
        try {
            val trackIndex = firstAudioTrack(source)
            if (trackIndex < 0) throw UnsupportedCutException("No audio track found in this file")
            val format = source.getTrackFormat(trackIndex)
            val durationUs = durationUsOf(format)
            val plan = planFor(format, extension)

            // A source that can't be stream-cut, or a requested target, takes the decode +
            // re-encode path.
            when {
                // These returns leave sink null, so the finally block only releases this source.
                // The reencoder gets open and creates its own.
                plan is AudioCutPlan.Reencode ->
                    return AudioReencoder.reencode(open, ranges, dest, isCancelled, onProgress, target)
                target != null && plan is AudioCutPlan.Supported ->
                    return AudioReencoder.reencode(open, ranges, dest, isCancelled, onProgress, target)
            }
            if (plan is AudioCutPlan.Unsupported) throw UnsupportedCutException(plan.reason)

            val supported = plan as AudioCutPlan.Supported
            // A non-null pcmLayout is what selects the frame-exact path below. Only the WAV
            // container gets one.
            val pcmLayout = if (supported.container == AudioContainer.WAV) pcmLayoutOf(format) else null
            val out = openSink(supported.container, format, dest, pcmLayout)
            sink = out

            source.selectTrack(trackIndex)
            // The buffer starts at 256 KiB, or larger when the format reports a bigger maximum
            // input size.
            var buffer = ByteBuffer.allocateDirect(
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                    maxOf(INITIAL_SAMPLE_BUFFER, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                else INITIAL_SAMPLE_BUFFER
            )
            // Where the next compressed range starts in the output, so timestamps stay monotonic.
            var outputOffsetUs = 0L
            var lastProgressStep = -1

            ranges.forEachIndexed { rangeIndex, range ->
                if (isCancelled()) throw CutCancelledException()
                val startUs = range.startUs.coerceIn(0, Long.MAX_VALUE)
                // An end within 1 ms of the container duration counts as "to the end". For a
                // 10000000 µs file, an end of 9999500 reads every remaining packet or frame, so
                // rounding in the end value can't drop the last packet. With an unknown duration
                // (0), ends are always taken literally.
                val reachesEnd = durationUs > 0 && range.endUs >= durationUs - END_EPSILON_US
                val endUs = if (reachesEnd) Long.MAX_VALUE else range.endUs
                // Source time the range spans, for progress; 0 when the length is unknown.
                val rangeDurationUs = when {
                    // A start past the known duration still gets endUs = Long.MAX_VALUE here, so
                    // it isn't caught. It then reports no progress and fails below with "contains
                    // no audio".
                    endUs <= startUs -> throw UnsupportedCutException("A segment is too short to cut")
                    !reachesEnd -> endUs - startUs
                    durationUs <= startUs -> 0L
                    else -> durationUs - startUs
                }
                // PCM is cut at its exact sample frame; a compressed source keeps its per-packet
                // granularity.
                val pcmStartFrame = pcmLayout?.let { AudioEditMath.usToFrame(startUs, it.sampleRate) } ?: 0L
                val pcmEndFrame = pcmLayout?.let {
                    if (reachesEnd) Long.MAX_VALUE else AudioEditMath.usToFrame(endUs, it.sampleRate)
                } ?: 0L

                // Seeking lands on a sync sample at or before startUs. Compressed packets before
                // the start are skipped below, and PCM frames before pcmStartFrame are trimmed by
                // pcmSlice.
                source.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                var rangeWroteAnything = false
                var maxEndUs = 0L
                var lastPacketTimeUs = -1L
                var lastPacketDurationUs = 0L

                while (true) {
                    if (isCancelled()) throw CutCancelledException()
                    if (source.sampleTrackIndex < 0) break
                    val sampleTime = source.sampleTime
                    if (sampleTime < 0) break
                    // Compressed streams stop at the first packet at or past the end. PCM packets
                    // that cross the end are trimmed by `pcmSlice` instead.
                    if (pcmLayout == null && sampleTime >= endUs) break
                    // Compressed packets before the start (the seek lands on a sync sample) are skipped.
                    if (pcmLayout == null && sampleTime < startUs) {
                        source.advance()
                        continue
                    }

                    // A sample bigger than the buffer: grow it and read the same sample again.
                    var size = 0
                    // MediaExtractor.readSampleData throws IllegalArgumentException when the
                    // buffer is too small. The capacity doubles from 256 KiB up to 16 MiB, and a
                    // failure at or above 16 MiB is rethrown. A starting buffer already above 16
                    // MiB (from KEY_MAX_INPUT_SIZE) gets no retry.
                    while (true) {
                        try {
                            buffer.clear()
                            size = source.readSampleData(buffer, 0)
                            break
                        } catch (e: IllegalArgumentException) {
                            if (buffer.capacity() >= MAX_SAMPLE_BUFFER) throw e
                            buffer = ByteBuffer.allocateDirect(buffer.capacity() * 2)
                        }
                    }
                    if (size < 0) break
                    if (pcmLayout != null) {
                        val firstFrame = AudioEditMath.usToFrame(sampleTime, pcmLayout.sampleRate)
                        // PCM has no timestamp break above, so this frame check is what ends a
                        // bounded range. With reachesEnd, pcmEndFrame is Long.MAX_VALUE and only
                        // the end of the stream stops it.
                        if (firstFrame >= pcmEndFrame) break
                        val slice: Pair<Int, Int>? = AudioEditMath.pcmSlice(
                            firstFrame,
                            size,
                            pcmLayout.blockAlign,
                            pcmStartFrame,
                            pcmEndFrame,
                        )
                        if (slice != null) {
                            // PCM is written without timestamps, so the time is 0 and every slice
                            // is flagged as a key frame.
                            out.write(buffer, slice.first, slice.second - slice.first, 0L, true)
                            rangeWroteAnything = true
                        }
                    } else {
                        val offsetUs = sampleTime - startUs
                        out.write(buffer, 0, size, offsetUs + outputOffsetUs,
                            (source.sampleFlags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0)
                        // Holds the latest packet start, not its end. The gap added after the loop
                        // covers the last packet's own length.
                        maxEndUs = maxOf(maxEndUs, offsetUs)
                        // A compressed packet's duration is the gap to the previous packet.
                        if (lastPacketTimeUs >= 0 && sampleTime > lastPacketTimeUs) {
                            lastPacketDurationUs = sampleTime - lastPacketTimeUs
                        }
                        lastPacketTimeUs = sampleTime
                        rangeWroteAnything = true
                    }
                    // Progress follows the source timestamp, not the samples written, so stretches
                    // that write nothing still move it.
                    if (rangeDurationUs > 0) {
                        val rangeProgress = ((sampleTime - startUs).toDouble() / rangeDurationUs)
                            .coerceIn(0.0, 1.0)
                        val fraction = ((rangeIndex + rangeProgress) / ranges.size).toFloat()
                        // Progress is reported at most once per 0.1% step. Example: with 2 ranges,
                        // halfway through the second gives fraction 0.75 and step 750.
                        val step = (1000f * fraction).toInt()
                        if (step != lastProgressStep) {
                            onProgress(fraction)
                            lastProgressStep = step
                        }
                    }
                    source.advance()
                }

                // A range that yields nothing fails the whole cut instead of leaving a gap in the
                // output.
                if (!rangeWroteAnything) {
                    throw UnsupportedCutException("This part of the file contains no audio")
                }
                if (pcmLayout == null) {
                    // The next range starts after this one's last packet ends; advance at least one
                    // microsecond so timestamps stay strictly increasing.
                    outputOffsetUs += maxOf(lastPacketDurationUs, 1L) + maxEndUs
                }
            }

            onProgress(1f)
            out.finish()
            finished = true
            return CutResult(supported.extension)
        } finally {
            // An unfinished output is discarded; finish() already closed a successful one.
            if (!finished) sink?.let { runCatching { it.abort() } }
            runCatching { source.release() }
        }
    }

    /** Result of [cut]: the extension of the container actually written. */
    class CutResult(val outputExtension: String)

    /** Where cut samples go. */
    interface SampleSink {
        /** @param timeUs rebased presentation time; the byte-stream sinks ignore it. */
        fun write(buffer: ByteBuffer, offset: Int, size: Int, timeUs: Long, keyFrame: Boolean)
        fun finish()
        fun abort()
    }

    class MuxerSink(file: File, container: Int, format: MediaFormat) : SampleSink {
        private val muxer = MediaMuxer(file.absolutePath, container)
        private val info = MediaCodec.BufferInfo()
        private val trackIndex: Int
        private var started = false

        init {
            // If addTrack throws, the muxer is released before rethrowing, because this
            // constructor never completes and no caller can reach the muxer to release it.
            trackIndex = try {
                muxer.addTrack(format)
            } catch (e: Exception) {
                // The muxer rejected this codec.
                runCatching { muxer.release() }
                throw UnsupportedCutException(
                    "This audio's codec (${format.getString(MediaFormat.KEY_MIME)}) can't be cut without re-encoding on this device",
                )
            }
            // MediaMuxer takes its tracks before start(). Starting here lets write() go straight
            // to writeSampleData.
            muxer.start()
            started = true
        }

        override fun write(buffer: ByteBuffer, offset: Int, size: Int, timeUs: Long, keyFrame: Boolean) {
            info.set(offset, size, timeUs, if (keyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            muxer.writeSampleData(trackIndex, buffer, info)
        }

        override fun finish() {
            // If stop() throws, started stays true, so a later abort() tries stop() again and then
            // releases.
            muxer.stop()
            started = false
            muxer.release()
        }

        override fun abort() {
            // stop() is only called on a started muxer. release() always runs.
            if (started) runCatching { muxer.stop() }
            started = false
            runCatching { muxer.release() }
        }
    }

    /** Writes the frames back to back. */
    class RawFrameSink(file: File) : SampleSink {
        private val out = BufferedOutputStream(file.outputStream(), 64 * 1024)
        private var scratch = ByteArray(8 * 1024)

        override fun write(buffer: ByteBuffer, offset: Int, size: Int, timeUs: Long, keyFrame: Boolean) {
            // The scratch array grows to the largest write seen and never shrinks.
            if (scratch.size < size) scratch = ByteArray(size)
            // Moves the buffer's position. cut clears the buffer before each read, so this doesn't
            // carry over.
            buffer.position(offset)
            buffer.get(scratch, 0, size)
            out.write(scratch, 0, size)
        }

        override fun finish() {
            out.flush()
            out.close()
        }

        override fun abort() {
            runCatching { out.close() }
        }
    }

    /**
     * Minimal WAV writer: a placeholder header first, data appended as it arrives, and the header
     * rewritten with the real length on [finish].
     */
    class WavSink(file: File, private val pcm: PcmLayout) : SampleSink {
        private var dataBytes = 0L
        private val file = RandomAccessFile(file, "rw")
        private var scratch = ByteArray(64 * 1024)

        init {
            // Truncates an existing dest so its old bytes can't trail the new data.
            this.file.setLength(0L)
            this.file.write(header(0L))
        }

        override fun write(buffer: ByteBuffer, offset: Int, size: Int, timeUs: Long, keyFrame: Boolean) {
            // RIFF lengths are 32-bit; keep the data within what the header can record.
            if (dataBytes + size > 0xFFFFFFDBL) {
                throw UnsupportedCutException("The result is too large for a WAV file")
            }
            if (scratch.size < size) scratch = ByteArray(size)
            buffer.position(offset)
            buffer.get(scratch, 0, size)
            // WAV samples are little-endian; big-endian sources are swapped here.
            if (pcm.bigEndian) AudioEditMath.swapSampleBytes(scratch, size, pcm.bytesPerSample)
            file.write(scratch, 0, size)
            dataBytes += size
        }

        override fun finish() {
            // The header is rewritten in place with the final byte count. Data written after it is
            // untouched.
            file.seek(0)
            file.write(header(dataBytes))
            file.close()
        }

        override fun abort() {
            runCatching { file.close() }
        }

        private fun header(length: Long): ByteArray = AudioEditMath.wavHeader(
            pcm.sampleRate, pcm.channels, pcm.bytesPerSample, pcm.isFloat, length,
        )
    }

    private fun openSink(
        container: AudioContainer,
        format: MediaFormat,
        file: File,
        pcm: PcmLayout?,
    ): SampleSink = when (container) {
        AudioContainer.MP4 -> MuxerSink(file, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4, format)
        AudioContainer.WEBM -> MuxerSink(file, MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM, format)
        AudioContainer.OGG -> MuxerSink(file, MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG, format)
        // MP3 and AC3 frames are self-delimiting, so they are concatenated with no container and
        // no timestamps.
        AudioContainer.MP3, AudioContainer.AC3 -> RawFrameSink(file)
        AudioContainer.WAV -> WavSink(file, pcm
            ?: throw UnsupportedCutException("The PCM layout of this file is unknown"))
    }

    private fun pcmLayoutOf(format: MediaFormat): PcmLayout {
        val sampleRate = intValue(format, MediaFormat.KEY_SAMPLE_RATE)
            ?: throw UnsupportedCutException("The sample rate of this file is unknown")
        val channels = intValue(format, MediaFormat.KEY_CHANNEL_COUNT)
            ?: throw UnsupportedCutException("The channel count of this file is unknown")
        val encoding = pcmEncodingOf(format)
        val bytesPerSample = AudioEditMath.bytesPerSample(encoding)
            ?: throw UnsupportedCutException("This PCM sample format can't be cut without re-encoding")
        return PcmLayout(sampleRate, channels, bytesPerSample,
            isFloat = AudioEditMath.isFloat(encoding),
            bigEndian = AudioEditMath.isBigEndian(encoding))
    }

    /** Sample format of a PCM track, from the extended key first, then the platform key. */
    internal fun pcmEncodingOf(format: MediaFormat): Int? =
        intValue(format, KEY_PCM_ENCODING_EXTENDED) ?: intValue(format, MediaFormat.KEY_PCM_ENCODING)

    /** Reads an Int, falling back to a Long read when the value isn't stored as an Int. */
    internal fun intValue(format: MediaFormat, key: String): Int? {
        // An absent key gives null. A value stored as Long makes getInteger fail, and the Long is
        // then truncated by toInt().
        if (!format.containsKey(key)) return null
        return runCatching { format.getInteger(key) }.getOrNull()
            ?: runCatching { format.getLong(key).toInt() }.getOrNull()
    }

    /** Whether this device can decode the track. */
    internal fun hasDecoder(format: MediaFormat): Boolean {
        // `audio/raw` needs no decoder.
        if (format.getString(MediaFormat.KEY_MIME) == MediaFormat.MIMETYPE_AUDIO_RAW) return true
        return runCatching {
            MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .findDecoderForFormat(format) != null
        }.getOrDefault(false)
    }

    /** Index of the first audio track, or -1. */
    internal fun firstAudioTrack(source: AudioSource): Int {
        for (i in 0 until source.trackCount) {
            val mime = source.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
            // Tracks without a mime are skipped. Only the first match is used, even if several
            // audio tracks exist.
            if (mime?.startsWith("audio/") == true) return i
        }
        return -1
    }
}

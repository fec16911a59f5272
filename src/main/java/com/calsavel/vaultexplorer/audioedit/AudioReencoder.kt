/*
 * Cuts audio by decoding and re-encoding when the stream can't be copied as is. reencode opens the
 * source, builds a Job and releases it in finally, on success, failure or cancellation. Job.run
 * checks the first audio track and starts a decoder unless the track is raw PCM. For each range it
 * seeks, then feeds packets through decodeRange or reads raw samples directly, passing each PCM
 * buffer to pcm. pcm trims to the range's frames, converts to 16-bit and queues the result to an
 * AAC encoder created on first use. drainEncoder moves encoded output into the MP4 muxer, and
 * timestamps come from one running frame count, so consecutive ranges join back to back.
 */
package com.calsavel.vaultexplorer.audioedit

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The decode + re-encode path of [LosslessAudioCutter]: the ranges of the first audio track are
 * decoded (raw PCM is read as is), trimmed to exact frames, converted to 16-bit with [PcmConvert]
 * (at most two channels) and encoded to AAC in an MP4 ([LosslessAudioCutter.CutResult] "m4a").
 */
object AudioReencoder {
    /**
     * Scaled by the output channel count in startEncoder: stereo at the default gives 128 000
     * bit/s.
     */
    private const val DEFAULT_BITRATE_PER_CHANNEL = 64_000
    /**
     * Sources with more channels are encoded with two; PcmConvert.toPcm16 receives both the input
     * and the output counts.
     */
    private const val MAX_CHANNELS = 2
    /**
     * A 10 ms wait for a codec buffer in the dequeues that block.
     */
    private const val TIMEOUT_US = 10_000L
    private const val END_EPSILON_US = 1000L
    /** Tries of [TIMEOUT_US] with no output before a codec counts as stalled (20 s). */
    private const val STALL_TRIES = 2000

    /**
     * Re-encodes [ranges] of [open]'s first audio track into [dest], one after the other.
     * @param target bitrate per channel in bits a second; null for the default.
     */
    fun reencode(
        open: () -> AudioSource,
        ranges: List<LosslessAudioCutter.Range>,
        dest: File,
        isCancelled: () -> Boolean,
        onProgress: (Float) -> Unit,
        target: Int?,
    ): LosslessAudioCutter.CutResult {
        // A null target falls back to 64 000 bit/s per channel. Everything the Job creates after
        // open() is freed in finally.
        val job = Job(open(), dest, isCancelled, target ?: DEFAULT_BITRATE_PER_CHANNEL)
        try {
            job.run(ranges, onProgress)
            // The result always names m4a, because the muxer writes MPEG-4 whatever the source
            // format was.
            return LosslessAudioCutter.CutResult("m4a")
        } finally {
            job.release()
        }
    }

    private class Job(
        val source: AudioSource,
        val dest: File,
        val isCancelled: () -> Boolean,
        val bitratePerChannel: Int,
    ) {
        /**
         * Null until created partway through run; release frees whichever exist.
         */
        var decoder: MediaCodec? = null
        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        /**
         * -1 until the encoder's format change adds the track. Encoded buffers are written only
         * once it is set, and release uses it to tell whether the muxer started.
         */
        var muxerTrack = -1
        /**
         * Set only after muxer.stop() in run has returned; release then does not stop the muxer
         * again.
         */
        var finished = false
        /**
         * One BufferInfo shared by the decoder and encoder dequeues. decodeRange reads eos and the
         * buffer fields before pcm, whose encoder drains overwrite it.
         */
        val info = MediaCodec.BufferInfo()

        // The PCM coming in (decoder output format, or the raw track's own).
        var sampleRate = 0
        var channels = 0
        /**
         * 2 is 16-bit PCM, assumed until the track or the decoder states another encoding.
         */
        var encoding = 2
        /**
         * Set by startEncoder; 0 until then.
         */
        var outChannels = 0
        /**
         * Running count of frames queued to the encoder across all ranges. It stamps each input
         * buffer and shows whether a range produced any audio.
         */
        var framesEncoded = 0L
        /**
         * Conversion buffer reused between calls and only ever grown.
         */
        var shorts = ShortArray(0)

        // The range being read, in microseconds (end Long.MAX_VALUE: to the end of the track). It
        // becomes frames at the current sampleRate: a decoder may report another rate than the
        // container (HE-AAC with implicit SBR decodes at twice it).
        var rangeStartUs = 0L
        var rangeEndUs = Long.MAX_VALUE

        /**
         * Converted at each call with the current sampleRate, so a rate change reported by the
         * decoder moves the end frame too. For example, 2 s at 48 000 Hz is frame 96 000.
         */
        fun endFrame(): Long =
            if (rangeEndUs == Long.MAX_VALUE) Long.MAX_VALUE else AudioEditMath.usToFrame(rangeEndUs, sampleRate)

        /**
         * Called before each buffer exchange. The exception unwinds through run to reencode's
         * finally, which releases everything.
         */
        fun checkCancelled() {
            if (isCancelled()) throw LosslessAudioCutter.CutCancelledException()
        }

        fun run(ranges: List<LosslessAudioCutter.Range>, onProgress: (Float) -> Unit) {
            val track = LosslessAudioCutter.firstAudioTrack(source)
            if (track < 0) throw LosslessAudioCutter.UnsupportedCutException("No audio track found in this file")
            val format = source.getTrackFormat(track)
            val mime = format.getString(MediaFormat.KEY_MIME)
            // Checked on the container's values before any codec is made; startEncoder checks
            // again with the values the decoder reports.
            AudioEditMath.reencodeIssue(
                LosslessAudioCutter.intValue(format, MediaFormat.KEY_SAMPLE_RATE),
                LosslessAudioCutter.intValue(format, MediaFormat.KEY_CHANNEL_COUNT),
            )?.let { throw LosslessAudioCutter.UnsupportedCutException(it) }
            // The !! holds because reencodeIssue returned null, which requires both values present
            // and positive.
            sampleRate = LosslessAudioCutter.intValue(format, MediaFormat.KEY_SAMPLE_RATE)!!
            channels = LosslessAudioCutter.intValue(format, MediaFormat.KEY_CHANNEL_COUNT)!!
            val durationUs = LosslessAudioCutter.durationUsOf(format)
            val raw = mime == MediaFormat.MIMETYPE_AUDIO_RAW
            // Raw PCM skips the decoder, and its encoding comes from the track format, 16-bit when
            // not stated.
            if (raw) {
                encoding = LosslessAudioCutter.pcmEncodingOf(format) ?: 2
            } else {
                decoder = MediaCodec.createDecoderByType(mime!!).also {
                    it.configure(format, null, null, 0)
                    it.start()
                }
            }
            // Created before the loop but started only by drainEncoder, once the encoder's output
            // format is known.
            muxer = MediaMuxer(dest.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            source.selectTrack(track)
            var buffer = ByteBuffer.allocateDirect(LosslessAudioCutter.INITIAL_SAMPLE_BUFFER)
            // Last progress step reported, in thousandths, shared across ranges; onProgress fires
            // only when the value moves a whole step.
            var lastStep = -1

            ranges.forEachIndexed { index, range ->
                checkCancelled()
                val startUs = range.startUs.coerceAtLeast(0)
                // As in the lossless cut, an end within 1 ms of the duration means "to the end".
                val reachesEnd = durationUs > 0 && range.endUs >= durationUs - END_EPSILON_US
                // Long.MAX_VALUE lifts the end limit both in endFrame and in decodeRange's packet
                // check.
                val endUs = if (reachesEnd) Long.MAX_VALUE else range.endUs
                // An empty or reversed range fails the whole cut instead of being skipped.
                if (endUs <= startUs) throw LosslessAudioCutter.UnsupportedCutException("A segment is too short to cut")
                // Used only for progress; for an open end, the rest of the duration is the length.
                val lengthUs = if (reachesEnd) durationUs - startUs else endUs - startUs
                rangeStartUs = startUs
                rangeEndUs = endUs
                val framesBefore = framesEncoded
                // Seeks to the sync sample at or before the start, so data may begin early; pcm
                // drops the frames before rangeStartUs.
                source.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                // A decoder that took the previous range's end of stream is flushed before reuse.
                if (index > 0) decoder?.flush()
                // Each range takes an equal share of the bar. For example, the second of two
                // ranges, halfway through, gives (1 + 0.5) / 2 = 0.75, which is step 750.
                val progress = { timeUs: Long ->
                    if (lengthUs > 0) {
                        val fraction = ((index + ((timeUs - startUs).toDouble() / lengthUs).coerceIn(0.0, 1.0)) / ranges.size).toFloat()
                        val step = (fraction * 1000).toInt()
                        if (step != lastStep) {
                            onProgress(fraction)
                            lastStep = step
                        }
                    }
                }
                val dec = decoder
                if (dec == null) {
                    // Raw PCM goes straight to pcm sample by sample. The loop ends at the track's
                    // end, at a negative time, or at the first sample whose first frame reaches
                    // the range end; pcm trims the rest.
                    while (source.sampleTrackIndex >= 0) {
                        checkCancelled()
                        val timeUs = source.sampleTime
                        if (timeUs < 0 || AudioEditMath.frameAtUs(timeUs, sampleRate) >= endFrame()) break
                        val size = try {
                            source.readSampleData(buffer, 0)
                        } catch (e: IllegalArgumentException) {
                            // The source has not advanced, so the same sample is retried with a
                            // doubled buffer. Once the buffer is at MAX_SAMPLE_BUFFER, the error
                            // is rethrown.
                            if (buffer.capacity() >= LosslessAudioCutter.MAX_SAMPLE_BUFFER) throw e
                            buffer = ByteBuffer.allocateDirect(buffer.capacity() * 2)
                            continue
                        }
                        if (size < 0) break
                        pcm(buffer, 0, size, timeUs)
                        progress(timeUs)
                        if (!source.advance()) break
                    }
                } else {
                    decodeRange(dec, endUs, progress)
                }
                // Compares the count before and after the range, so any range that queued no
                // frames fails the cut.
                if (framesEncoded == framesBefore) {
                    throw LosslessAudioCutter.UnsupportedCutException("This part of the file contains no audio")
                }
            }
            // Each range has queued frames by now, so after at least one range the encoder exists.
            val enc = encoder!!
            var idx: Int
            // The end-of-stream marker needs an input buffer, and draining while waiting lets the
            // encoder free one.
            do {
                checkCancelled()
                drainEncoder(false)
                idx = enc.dequeueInputBuffer(TIMEOUT_US)
            } while (idx < 0)
            // Stamped right after the last frame queued.
            enc.queueInputBuffer(idx, 0, 0, presentationUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            // Drains until the encoder's own end of stream, so every AAC frame reaches the muxer
            // before stop.
            drainEncoder(true)
            onProgress(1f)
            muxer!!.stop()
            finished = true
        }

        /** Feeds the range's packets (those before [endUs]) to the decoder and its output to [pcm]. */
        fun decodeRange(dec: MediaCodec, endUs: Long, progress: (Long) -> Unit) {
            // Set once the end-of-stream marker is queued; output is then drained until the
            // decoder returns it.
            var inputDone = false
            // Counts passes in which neither side moved; after STALL_TRIES of them (2000 waits of
            // 10 ms), the cut fails.
            var idle = 0
            while (true) {
                checkCancelled()
                var moved = false
                if (!inputDone) {
                    // Non-blocking: an input slot is used only when one is free, so output keeps
                    // draining meanwhile.
                    val idx = dec.dequeueInputBuffer(0)
                    if (idx >= 0) {
                        moved = true
                        val timeUs = source.sampleTime
                        // Input ends with end of stream for a packet at or past endUs, a negative
                        // time, or the end of the track. endUs is Long.MAX_VALUE for an open end.
                        val size = if (source.sampleTrackIndex < 0 || timeUs < 0 || timeUs >= endUs) -1
                        else source.readSampleData(dec.getInputBuffer(idx)!!, 0)
                        if (size < 0) {
                            dec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            dec.queueInputBuffer(idx, 0, size, timeUs, 0)
                            progress(timeUs)
                            source.advance()
                        }
                    }
                }
                // Waits for output only when nothing moved in this pass.
                val out = dec.dequeueOutputBuffer(info, if (moved) 0 else TIMEOUT_US)
                if (out >= 0) {
                    moved = true
                    // Read before pcm, whose encoder drains reuse the shared info.
                    val eos = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                    if (info.size > 0) pcm(dec.getOutputBuffer(out)!!, info.offset, info.size, info.presentationTimeUs)
                    dec.releaseOutputBuffer(out, false)
                    // Returns only on the decoder's end of stream, so all output for the range's
                    // packets has been passed on.
                    if (eos) return
                } else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    moved = true
                    val f = dec.outputFormat
                    // A missing or zero rate keeps the previous one, while a missing encoding
                    // falls back to 16-bit.
                    LosslessAudioCutter.intValue(f, MediaFormat.KEY_SAMPLE_RATE)?.takeIf { it > 0 }?.let { sampleRate = it }
                    LosslessAudioCutter.intValue(f, MediaFormat.KEY_CHANNEL_COUNT)?.let { channels = it }
                    encoding = LosslessAudioCutter.pcmEncodingOf(f) ?: 2
                }
                idle = if (moved) 0 else idle + 1
                if (idle > STALL_TRIES) throw IllegalStateException("The audio decoder stalled")
            }
        }

        /** Takes PCM stamped [timeUs], keeps the frames inside the range and encodes them. */
        fun pcm(buf: ByteBuffer, offset: Int, size: Int, timeUs: Long) {
            // PcmConvert has no 16-bit conversion for 64-bit float (the one 8-byte code).
            val bytesPerSample = AudioEditMath.bytesPerSample(encoding)?.takeIf { it <= 4 }
                ?: throw LosslessAudioCutter.UnsupportedCutException("This PCM sample format isn't supported")
            // Bytes per frame over all input channels: 24-bit stereo gives 6.
            val blockAlign = bytesPerSample * channels
            // The buffer's first frame comes from its timestamp, and pcmSlice keeps the overlap
            // with the range. For example, 16-bit stereo at frame 47 000 with 8192 bytes and a
            // start at 48 000 keeps bytes 4000 to 8192.
            val firstFrame = AudioEditMath.frameAtUs(timeUs, sampleRate)
            val startFrame = AudioEditMath.usToFrame(rangeStartUs, sampleRate)
            // Returns when no frame of the buffer lies in the range, as with data before the start
            // after the seek.
            val slice = AudioEditMath.pcmSlice(firstFrame, size, blockAlign, startFrame, endFrame()) ?: return
            // Made for the first buffer with frames in range, so the encoder gets the rate and
            // channels actually being decoded.
            val enc = encoder ?: startEncoder()
            val frames = (slice.second - slice.first) / blockAlign
            // Grown to hold the whole slice as interleaved shorts of outChannels each.
            if (shorts.size < frames * outChannels) shorts = ShortArray(frames * outChannels)
            PcmConvert.INSTANCE.toPcm16(buf, offset, encoding, channels, outChannels,
                slice.first / blockAlign, frames, shorts)
            var pos = 0
            val total = frames * outChannels
            while (pos < total) {
                checkCancelled()
                val idx = enc.dequeueInputBuffer(TIMEOUT_US)
                if (idx >= 0) {
                    val input = enc.getInputBuffer(idx)!!
                    input.clear()
                    // Fills each input with whole frames only: 4096 free bytes at stereo take 4096
                    // / 2 / 2 × 2 = 2048 shorts, which is 1024 frames.
                    val n = minOf(total - pos, input.remaining() / 2 / outChannels * outChannels)
                    input.order(ByteOrder.nativeOrder()).asShortBuffer().put(shorts, pos, n)
                    enc.queueInputBuffer(idx, 0, n * 2, presentationUs(), 0)
                    framesEncoded += n / outChannels
                    pos += n
                }
                // Drained after every attempt, so a full encoder can free input buffers.
                drainEncoder(false)
            }
        }

        /**
         * Time of the frames already queued: 44 100 frames at 44 100 Hz gives 1 000 000 µs.
         */
        fun presentationUs(): Long = framesEncoded * 1_000_000L / sampleRate

        /** The AAC encoder, made for the first PCM that reaches it (its rate and channels). */
        fun startEncoder(): MediaCodec {
            // Checked again with the rate and channels the decoder reported, which may differ from
            // the container's.
            AudioEditMath.reencodeIssue(sampleRate, channels)?.let { throw LosslessAudioCutter.UnsupportedCutException(it) }
            // A 6-channel source gets a 2-channel encoder, and mono stays mono.
            outChannels = minOf(channels, MAX_CHANNELS)
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, outChannels).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, bitratePerChannel * outChannels)
            }
            val codec = try {
                MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            } catch (e: Exception) {
                throw LosslessAudioCutter.UnsupportedCutException("This device can't encode AAC audio")
            }
            // Stored before configure and start, so release frees it even when they throw.
            encoder = codec
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            return codec
        }

        /** Moves encoded AAC into the muxer; with [endOfStream], until the encoder's end of stream. */
        fun drainEncoder(endOfStream: Boolean) {
            val enc = encoder ?: return
            var idle = 0
            while (true) {
                // Non-blocking during normal draining; when finishing, it waits up to TIMEOUT_US
                // per try.
                val idx = enc.dequeueOutputBuffer(info, if (endOfStream) TIMEOUT_US else 0)
                when {
                    idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        // The encoder reports its format, which carries the codec config, before
                        // its first data buffer; the track is added and the muxer started then.
                        muxerTrack = muxer!!.addTrack(enc.outputFormat)
                        muxer!!.start()
                    }
                    idx >= 0 -> {
                        val eos = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                        // The codec config travels in the track format, not as a sample.
                        if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && muxerTrack >= 0) {
                            muxer!!.writeSampleData(muxerTrack, enc.getOutputBuffer(idx)!!, info)
                        }
                        enc.releaseOutputBuffer(idx, false)
                        if (eos) return
                        idle = 0
                    }
                    // Outside end of stream, the first try-again or other info code ends the
                    // drain.
                    !endOfStream -> return
                    // While finishing, 2000 empty waits in a row fail the cut; any buffer resets
                    // the count.
                    ++idle > STALL_TRIES -> throw IllegalStateException("The AAC encoder stalled")
                }
            }
        }

        /**
         * Runs from reencode's finally after success, failure or cancellation. Each step is
         * wrapped in runCatching, so one failing release doesn't skip the rest.
         */
        fun release() {
            for (codec in listOfNotNull(decoder, encoder)) {
                runCatching { codec.stop() }
                runCatching { codec.release() }
            }
            // A muxer stopped by run() is only released; an unfinished one is stopped if it can be.
            if (!finished && muxerTrack >= 0) runCatching { muxer?.stop() }
            runCatching { muxer?.release() }
            // The source opened in reencode is released here as well.
            runCatching { source.release() }
        }
    }
}

package com.calsavel.vaultexplorer.camera

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTimestamp
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import com.calsavel.vaultexplorer.VeLog
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Encodes the camera feed into a chain of short segments ("parts").
 *
 * Every part but the last is handed to [onPartFinished] as soon as it is closed.
 *
 * The lifecycle is: prepare() -> start() -> stop(), then release().
 */
class SegmentedVideoEngine(
    private val width: Int,
    private val height: Int,
    private val preferHevc: Boolean,
    private val hevcBitrate: Int,
    private val h264Bitrate: Int,
    private val frameRate: Int,
    private val recordAudio: Boolean,
    private val partSeconds: Int,
    /** Rotation in degrees; normalised to a quarter turn for the muxer. */
    rotation: Int,
    /** Where the part files are created. */
    private val cacheDir: File?,
    private val tempPrefix: String,
    private val tempSuffix: String,
    private val wipe: (File) -> Unit,
) {
    /** Fed the camera frames. Valid after prepare(). */
    @Volatile var inputSurface: Surface? = null
        private set

    /** Called with each finished part except the last one. */
    @Volatile var onPartFinished: ((VideoSegment) -> Unit)? = null

    /** Length of the most recently finished part, for the UI. Valid once the take has stopped. */
    @Volatile var lastPartDurationMs: Long = 0L
        private set

    /** True between pause() and resume(). */
    val isPaused: Boolean
        get() = pausedFlag

    @Volatile private var pausedFlag: Boolean = false

    // MediaMuxer only accepts 0, 90, 180 or 270: normalise into [0, 360) and round down to a
    // quarter turn.
    private val orientation = ((rotation % 360) + 360) % 360 / 90 * 90

    // --- the queue between the codec threads and the mux loop ---

    sealed class Item {
        class Format(val track: SampleTrack, val format: MediaFormat) : Item()
        class Sample(val track: SampleTrack, val ptsUs: Long, val isKey: Boolean, val data: ByteArray) : Item()
        class End(val track: SampleTrack) : Item()
        object Pause : Item()
        object Resume : Item()
    }

    // Unbounded on purpose: put() never blocks the codec threads. Memory is capped instead via queuedBytes.
    private val queue = LinkedBlockingQueue<Item>()
    // Bytes of sample data sitting in `queue`. Over budget a sample is dropped and the take fails
    // instead of blocking the codec threads.
    private val queuedBytes = AtomicLong(0)

    // --- lifecycle ---

    private val started = AtomicBoolean(false)
    @Volatile private var videoCodec: MediaCodec? = null
    @Volatile private var audioCodec: MediaCodec? = null
    @Volatile private var audioRecord: AudioRecord? = null
    @Volatile private var failure: Throwable? = null

    /** The part file currently open, or the last one once the take has stopped. */
    @Volatile var currentFile: File? = null
        private set

    fun prepare() {
        try {
            prepareVideo()
            if (recordAudio) prepareAudio()
        } catch (t: Throwable) {
            // A failed prepare must not leave an AudioRecord, codec or surface behind.
            release()
            throw t
        }
    }

    private var muxThread: Thread? = null
    private var videoThread: Thread? = null
    private var audioThread: Thread? = null
    private val stopRequested = AtomicBoolean(false)
    private val abort = AtomicBoolean(false)
    private val audioStop = AtomicBoolean(false)
    @Volatile private var stopDeadlineNs: Long = Long.MAX_VALUE
    private fun configureVideo(mime: String, bitrate: Int) {
        val c = MediaCodec.createEncoderByType(mime)
        try {
            val format = MediaFormat.createVideoFormat(mime, width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
                // One keyframe a second.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                // Priority 0 is realtime.
                setInteger(MediaFormat.KEY_PRIORITY, 0)
                // Prefer VBR where the encoder supports it.
                c.codecInfo.getCapabilitiesForType(mime).encoderCapabilities
                    ?.takeIf { it.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR) }
                    ?.let { setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR) }
            }
            c.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // MediaCodec only allows the input surface between configure() and start().
            inputSurface = c.createInputSurface()
            videoCodec = c
            if (VeLog.enabled) Log.i("SegmentedVideoEngine", "video $mime ${width}x$height@${frameRate} $bitrate bps")
        } catch (e: Exception) {
            // The surface and codec are not yet reachable from release() (videoCodec not assigned),
            // so tear them down before re-throwing.
            inputSurface?.release()
            inputSurface = null
            try { c.release() } catch (e1: Exception) {}
            throw e
        }
    }

    private fun prepareVideo() {
        if (preferHevc) {
            try { configureVideo(MediaFormat.MIMETYPE_VIDEO_HEVC, hevcBitrate); return } catch (e: Exception) {
                if (VeLog.enabled) Log.w("SegmentedVideoEngine", "HEVC encoder could not be configured, falling back to H264", e)
            }
        }
        configureVideo(MediaFormat.MIMETYPE_VIDEO_AVC, h264Bitrate)
    }

    private fun prepareAudio() {
        // A value of zero or below is an error code.
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuf <= 0) error("audio input is not supported")
        // At least 44100 bytes, which is 22050 mono 16-bit samples, half a second.
        val bufferSize = maxOf(minBuf * 4, SAMPLE_RATE)
        var record: AudioRecord? = null
        // Try the camcorder source first, then the plain microphone.
        for (source in intArrayOf(MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.MIC)) {
            val candidate = try {
                AudioRecord.Builder()
                    .setAudioSource(source)
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(bufferSize)
                    .build()
            } catch (e: Exception) {
                if (VeLog.enabled) Log.w("SegmentedVideoEngine", "audio source $source unavailable", e)
                null
            }
            // build() can yield an object that is not initialized. It is released and the next
            // source is tried.
            if (candidate?.state == AudioRecord.STATE_INITIALIZED) {
                record = candidate
                break
            }
            candidate?.release()
        }
        if (record == null) error("the microphone could not be opened")
        audioRecord = record
        val c = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        try {
            c.configure(
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE)
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192)
                },
                null, null, MediaCodec.CONFIGURE_FLAG_ENCODE,
            )
            audioCodec = c
        } catch (e: Exception) {
            // Symmetric with configureVideo: the codec is not yet reachable from release().
            try { c.release() } catch (e1: Exception) {}
            throw e
        }
    }

    // --- run ---

    fun start() {
        // Checked before `started` is set, so a call before prepare() leaves start() usable.
        val v = videoCodec ?: error("not prepared")
        // A second start() must not launch a second set of threads.
        if (!started.compareAndSet(false, true)) error("already started")
        v.start()
        audioCodec?.start()
        audioRecord?.startRecording()
        // The mux thread starts before the encoder threads that feed it.
        muxThread = Thread({ muxLoop() }, "vault-seg-mux").also { it.start() }
        videoThread = Thread({ videoLoop(v) }, "vault-seg-video").also { it.start() }
        val aRec = audioRecord
        val aCodec = audioCodec
        if (aRec != null && aCodec != null) {
            audioThread = Thread({ audioLoop(aRec, aCodec) }, "vault-seg-audio").also { it.start() }
        }
    }

    fun stop(): Long {
        // Idempotent: a second stop() must not re-arm the 4s deadline or re-signal end-of-stream.
        if (!started.get() || !stopRequested.compareAndSet(false, true)) return lastPartDurationMs
        // 4000 ms becomes 4_000_000_000 ns.
        stopDeadlineNs = System.nanoTime() + STOP_DRAIN_MS * 1_000_000
        // Undo a pause so the encoder input is live again before the end of stream is signalled.
        if (pausedFlag) {
            pausedFlag = false
            suspendVideoInput(false)
        }
        try {
            // The video input is a Surface, so end of stream is signalled on the codec rather than
            // through an input buffer.
            videoCodec?.signalEndOfInputStream()
        } catch (e: Exception) {
            // The video loop checks shouldGiveUp() every turn, so with the signal lost it still ends
            // after STOP_DRAIN_MS.
            if (VeLog.enabled) Log.w("SegmentedVideoEngine", "signalEndOfInputStream failed; the video thread will time out", e)
        }
        // Flag first, then stop the AudioRecord so a blocking read() returns and the loop sees the
        // flag.
        audioStop.set(true)
        try { audioRecord?.stop() } catch (e: Exception) {}
        // Each join is bounded: 6 s per encoder thread and 8 s for the mux thread, which ends only
        // after both End markers.
        join(videoThread, STOP_DRAIN_MS + 2000)
        join(audioThread, STOP_DRAIN_MS + 2000)
        join(muxThread, STOP_DRAIN_MS + 4000)
        // Degrade, don't hang: threads still running after the drain are cut off.
        val stuck = listOf(videoThread, audioThread, muxThread).any { it?.isAlive == true }
        if (stuck) {
            if (VeLog.enabled) Log.w("SegmentedVideoEngine", "recording threads did not finish in time; cutting them off")
            abort.set(true)
            listOf(videoThread, audioThread, muxThread).forEach { it?.interrupt() }
            join(videoThread, 1000)
            join(audioThread, 1000)
            join(muxThread, 2000)
        }
        if (VeLog.enabled) Log.i("SegmentedVideoEngine", "recording stopped, last part ${lastPartDurationMs}ms")
        return lastPartDurationMs
    }

    private fun join(thread: Thread?, timeoutMs: Long) {
        // Joining the current thread, for example from onPartFinished on the mux thread, would
        // just sleep out the whole timeout.
        if (thread == null || thread === Thread.currentThread()) return
        try {
            thread.join(timeoutMs)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt()
        }
    }

    /**
     * && binds tighter than ||: abort gives up at once, and the deadline counts only after stop().
     */
    private fun shouldGiveUp(): Boolean =
        abort.get() || stopRequested.get() && System.nanoTime() > stopDeadlineNs

    fun release() {
        // Set before the interrupts so every loop exits at its next check.
        abort.set(true)
        // Interrupt any still-running worker first: it may be parked in queue.poll() or a codec call.
        for (t in listOf(videoThread, audioThread, muxThread)) {
            if (t != null && t.isAlive && t !== Thread.currentThread()) t.interrupt()
        }
        // Bounded, so a blocked worker can never hang release().
        join(videoThread, 1000)
        join(audioThread, 1000)
        join(muxThread, 2000)
        try { audioRecord?.release() } catch (e: Exception) {}
        audioRecord = null
        // stop() may throw on a codec that never started or is in error; release() is still
        // attempted.
        listOf(videoCodec, audioCodec).forEach { c ->
            try { c?.stop() } catch (e: Exception) {}
            try { c?.release() } catch (e: Exception) {}
        }
        videoCodec = null
        audioCodec = null
        try { inputSurface?.release() } catch (e: Exception) {}
        inputSurface = null
        // Drops samples that were never muxed and resets their byte count.
        queue.clear()
        queuedBytes.set(0)
    }

    fun wipeCurrentFile() {
        val file = currentFile ?: return
        // Cleared before wiping so currentFile never names a wiped file.
        currentFile = null
        wipe(file)
    }

    // --- pause ---

    /** Pauses the take: the encoder drops its input until resume(). */
    fun pause() {
        // Ignore a pause when no take is running.
        if (!started.get() || stopRequested.get() || pausedFlag) return
        pausedFlag = true
        // Queue the marker before the encoder input is suspended.
        queue.put(Item.Pause)
        // Stop feeding the encoder so paused time is not recorded.
        suspendVideoInput(true)
    }

    fun resume() {
        if (!started.get() || stopRequested.get() || !pausedFlag) return
        pausedFlag = false
        queue.put(Item.Resume)
        suspendVideoInput(false)
    }

    /** Keeps the surface but tells the encoder to drop frames (no output is produced meanwhile). */
    private fun suspendVideoInput(suspend: Boolean) {
        try {
            val params = Bundle().apply {
                putInt(MediaCodec.PARAMETER_KEY_SUSPEND, if (suspend) 1 else 0)
            }
            videoCodec?.setParameters(params)
        } catch (e: Exception) {
            if (VeLog.enabled) Log.w("SegmentedVideoEngine", "could not ${if (suspend) "suspend" else "resume"} the video encoder input", e)
        }
    }

    private fun requestKeyFrame() {
        try {
            videoCodec?.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })
        } catch (e: Exception) {
            if (VeLog.enabled) Log.w("SegmentedVideoEngine", "keyframe request failed", e)
        }
    }

    // --- the loops ---

    private fun enqueue(item: Item) {
        if (item is Item.Sample) {
            // Add first, then undo if over budget. Two threads racing for the last bytes can never
            // both slip in.
            if (queuedBytes.addAndGet(item.data.size.toLong()) > MAX_QUEUED_BYTES) {
                queuedBytes.addAndGet(-item.data.size.toLong())
                if (failure == null) failure = IllegalStateException("storage cannot keep up with the recording")
                return
            }
        }
        queue.put(item)
    }

    private fun videoLoop(codec: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        var formatSent = false
        try {
            while (true) {
                if (shouldGiveUp()) break
                // The 10 ms timeout bounds how long the give-up check can go unchecked.
                val out = codec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US)
                when {
                    out == MediaCodec.INFO_TRY_AGAIN_LATER -> continue
                    out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        enqueue(Item.Format(SampleTrack.VIDEO, codec.outputFormat!!))
                        formatSent = true
                    }
                    out >= 0 -> {
                        // Make sure a video format is queued before the first sample.
                        if (!formatSent) {
                            enqueue(Item.Format(SampleTrack.VIDEO, codec.outputFormat!!))
                            formatSent = true
                        }
                        // Codec config data travels with the track format, not as a sample.
                        val isConfig = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                        val buf = codec.getOutputBuffer(out)
                        if (buf != null && info.size > 0 && !isConfig) {
                            (buf as Buffer).position(info.offset)
                            (buf as Buffer).limit(info.offset + info.size)
                            // The data is copied out because the codec reuses the buffer once
                            // releaseOutputBuffer() returns it.
                            val data = ByteArray(info.size)
                            buf.get(data)
                            // `and` binds tighter than `!=`, so this reads as (flags and
                            // KEY_FRAME) != 0.
                            enqueue(Item.Sample(SampleTrack.VIDEO, info.presentationTimeUs, info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0, data))
                        }
                        codec.releaseOutputBuffer(out, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
            }
        } catch (e: Exception) {
            if (VeLog.enabled) Log.e("SegmentedVideoEngine", "video drain failed", e)
            if (failure == null) failure = e
        } finally {
            // Always tell the mux loop that the video track has ended.
            queue.put(Item.End(SampleTrack.VIDEO))
        }
    }

    private fun audioLoop(record: AudioRecord, codec: MediaCodec) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
        val info = MediaCodec.BufferInfo()
        // 2048 bytes is 1024 samples, about 23 ms at 44100 Hz.
        val buf = ByteArray(AUDIO_CHUNK_BYTES)
        val stamp = AudioTimestamp()
        // The first successful read anchors the timeline; every later chunk is placed right after
        // the samples already fed.
        var anchored = Long.MIN_VALUE
        var samplesWritten = 0L
        try {
            while (!audioStop.get() && !abort.get()) {
                val read = record.read(buf, 0, AUDIO_CHUNK_BYTES)
                // A negative return is an AudioRecord error code.
                if (read < 0) {
                    // The audio track ends here; the video keeps recording.
                    if (VeLog.enabled) Log.w("SegmentedVideoEngine", "audio read failed ($read); continuing without audio")
                    break
                }
                if (read == 0) continue
                if (anchored == Long.MIN_VALUE) {
                    // Without a timestamp, the fallback takes the elapsed-realtime clock minus the
                    // length of the chunk just read. A 2048-byte read is 1024 samples, so about
                    // 23_219 µs.
                    anchored = if (record.getTimestamp(stamp, AudioTimestamp.TIMEBASE_BOOTTIME) == AudioRecord.SUCCESS)
                        // Anchors the timeline on the boot clock: the boot time of the latest
                        // reported frame minus that frame's position gives the boot time of frame
                        // 0. For example, framePosition 44100 with nanoTime 10 s gives an anchor
                        // of 9_000_000 µs.
                        stamp.nanoTime / 1000 - stamp.framePosition * 1_000_000L / SAMPLE_RATE
                    else
                        SystemClock.elapsedRealtimeNanos() / 1000 - (read / 2).toLong() * 1_000_000L / SAMPLE_RATE
                }
                // Timestamps come from the sample count, not the clock, so read jitter never bends
                // the audio timeline. After 44100 samples this is anchored + 1_000_000.
                val ptsUs = anchored + samplesWritten * 1_000_000L / SAMPLE_RATE
                feedPcm(codec, buf, read, ptsUs, info)
                // 16-bit mono, so two bytes per sample.
                samplesWritten += read / 2
                drainAudio(codec, info)
            }
            // End of stream goes right after the last sample fed.
            val endUs = if (anchored == Long.MIN_VALUE) 0L else anchored + samplesWritten * 1_000_000L / SAMPLE_RATE
            feedEndOfStream(codec, endUs, info)
            // Drain the encoder down to its EOS buffer, bounded by shouldGiveUp().
            while (!shouldGiveUp() && !drainAudio(codec, info, DEQUEUE_TIMEOUT_US)) {}
        } catch (e: Exception) {
            if (VeLog.enabled) Log.e("SegmentedVideoEngine", "audio thread failed", e)
        } finally {
            // Always: the mux loop waits for this end marker.
            queue.put(Item.End(SampleTrack.AUDIO))
        }
    }

    private fun feedPcm(codec: MediaCodec, pcm: ByteArray, length: Int, ptsUs: Long, info: MediaCodec.BufferInfo) {
        var offset = 0
        while (offset < length && !abort.get()) {
            val index = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
            if (index < 0) {
                // No input buffer is free, so draining output makes room.
                drainAudio(codec, info)
                continue
            }
            val input = codec.getInputBuffer(index) ?: continue
            (input as Buffer).clear()
            // Whole 16-bit samples only.
            val count = minOf(length - offset, input.remaining()) and 1.inv()
            input.put(pcm, offset, count)
            // Each input buffer is stamped with its own start. Byte offset 1024 is sample 512, so
            // ptsUs + 11_609.
            codec.queueInputBuffer(index, 0, count, offset / 2L * 1_000_000L / SAMPLE_RATE + ptsUs, 0)
            offset += count
        }
    }

    private fun feedEndOfStream(codec: MediaCodec, ptsUs: Long, info: MediaCodec.BufferInfo) {
        while (!shouldGiveUp()) {
            val index = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
            if (index >= 0) {
                // An empty buffer carries only the end-of-stream flag.
                codec.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                return
            }
            drainAudio(codec, info)
        }
    }

    /** Moves encoded audio to the queue; true once the end-of-stream buffer came out. */
    private fun drainAudio(codec: MediaCodec, info: MediaCodec.BufferInfo, timeoutUs: Long = 0L): Boolean {
        while (true) {
            val out = codec.dequeueOutputBuffer(info, timeoutUs)
            if (out == MediaCodec.INFO_TRY_AGAIN_LATER) return false
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                enqueue(Item.Format(SampleTrack.AUDIO, codec.outputFormat!!))
                continue
            }
            if (out >= 0) {
                val isConfig = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                val buf = codec.getOutputBuffer(out)
                if (buf != null && info.size > 0 && !isConfig) {
                    (buf as Buffer).position(info.offset)
                    (buf as Buffer).limit(info.offset + info.size)
                    val data = ByteArray(info.size)
                    buf.get(data)
                    // Every AAC frame is marked as a sync sample.
                    enqueue(Item.Sample(SampleTrack.AUDIO, info.presentationTimeUs, true, data))
                }
                codec.releaseOutputBuffer(out, false)
                if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return true
            }
        }
    }

    private fun muxLoop() {
        val pending = ArrayList<Item.Sample>()
        var videoFormat: MediaFormat? = null
        var audioFormat: MediaFormat? = null
        var firstPts = Long.MIN_VALUE
        var latestPts = Long.MIN_VALUE
        var pausedBeforeStart = false
        var videoDone = false
        // Without audio there is no audio thread and no End(AUDIO), so audio counts as done from
        // the start.
        var audioDone = !recordAudio
        // Set once the take records video only: no audio was asked for, or no audio format arrived.
        var noAudio = !recordAudio
        var clock: CameraClock = CameraClock.UNKNOWN
        // Boot clock minus camera clock, in microseconds; moves audio onto the camera clock.
        var bootToCamera = 0L
        var clockCalibrated = false
        var router: SegmentPartRouter<ByteArray>? = null
        var sink: MuxerSink? = null

        fun route(sample: Item.Sample) {
            val r = router
            // After the first failure, samples are discarded rather than written.
            if (r == null || failure != null) return
            try {
                if (sample.track == SampleTrack.VIDEO) {
                    val lagUs = CameraClockMath.INSTANCE.lagUs(clock, sample.ptsUs,
                        SystemClock.elapsedRealtimeNanos() / 1000, System.nanoTime() / 1000)
                    r.onVideo(RoutedSample(SampleTrack.VIDEO, sample.ptsUs, sample.isKey, sample.data), lagUs)
                    return
                }
                if (!noAudio) {
                    // Audio timestamps are on the boot clock; subtracting bootToCamera puts them
                    // on the camera clock the video uses.
                    r.onAudio(RoutedSample(SampleTrack.AUDIO, sample.ptsUs - bootToCamera, true, sample.data))
                }
            } catch (e: Exception) {
                if (VeLog.enabled) Log.e("SegmentedVideoEngine", "writing a part failed; recording stops saving", e)
                if (failure == null) failure = e
            }
        }

        try {
            muxeach@ while (true) {
                // Poll so a thread that died without delivering its End can't hang the muxer forever.
                val item = queue.poll(100, TimeUnit.MILLISECONDS)
                if (item == null) {
                    if (abort.get()) break@muxeach else continue@muxeach
                }
                // Releases the budget taken in enqueue(). Only samples are counted, so markers and
                // formats never touch it.
                if (item is Item.Sample) queuedBytes.addAndGet(-item.data.size.toLong())
                when (item) {
                    is Item.Format -> {
                        if (item.track == SampleTrack.VIDEO) videoFormat = item.format else audioFormat = item.format
                    }
                    is Item.End -> {
                        if (item.track == SampleTrack.VIDEO) videoDone = true else audioDone = true
                    }
                    Item.Pause -> {
                        val r = router
                        // A pause before the first part drops everything buffered and resets the
                        // span. The first part then starts from what follows resume().
                        if (r == null) {
                            pending.clear()
                            pausedBeforeStart = true
                            firstPts = Long.MIN_VALUE
                            latestPts = Long.MIN_VALUE
                        } else {
                            try {
                                r.pause()
                            } catch (e: Exception) {
                                if (VeLog.enabled) Log.e("SegmentedVideoEngine", "closing the part at the pause failed; recording stops saving", e)
                                if (failure == null) failure = e
                            }
                        }
                    }
                    Item.Resume -> {
                        val r = router
                        if (r != null) r.resume() else pausedBeforeStart = false
                    }
                    is Item.Sample -> {
                        // Calibration uses only the first video sample that reaches this loop.
                        // Every later audio sample uses that single offset.
                        if (item.track == SampleTrack.VIDEO && !clockCalibrated) {
                            val bootNow = SystemClock.elapsedRealtimeNanos() / 1000
                            val wallNow = System.nanoTime() / 1000
                            clock = CameraClockMath.INSTANCE.detect(item.ptsUs, bootNow, wallNow)
                            bootToCamera = CameraClockMath.INSTANCE.bootToCameraOffsetUs(clock, item.ptsUs, bootNow, wallNow)
                            if (VeLog.enabled) Log.i("SegmentedVideoEngine", "camera clock source=$clock bootMinusCameraUs=$bootToCamera")
                            clockCalibrated = true
                        }
                        if (router != null) {
                            route(item)
                        } else if (!pausedBeforeStart) {
                            if (item.track == SampleTrack.VIDEO) {
                                if (firstPts == Long.MIN_VALUE) firstPts = item.ptsUs
                                latestPts = item.ptsUs
                            }
                            pending += item
                        }
                    }
                }
                if (router == null && failure == null) {
                    // Stop waiting for an audio format once audio has ended or the buffered video
                    // spans more than AUDIO_FORMAT_WAIT_US.
                    val waitedLongEnough = firstPts != Long.MIN_VALUE && latestPts - firstPts > AUDIO_FORMAT_WAIT_US
                    if (audioFormat == null && !noAudio && (audioDone || waitedLongEnough)) {
                        if (VeLog.enabled) Log.w("SegmentedVideoEngine", "no audio format arrived; recording video without audio")
                        noAudio = true
                    }
                    val vf = videoFormat
                    // The first part opens only with a video sample in hand. Audio that arrives
                    // before any video is held in pending, not written first.
                    if (vf != null && pending.any { it.track == SampleTrack.VIDEO } && (audioFormat != null || noAudio)) {
                        try {
                            val newSink = MuxerSink(vf, if (noAudio) null else audioFormat)
                            sink = newSink
                            // Part length and one frame's duration in µs. For example, partSeconds
                            // 10 at 30 fps gives 10_000_000 and 33_333.
                            val newRouter = SegmentPartRouter(partSeconds * 1_000_000L, 1_000_000L / frameRate, newSink, ::requestKeyFrame)
                            router = newRouter
                            if (pausedBeforeStart) newRouter.pause()
                            pending.forEach { route(it) }
                            pending.clear()
                        } catch (e: Exception) {
                            if (VeLog.enabled) Log.e("SegmentedVideoEngine", "could not start the first part", e)
                            failure = e
                        }
                    }
                }
                // Done once both encoder threads have delivered their end.
                if (videoDone && audioDone) break@muxeach
            }
        } catch (e: InterruptedException) {
            // Cut off by an interrupt from stop() or release().
            if (VeLog.enabled) Log.w("SegmentedVideoEngine", "mux thread interrupted")
        } finally {
            try {
                // On failure the open part is abandoned. Otherwise finish() closes the last part
                // normally.
                if (failure != null) sink?.closeAfterFailure() else router?.finish()
            } catch (e: Exception) {
                if (VeLog.enabled) Log.e("SegmentedVideoEngine", "closing the last part failed", e)
                // If finish() throws, the part is abandoned the same way.
                sink?.closeAfterFailure()
            }
            if (VeLog.enabled) Log.i("SegmentedVideoEngine", "recording done: ${router?.partsClosed ?: 0} parts, dropped audio=${router?.droppedAudio ?: 0}")
        }
    }

    /** Writes each part into its own temp file through a MediaMuxer. */
    inner class MuxerSink(
        private val videoFormat: MediaFormat,
        private val audioFormat: MediaFormat?,
    ) : PartSink<ByteArray> {
        private var file: File? = null
        // Part-relative timestamp of the last video sample written.
        private var lastVideoRelUs = 0L
        private var muxer: MediaMuxer? = null
        private var videoTrack = -1
        private var audioTrack = -1
        private val info = MediaCodec.BufferInfo()

        /** Stops and releases the open muxer; true when the part was finished cleanly. */
        private fun stopAndRelease(): Boolean {
            // Nulled first so a second call cannot stop the same muxer twice.
            val m = muxer ?: return false
            muxer = null
            var finished = false
            try {
                m.stop()
                finished = true
            } catch (e: Exception) {
                if (VeLog.enabled) Log.e("SegmentedVideoEngine", "could not finish a part", e)
            }
            try { m.release() } catch (e: Exception) {}
            return finished
        }

        fun closeAfterFailure() {
            if (muxer != null) {
                val f = file
                file = null
                val finished = stopAndRelease()
                // Duration is the last video timestamp plus one frame. At 30 fps, 9_966_667 +
                // 33_333 gives 10_000 ms.
                lastPartDurationMs = (1_000_000L / frameRate + lastVideoRelUs) / 1000
                // A muxer that failed to stop leaves an unplayable file, so it is wiped and
                // currentFile no longer names it. A cleanly stopped one is kept.
                if (!finished && f != null) {
                    currentFile = null
                    wipe(f)
                }
            }
        }

        override fun closePart(durationUs: Long, isLast: Boolean) {
            val f = file
            file = null
            val finished = stopAndRelease()
            val durationMs = durationUs / 1000
            if (f != null) {
                if (isLast) {
                    lastPartDurationMs = durationMs
                    if (!finished) {
                        currentFile = null
                        wipe(f)
                    }
                } else {
                    // Non-last parts clear currentFile. After the take, it still names the last
                    // part unless that part was wiped.
                    currentFile = null
                    if (!finished) {
                        wipe(f)
                        return
                    }
                    // Runs on the mux thread; a slow callback holds up muxing while the queue
                    // keeps growing.
                    onPartFinished?.invoke(VideoSegment(f.absolutePath, durationMs))
                }
            }
        }

        override fun openPart(partIndex: Int, startUs: Long) {
            val part = File.createTempFile(tempPrefix, tempSuffix, cacheDir)
            var m: MediaMuxer? = null
            try {
                val created = MediaMuxer(part.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                m = created
                // MediaMuxer takes the orientation hint and tracks only before start().
                created.setOrientationHint(orientation)
                videoTrack = created.addTrack(videoFormat)
                audioTrack = if (audioFormat != null) created.addTrack(audioFormat) else -1
                created.start()
            } catch (e: Exception) {
                // Nobody else has a handle to this muxer or file yet: release and wipe them here.
                m?.let { try { it.release() } catch (e1: Exception) {} }
                wipe(part)
                throw e
            }
            // The fields are set only after start() succeeded, so a failed open leaves no
            // half-open muxer.
            muxer = m
            file = part
            lastVideoRelUs = 0L
            currentFile = part
        }

        /** Both tracks are written at the part-relative time [relativePtsUs]. */
        override fun write(sample: RoutedSample<ByteArray>, relativePtsUs: Long) {
            val m = muxer ?: return
            val track = if (sample.track == SampleTrack.VIDEO) videoTrack else audioTrack
            if (track >= 0) {
                val payload = sample.payload
                info.set(0, payload.size, relativePtsUs, if (sample.isKeyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                m.writeSampleData(track, ByteBuffer.wrap(payload), info)
                if (sample.track == SampleTrack.VIDEO) lastVideoRelUs = relativePtsUs
            }
        }
    }

    private companion object {
        const val AUDIO_BITRATE = 128_000
        const val AUDIO_CHUNK_BYTES = 2048
        // Buffered video span after which a missing audio format no longer holds up the first part.
        const val AUDIO_FORMAT_WAIT_US = 3_000_000L
        const val DEQUEUE_TIMEOUT_US = 10_000L
        // Back-pressure budget for the unbounded queue: over it, samples are dropped and the take
        // fails rather than blocking the codec threads.
        const val MAX_QUEUED_BYTES = 96L * 1024 * 1024
        const val SAMPLE_RATE = 44100
        const val STOP_DRAIN_MS = 4000L
    }
}

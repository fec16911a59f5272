package com.calsavel.vaultexplorer.camera

import java.io.IOException

/**
 * SegmentPartRouter — splits one continuous video+audio stream into parts that
 * each open on a video key frame.
 *
 * Every sample is routed by its PTS to the part that is open for that time range,
 * with sink timestamps relative to the part's first PTS. Audio is held back until
 * video has covered its PTS, so it lands in the same part as the video around it.
 *
 * It operates on abstract samples (`PTS + Track`) via [RoutedSample] and writes
 * through a [PartSink].
 */
class SegmentPartRouter<T>(
    private val partLengthUs: Long,
    private val frameDurationUs: Long,
    private val sink: PartSink<T>,
    private val requestSyncFrame: () -> Unit,
    /** Bound on the pending audio buffer (guards against unbounded growth if the
     *  encoder never produces a key frame). */
    private val maxPendingAudio: Int = DEFAULT_MAX_PENDING_AUDIO
) {
    init {
        require(partLengthUs > 0) { "partLengthUs must be positive" }
        require(frameDurationUs > 0) { "frameDurationUs must be positive" }
    }

    // Parts are cut slightly early: a key frame within two frame periods of the part
    // length already closes the part, and the key-frame request for the next part is
    // issued once that margin is reached.
    private val slackUs = 2 * frameDurationUs

    // Highest video PTS written so far; pending audio up to this mark is flushed.
    private var watermarkUs = Long.MIN_VALUE

    // Last written video PTS + the most recent inter-frame gap → the duration of the
    // final video frame, used to close the last video sample inside the part.
    private var lastVideoUs = Long.MIN_VALUE
    private var lastFrameDurationUs = frameDurationUs

    // Audio waiting to be written until video covers its PTS
    private val pendingAudio = ArrayDeque<RoutedSample<T>>()

    private var open = false
    private var partIndex = 0           // 1-based index of the most recently opened part
    private var partStartUs = 0L        // PTS the open part opened on (sink timestamps are relative to this)
    private var syncRequested = false   // a key-frame request is in flight for the open part

    private var paused = false          // recording paused by the user/engine

    /**
     * Counts every close, including the final one from finish().
     */
    var partsClosed = 0
        private set

    /** Audio samples dropped (before the open part, over the buffer bound, or while paused). */
    var droppedAudio = 0
        private set

    /** Video frames skipped (while paused, or before the first key frame). */
    var skippedVideo = 0
        private set

    fun isOpen(): Boolean = open
    fun isPaused(): Boolean = paused

    /** Video sample. [encodeLagUs] = measured video encode lag (capture → encoder
     *  completion), default 0; it brings the key-frame request forward. */
    @Throws(IOException::class)
    fun onVideo(sample: RoutedSample<T>, encodeLagUs: Long = 0L) {
        require(sample.track == SampleTrack.VIDEO) { "not a video sample" }
        if (paused) {
            skippedVideo++
            return
        }
        if (!open) {
            // Drop leading frames; a part MUST open on a key frame.
            if (!sample.isKeyFrame) {
                skippedVideo++
                return
            }
            beginPart(sample.ptsUs)
        } else if (sample.isKeyFrame) {
            // Close on the boundary once the part is (nearly) full.
            if (sample.ptsUs - partStartUs >= partLengthUs - slackUs) {
                // Write audio strictly before this key frame into the closing part;
                // audio at or after its PTS goes to the new part.
                while (pendingAudio.firstOrNull()?.let { it.ptsUs < sample.ptsUs } == true) {
                    val a = pendingAudio.removeFirst()
                    if (a.ptsUs < partStartUs) droppedAudio++ else sink.write(a, a.ptsUs - partStartUs)
                }
                closeOpenPart(sample.ptsUs - partStartUs, last = false)
                beginPart(sample.ptsUs)
            } else {
                syncRequested = false // a requested key frame arrived — don't stack another
            }
        }

        // Request the next key frame once capture PTS + encode lag reaches the cut
        // margin. The lag is clamped to [0, MAX_LAG_US].
        val lag = encodeLagUs.coerceIn(0L, MAX_LAG_US)
        // With a 2_000_000 part length and a 33_333 frame duration, the margin is 1_933_334. A lag
        // of 100_000 therefore fires the request at PTS 1_833_334 instead of 1_933_334.
        if (!syncRequested && sample.ptsUs + lag - partStartUs >= partLengthUs - slackUs) {
            syncRequested = true
            requestSyncFrame()
        }

        // A frame earlier than the part start is written at offset 0 rather than at a negative
        // time.
        sink.write(sample, (sample.ptsUs - partStartUs).coerceAtLeast(0L))

        if (lastVideoUs != Long.MIN_VALUE) {
            // The gap is taken only between successive frames. A 30fps stream gives about 33_333,
            // while steps of 0, negative, or over 200_000 keep the previous value.
            val d = sample.ptsUs - lastVideoUs
            // Ignore non-monotonic / stalled steps.
            if (d in 1..MAX_FRAME_DURATION_US) lastFrameDurationUs = d
        }
        if (sample.ptsUs > lastVideoUs) lastVideoUs = sample.ptsUs
        if (sample.ptsUs > watermarkUs) watermarkUs = sample.ptsUs
        // Audio is released only up to the highest video PTS, so it never runs ahead of the video
        // in its part.
        flushAudio { it.ptsUs <= watermarkUs }
    }

    /** Audio sample. Buffered, and written once a part is open and video has reached
     *  its PTS; audio before the open part is dropped. */
    fun onAudio(sample: RoutedSample<T>) {
        require(sample.track == SampleTrack.AUDIO) { "not an audio sample" }
        if (paused) { droppedAudio++; return }
        pendingAudio.addLast(sample)
        // Bound memory: drop the OLDEST buffered sample.
        if (pendingAudio.size > maxPendingAudio) {
            pendingAudio.removeFirst()
            droppedAudio++
        }
        // While no part is open, audio stays buffered. It is drained once a key frame opens a
        // part, and anything earlier than that part's start is then dropped.
        if (open) flushAudio { it.ptsUs <= watermarkUs }
    }

    /** User pause — close the open part so the gap is a part break; frames are dropped
     *  until [resume]. */
    fun pause() {
        if (paused) return
        paused = true
        // Cleared so a request is not left pending across the pause; resume() issues a fresh one.
        syncRequested = false
        if (open) {
            // Flush the remaining audio of the in-progress part, then cut.
            while (pendingAudio.isNotEmpty()) {
                val a = pendingAudio.removeFirst()
                if (a.ptsUs < partStartUs) droppedAudio++ else sink.write(a, a.ptsUs - partStartUs)
            }
            // Duration runs to the end of the last video frame: last PTS plus the latest frame
            // gap, less the part start. For example, a start of 0, a last PTS of 966_666 and a gap
            // of 33_333 give 999_999. It is clamped to at least 1 so a part never closes with zero
            // or negative length.
            val candidate = lastVideoUs + lastFrameDurationUs - partStartUs
            closeOpenPart(durationUs = if (candidate < 1L) 1L else candidate, last = false)
        } else {
            // With no part open there is nowhere to write, so all buffered audio is counted as
            // dropped.
            droppedAudio += pendingAudio.size
            pendingAudio.clear()
        }
    }

    /** Resume from pause — the next part opens on the next key frame, and a sync frame is
     *  requested immediately so the gap stays short. */
    fun resume() {
        if (!paused) return
        paused = false
        syncRequested = false
        requestSyncFrame()
    }

    /** Stop recording — flush pending audio into the final part, then close it as the last one. */
    fun finish() {
        if (!open) {
            droppedAudio += pendingAudio.size
            pendingAudio.clear()
            return
        }
        // Final flush: all remaining audio at or after the part start goes into it.
        while (pendingAudio.isNotEmpty()) {
            val a = pendingAudio.removeFirst()
            if (a.ptsUs < partStartUs) droppedAudio++ else sink.write(a, a.ptsUs - partStartUs)
        }
        // Same end-of-last-frame duration as pause(), with the same floor of 1, but the part is
        // marked last.
        val candidate = lastVideoUs + lastFrameDurationUs - partStartUs
        closeOpenPart(durationUs = if (candidate < 1L) 1L else candidate, last = true)
    }

    @Throws(IOException::class)
    private fun beginPart(firstPtsUs: Long) {
        // The sink is called before any state changes, so if openPart throws, the part index and
        // open flag stay as they were.
        sink.openPart(partIndex + 1, firstPtsUs)
        partIndex += 1
        partStartUs = firstPtsUs
        syncRequested = false
        open = true
    }

    private fun closeOpenPart(durationUs: Long, last: Boolean) {
        // The part is marked closed before the sink is called, so a throwing closePart still
        // leaves no part open.
        open = false
        partsClosed += 1
        sink.closePart(durationUs, last)
    }

    private inline fun flushAudio(keep: (RoutedSample<T>) -> Boolean) {
        while (true) {
            val head = pendingAudio.firstOrNull() ?: return
            if (!keep(head)) return
            pendingAudio.removeFirst()
            // The flush stops at the first head that fails the check, so later entries wait behind
            // it whatever their PTS.
            if (head.ptsUs < partStartUs) {
                droppedAudio++ // strictly earlier than the part now open — never write out of range
            } else {
                sink.write(head, head.ptsUs - partStartUs)
            }
        }
    }

    companion object {
        const val DEFAULT_MAX_PENDING_AUDIO = 4096
        private const val MAX_FRAME_DURATION_US = 200_000L // 5fps ceiling; larger = stall, not cadence
        private const val MAX_LAG_US = 500_000L            // encode-lag clamp
    }
}

package com.calsavel.vaultexplorer.audiocapture

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.calsavel.vaultexplorer.VeLog
import com.calsavel.vaultexplorer.audiocapture.VaultAudioRecorderKt.AUDIO_TEMP_PREFIX
import com.calsavel.vaultexplorer.audiocapture.VaultAudioRecorderKt.AUDIO_TEMP_SUFFIX
import com.calsavel.vaultexplorer.camera.VaultVideoRecorder
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Mic-only audio recorder, the audio-note twin of
 * [com.calsavel.vaultexplorer.camera.VaultVideoRecorder]. Records to a temp `.m4a` (AAC in an MP4
 * container), reports amplitude for a level meter, and hands back the finished file to the caller.
 *
 * Interruption-safety: on the stop path ([stopAllowingEmptyLastPart], which [stop] delegates to)
 * `stop()` runs in a try whose `finally` releases the recorder, so a failed stop never leaks the
 * native encoder. `prepare()`/`start()` failure releases the recorder in its `catch`.
 */
class VaultAudioRecorder(private val context: Context) {

    enum class State { IDLE, RECORDING, PAUSED }

    /**
     * One closed part of a split audio recording. [recordedMs] is recorded (pause-aware) time,
     * not wall-clock elapsed time.
     */
    private class FinishedPart(val file: File, val recordedMs: Long)

    /**
     * Everything cancel()/stopAllowingEmptyLastPart() detach from the shared slots inside the
     * lock, so the recorder and its files can be finalized outside of it.
     */
    private class Detached(
        val recorder: MediaRecorder,
        val file: File,
        val recordedMs: Long,
        val pendingNext: File?
    )

    private val lock = Any()

    // Read from MediaRecorder's callback thread and from callers on other threads.
    @Volatile
    var state: State = State.IDLE
        private set

    /**
     * recorder, tempFile and pendingNextFile are read and swapped only while holding lock.
     */
    private var recorder: MediaRecorder? = null
    private var tempFile: File? = null

    // Cache file MediaRecorder.setNextOutputFile() has been called with. Promoted to
    // [tempFile] from the onInfo callback once the recorder switches to it.
    private var pendingNextFile: File? = null

    /**
     * Written on MediaRecorder's callback thread and read by stop.
     */
    @Volatile
    private var errorWhat: Int? = null

    // Pause bookkeeping (recorded time): wall-clock doesn't pause with MediaRecorder, so
    // per-part recordedMs excludes pause time.
    private var segmentStartMs = 0L
    private var accumulatedMs = 0L
    private var partStartRecordedMs = 0L

    /**
     * Volatile so hasClosedParts can read it without taking the lock.
     */
    @Volatile
    private var closedPartCount = 0
    private val finishedParts = ConcurrentLinkedQueue<FinishedPart>()

    /** Counts cancel calls, so a start preparing its recorder outside the lock sees one. */
    private var cancels = 0

    /** 0–32767 while recording. 0 while capture is inactive or paused. */
    fun amplitude(): Int = synchronized(lock) {
        val r = recorder ?: return 0
        // Paused or stopping reads as silence without querying the recorder.
        if (state != State.RECORDING) return 0
        try {
            r.maxAmplitude
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Starts recording into [context]'s cache. Throws if already recording (or another start
     * wins while this one prepares), if [cancel] runs while it prepares, or if the mic
     * source can't be opened (e.g. RECORD_AUDIO not granted). The caller is responsible for
     * the RECORD_AUDIO runtime permission before calling — see [hasMicPermission].
     *
     * [segmentIntervalSeconds] > 0 enables splitting into parts via a file-size limit and the
     * next-output-file callbacks, see [onRecorderInfo]. 0 records a single file.
     */
    @Throws(IOException::class)
    fun start(
        params: AudioRecordingParams = AudioRecordingParams.DEFAULT,
        segmentIntervalSeconds: Int = 0
    ) {
        // Only the state check is locked. Creating and preparing the recorder happen outside the
        // lock, and the slots are published together afterwards, unless another start published
        // first or a cancel came in meanwhile.
        val cancelsAtStart = synchronized(lock) {
            check(state == State.IDLE) { "already recording" }
            cancels
        }
        discardFinishedParts() // drop parts left over from an earlier session
        // The vx_aud_ prefix and .m4a suffix match the filter in sweepOrphanedTempFiles.
        val file = File.createTempFile(AUDIO_TEMP_PREFIX, AUDIO_TEMP_SUFFIX, context.cacheDir)
        val r = createMediaRecorder()
        try {
            // Cleared before the error listener is registered, so an error from a previous session
            // cannot fail this one.
            errorWhat = null
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(params.bitrate)
            r.setAudioSamplingRate(params.sampleRate)
            r.setAudioChannels(1) // mono — plenty for voice, smallest file
            r.setOutputFile(file.absolutePath)
            if (segmentIntervalSeconds > 0) {
                // Part length as a file-size limit (bytes ~= bitrate/8 * seconds), never
                // below MIN_SEGMENT_BYTES.
                r.setMaxFileSize((params.bitrate / 8L * segmentIntervalSeconds).coerceAtLeast(MIN_SEGMENT_BYTES))
                r.setOnInfoListener { mr, what, _ -> onRecorderInfo(mr, what) }
            }
            r.setOnErrorListener { _, what, extra ->
                errorWhat = what
                if (VeLog.enabled) Log.e(TAG, "MediaRecorder error what=$what extra=$extra")
            }
            r.prepare()
            r.start()
        } catch (e: Exception) {
            // Nothing is recording yet, so releasing here is enough.
            releaseQuietly(r)
            // The temp file was already created, so it is deleted before rethrowing.
            VaultVideoRecorder.secureDeleteFile(file)
            throw e
        }
        val refused = synchronized(lock) {
            if (recorder != null) return@synchronized "already recording"
            if (cancels != cancelsAtStart) return@synchronized "cancelled"
            recorder = r
            tempFile = file
            pendingNextFile = null
            partStartRecordedMs = 0L
            closedPartCount = 0
            accumulatedMs = 0L
            segmentStartMs = SystemClock.elapsedRealtime()
            state = State.RECORDING
            null
        }
        if (refused != null) {
            releaseQuietly(r)
            VaultVideoRecorder.secureDeleteFile(file)
            error(refused)
        }
        if (VeLog.enabled) Log.d(TAG, "started ${params.bitrate}bps@${params.sampleRate}Hz → $file")
    }

    /** Pauses; keeps the segment file. */
    fun pause() = synchronized(lock) {
        val r = recorder ?: error("not recording")
        if (state == State.RECORDING) {
            r.pause()
            // Example: segment started at 10000 and paused at 25000 adds 15000 ms to
            // accumulatedMs.
            accumulatedMs += SystemClock.elapsedRealtime() - segmentStartMs
            state = State.PAUSED
        }
    }

    /** Resumes a paused recording. */
    fun resume() = synchronized(lock) {
        val r = recorder ?: error("not recording")
        if (state == State.PAUSED) {
            r.resume()
            // The new segment starts now, so the paused interval never reaches accumulatedMs.
            segmentStartMs = SystemClock.elapsedRealtime()
            state = State.RECORDING
        }
    }

    /**
     * Stops and returns the finished audio file plus its recorded duration. Caller should
     * treat it as a temp file and delete it after import.
     *
     * Throws if nothing was captured (or the last part came out empty) — see
     * [stopAllowingEmptyLastPart] for the split-recording variant.
     */
    fun stop(): AudioRecordingResult = stopAllowingEmptyLastPart()
        ?: error("no audio was captured")

    /**
     * Split-recording variant. Behaves like [stop] except that an unusable last part is not an
     * error when earlier parts were closed: it is deleted and null is returned, and the closed
     * parts stay queued for [takeSegments]. The recorder is released in a `finally` either way.
     */
    fun stopAllowingEmptyLastPart(): AudioRecordingResult? {
        val detached = synchronized(lock) {
            val r = recorder ?: error("not recording")
            val f = tempFile ?: error("no temp file")
            // Time spent in the current pause is not counted. Only an active segment adds its
            // running time.
            val liveMs = accumulatedMs +
                (if (state == State.RECORDING) SystemClock.elapsedRealtime() - segmentStartMs else 0L)
            // Claimed inside the same critical section that claims the recorder/file.
            val pending = pendingNextFile
            recorder = null
            tempFile = null
            pendingNextFile = null
            state = State.IDLE
            Detached(r, f, liveMs, pending)
        }
        val stopOk = try {
            // stop() and release run outside the lock. onRecorderInfo takes the same lock on the
            // callback thread.
            detached.recorder.stop()
            true
        } catch (e: RuntimeException) {
            // stop() throws when the recorder never received valid data — the file is unusable.
            if (VeLog.enabled) Log.w(TAG, "MediaRecorder.stop failed", e)
            false
        } finally {
            releaseQuietly(detached.recorder)
        }
        var file = detached.file
        // Example: seam at 60000 recorded ms and stop at 75000 gives a 15000 ms last part. Clamped
        // at 0 so the duration never goes negative.
        val partMs = (detached.recordedMs - partStartRecordedMs).coerceAtLeast(0L)
        // After a split, only the time since the last seam belongs to the open part.
        var recordedMs = if (closedPartCount > 0) partMs else detached.recordedMs
        val pending = detached.pendingNext
        if (pending != null) {
            // A pending file with data means the recorder already switched to it before
            // NEXT_OUTPUT_FILE_STARTED was handled. The detached file is closed off as a part and
            // the pending file becomes the result.
            if (stopOk && pending.exists() && pending.length() > 0) {
                // A new part really started: keep it, close off this one.
                finishedParts.add(FinishedPart(detached.file, partMs))
                closedPartCount++
                file = pending
                recordedMs = partMs
            } else {
                VaultVideoRecorder.secureDeleteFile(pending) // empty leftover shell
            }
        }
        val err = errorWhat
        // Any onError report makes the last part unusable, even when stop() itself succeeded.
        if (!stopOk || err != null || !file.exists() || file.length() == 0L) {
            VaultVideoRecorder.secureDeleteFile(file)
            // Closed parts stay queued for takeSegments, so a bad last part is dropped without
            // failing the whole recording.
            if (closedPartCount > 0) {
                if (VeLog.enabled) Log.w(TAG, "stop: last part unusable, keeping $closedPartCount earlier part(s)")
                return null
            }
            error(err?.let { "recorder error $it" } ?: "no audio was captured")
        }
        if (VeLog.enabled) Log.d(TAG, "stopped ${file.length()} bytes, ~${recordedMs}ms → $file")
        val probed = probeDurationMs(file)
        // The probed container duration wins. Recorded time is only the fallback.
        return AudioRecordingResult(file = file, durationMs = probed ?: recordedMs)
    }

    /** Stops and deletes the partial file. Safe to call when idle. */
    fun cancel() {
        val detached = synchronized(lock) {
            val r = recorder
            val f = tempFile
            val pending = pendingNextFile
            recorder = null
            tempFile = null
            pendingNextFile = null
            state = State.IDLE
            cancels++
            if (r == null || f == null) null else Detached(r, f, 0L, pending)
        }
        // Runs outside the lock. The queue is concurrent and each part is deleted as it is polled.
        discardFinishedParts() // cancel() discards closed parts too
        if (detached != null) {
            try {
                // Stop errors are ignored because the file is deleted regardless.
                detached.recorder.stop()
            } catch (_: Exception) {
            }
            releaseQuietly(detached.recorder)
            VaultVideoRecorder.secureDeleteFile(detached.file)
            // A prepared next file is deleted even if the recorder never switched to it.
            detached.pendingNext?.let { VaultVideoRecorder.secureDeleteFile(it) }
        }
    }

    /** Whether any part of the current split recording has been closed. */
    val hasClosedParts: Boolean
        get() = closedPartCount > 0

    /** Drains the closed-part queue (oldest first). */
    fun takeSegments(): List<AudioRecordingResult> {
        val out = mutableListOf<AudioRecordingResult>()
        while (true) {
            // poll() removes each part exactly once, even while onRecorderInfo is adding more.
            val part = finishedParts.poll() ?: break
            if (part.file.exists() && part.file.length() > 0L) {
                val probed = probeDurationMs(part.file)
                out.add(AudioRecordingResult(part.file, probed ?: part.recordedMs))
            } else {
                // Empty part: nothing to keep, wipe the shell.
                VaultVideoRecorder.secureDeleteFile(part.file)
            }
        }
        return out
    }

    // --- internals ---

    private fun createMediaRecorder(): MediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()

    /**
     * Split-recording callbacks. When the part size is approaching the limit, the next part's
     * output file is prepared via setNextOutputFile; once the recorder reports that it started
     * writing to it, the previous file is queued as a finished part.
     */
    private fun onRecorderInfo(mr: MediaRecorder, what: Int) {
        when (what) {
            // The recorder has stopped writing. State stays as it is until stop or cancel detaches
            // it.
            MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED ->
                if (VeLog.enabled) Log.w(TAG, "part size reached without a next file; recorder stopped")
            MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING ->
                // Prepare the next part once; a repeated notice finds pendingNextFile set and is a
                // no-op. On failure the current part keeps recording.
                synchronized(lock) {
                    // The identity check ignores callbacks from a recorder already detached by
                    // stop or cancel, so they cannot touch a later session's slots.
                    if (this.recorder === mr && pendingNextFile == null) {
                        val next = try {
                            File.createTempFile(AUDIO_TEMP_PREFIX, AUDIO_TEMP_SUFFIX, context.cacheDir)
                        } catch (e: Exception) {
                            if (VeLog.enabled) Log.e(TAG, "could not create the next part file", e)
                            null
                        }
                        if (next != null) {
                            try {
                                mr.setNextOutputFile(next)
                                pendingNextFile = next
                            } catch (e: Exception) {
                                if (VeLog.enabled) Log.e(TAG, "setNextOutputFile failed", e)
                                VaultVideoRecorder.secureDeleteFile(next)
                            }
                        }
                    }
                }
            MediaRecorder.MEDIA_RECORDER_INFO_NEXT_OUTPUT_FILE_STARTED -> synchronized(lock) {
                val current = tempFile
                val next = pendingNextFile
                // Stale recorder, or no prepared next file: nothing to promote.
                if (recorder !== mr || current == null || next == null) {
                    return@synchronized
                }
                // Recorded time at the seam, pauses excluded. Example: 90000 ms recorded with the
                // last seam at 60000 gives a 30000 ms closed part, and the new part starts
                // counting from 90000.
                val nowMs = accumulatedMs +
                    (if (state == State.RECORDING) SystemClock.elapsedRealtime() - segmentStartMs else 0L)
                val partMs = (nowMs - partStartRecordedMs).coerceAtLeast(0L)
                partStartRecordedMs = nowMs
                tempFile = next
                pendingNextFile = null
                finishedParts.add(FinishedPart(current, partMs))
                closedPartCount++
                if (VeLog.enabled) Log.d(TAG, "close part $closedPartCount, next → $next")
            }
        }
    }

    /** MediaMetadataRetriever's duration, preferred over our own elapsed accounting (best-effort only). */
    private fun probeDurationMs(file: File): Long? {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(file.absolutePath)
            // A missing, unparsable or zero duration becomes null, so the caller falls back to its
            // own accounting.
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.takeIf { it > 0 }
        } catch (e: Exception) {
            if (VeLog.enabled) Log.w(TAG, "duration probe failed", e)
            null
        } finally {
            try {
                mmr.release()
            } catch (_: Exception) {
            }
        }
    }

    private fun releaseQuietly(r: MediaRecorder) {
        try {
            // Each call is guarded on its own, so release is still attempted when reset throws.
            r.reset()
        } catch (_: Exception) {
        }
        try {
            r.release()
        } catch (_: Exception) {
        }
    }

    /** Empties the split-recording queue, deleting each queued part. */
    private fun discardFinishedParts() {
        while (true) {
            val part = finishedParts.poll() ?: break
            VaultVideoRecorder.secureDeleteFile(part.file)
        }
    }

    companion object {
        private const val TAG = "VaultAudioRecorder"

        /** Lower bound for the per-part file-size limit in split recordings. */
        private const val MIN_SEGMENT_BYTES = 131_072L

        /** Deletes leftover `vx_aud_*.m4a` temp files in [cacheDir]; returns how many were wiped. */
        fun sweepOrphanedTempFiles(cacheDir: File?): Int {
            if (cacheDir == null) return 0
            // listFiles returns null when the directory can't be read. That counts as nothing
            // removed.
            val stale = cacheDir.listFiles(FileFilter {
                it.isFile && it.name.startsWith(AUDIO_TEMP_PREFIX) && it.name.endsWith(AUDIO_TEMP_SUFFIX)
            }) ?: return 0
            var removed = 0
            stale.forEach {
                // Only files whose deletion reports success are counted.
                if (VaultVideoRecorder.secureDeleteFile(it)) removed++
            }
            if (removed > 0 && VeLog.enabled) {
                Log.i(TAG, "sweepOrphanedTempFiles: wiped $removed orphaned audio temp file(s)")
            }
            return removed
        }

        fun hasMicPermission(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
    }
}

/*
 * Serves the audio editor's method-channel calls: probing a file's format, extracting waveform
 * peaks, exporting cut segments, and cancelling. The probe, waveform and export handlers check
 * their arguments on the calling thread. They then move the work to a background executor and post
 * one reply back through runOnUiThread. They read the source through a factory from
 * extractorFactory, which tries the platform extractor and switches to Media3 for good after its
 * first failure. Waveform and export poll a cancellation flag keyed by opId, which handleCancel
 * sets and each operation clears in its finally block. Export cuts each output into a cache temp
 * file, saves it to local storage or the vault, and deletes the outputs it already wrote if
 * anything throws.
 */
package com.calsavel.vaultexplorer.handlers

import android.content.Context
import android.media.MediaDataSource
import android.media.MediaExtractor
import android.net.Uri
import android.os.PowerManager
import android.util.Log

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.exoplayer.MediaExtractorCompat

import com.calsavel.vaultexplorer.MainActivity
import com.calsavel.vaultexplorer.SecureFileWipe
import com.calsavel.vaultexplorer.VeLog
import com.calsavel.vaultexplorer.audioedit.AudioSource
import com.calsavel.vaultexplorer.audioedit.AudioWaveformExtractor
import com.calsavel.vaultexplorer.audioedit.LosslessAudioCutter
import com.calsavel.vaultexplorer.audioedit.Media3AudioSource
import com.calsavel.vaultexplorer.audioedit.PlatformAudioSource
import com.calsavel.vaultexplorer.audioedit.ReadAheadMediaDataSource
import com.calsavel.vaultexplorer.bridge.AudioEditProgressBridge
import com.calsavel.vaultexplorer.cancellation.AudioEditCancellation
import com.calsavel.vaultexplorer.container.ContainerFileSystem
import com.calsavel.vaultexplorer.container.ContainerMediaDataSource
import com.calsavel.vaultexplorer.engine.AiffAwareExtractorsFactory
import com.calsavel.vaultexplorer.engine.VaultMedia3DataSourceFactory

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Method-channel handlers for the audio editor: probe, waveform, export
 * and cancel. Sources are opened with the platform [MediaExtractor] first
 * and fall back to Media3 when the platform one can't read them.
 */
class AudioEditHandlers(
    private val activity: MainActivity,
    private val ioExecutor: ExecutorService,
) {
    /**
     * Each cut goes first to a temp file with this prefix and suffix in the app cache dir. The
     * temp is wiped once saved, or in the export's finally block.
     */
    private companion object {
        const val TAG = "AudioEditHandlers"
        const val TEMP_PREFIX = "vx_vid_aud_cut_"
        const val TEMP_SUFFIX = ".mp4"
        // Buffer size for copying a finished export to local storage.
        const val COPY_BUFFER = 256 * 1024
    }

    /** Single daemon thread, just below normal priority, for waveform extraction. */
    private val waveformExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "AudioWaveform").apply {
                // The daemon flag keeps this thread from holding the process open. The single
                // thread runs waveform requests one at a time, in the order they were submitted.
                isDaemon = true
                priority = Thread.NORM_PRIORITY - 1
            }
        }

    /** Copies [source] to [destination], creating parent folders; false on failure. */
    private fun copyToLocal(source: File, destination: File): Boolean {
        // Any exception from mkdirs, opening the streams or copying is logged and turns into
        // false. A partly written destination is left in place; handleExport records the target
        // before copying, so its rollBack deletes it.
        return try {
            destination.parentFile?.mkdirs()
            FileInputStream(source).use { input ->
                FileOutputStream(destination).use { output ->
                    input.copyTo(output, COPY_BUFFER)
                }
            }
            true
        } catch (e: Exception) {
            if (VeLog.enabled) Log.w(TAG, "copyToLocal failed", e)
            false
        }
    }

    /**
     * Only the last path segment is searched, so a dot in a folder name is ignored. For example,
     * "a/b.c.flac" gives "flac", "music/v1.0/song" gives "", and "a/.hidden" gives "hidden".
     */
    private fun extensionOf(path: String): String {
        val name = path.substringAfterLast('/')
        val dot = name.lastIndexOf('.')
        return if (dot >= 0) name.substring(dot + 1) else ""
    }

    /**
     * Returns a factory that opens a fresh [AudioSource] on each call: the
     * platform extractor first, Media3 once the platform one has failed.
     *
     * [readAhead] wraps vault reads of the platform extractor in a
     * [ReadAheadMediaDataSource].
     */
    private fun extractorFactory(
        volId: Int,
        filePath: String,
        isLocalStorage: Boolean,
        readAhead: Boolean = false,
    ): () -> AudioSource {
        // The lambda captures this flag, so it is shared by every call to one factory but not
        // across requests. Each handler builds its own factory, so a new request tries the
        // platform extractor again.
        var platformFailed = false
        return {
            if (!platformFailed) {
                val source = openPlatform(volId, filePath, isLocalStorage, readAhead)
                if (source != null) source else {
                    platformFailed = true
                    // Platform proved useless for this source; every later
                    // call goes straight here.
                    openMedia3(volId, filePath, isLocalStorage)
                }
            } else openMedia3(volId, filePath, isLocalStorage)
        }
    }

    /**
     * Constant-bitrate seeking lets Media3 seek by estimate in streams that have no seek table.
     */
    private fun openMedia3(volId: Int, filePath: String, isLocalStorage: Boolean): AudioSource {
        val extractors = DefaultExtractorsFactory()
            .setConstantBitrateSeekingEnabled(true)
        val dataSourceFactory: DataSource.Factory = if (isLocalStorage) {
            DefaultDataSource.Factory(activity)
        } else {
            VaultMedia3DataSourceFactory(volId, filePath)
        }
        val uri = if (!isLocalStorage) {
            Uri.parse("vault://$volId/$filePath")
        } else if (filePath.startsWith("content://")) {
            activity.safStorageManager.resolveDocumentUriFromTreePath(filePath)
                ?: Uri.parse(filePath)
        } else {
            Uri.fromFile(File(filePath))
        }
        val extractor = MediaExtractorCompat(AiffAwareExtractorsFactory(extractors), dataSourceFactory)
        // If setDataSource fails, the extractor is released before an IOException is thrown. The
        // IOException's message carries the cause's message, or its class name when there is none.
        try {
            extractor.setDataSource(uri, 0)
        } catch (e: Exception) {
            try { extractor.release() } catch (_: Throwable) {}
            throw IOException("Couldn't open this audio file: ${e.message ?: e.javaClass.simpleName}", e)
        }
        val source = Media3AudioSource(extractor)
        // Media3 is the last resort, so a file with no audio track throws an IllegalStateException
        // here. openPlatform returns null in the same case so the caller can try Media3.
        if (LosslessAudioCutter.firstAudioTrack(source) < 0) {
            source.release()
            error("No audio track found in this file")
        }
        return source
    }

    /**
     * Opens the file with the platform [MediaExtractor]. Returns `null`
     * (so the caller falls back to Media3) when it can't be opened or has
     * no audio track.
     */
    private fun openPlatform(
        volId: Int,
        filePath: String,
        isLocalStorage: Boolean,
        readAhead: Boolean,
    ): AudioSource? {
        val extractor = MediaExtractor()
        try {
            // Local files go to setDataSource(String). Vault files are read through
            // ContainerMediaDataSource, wrapped for read-ahead only when the caller asks for it.
            if (isLocalStorage) {
                extractor.setDataSource(filePath)
            } else {
                val dataSource: MediaDataSource = ContainerMediaDataSource(activity, filePath, filePath, volId)
                extractor.setDataSource(
                    if (readAhead) ReadAheadMediaDataSource(dataSource) else dataSource,
                )
            }
            val source = PlatformAudioSource(extractor)
            if (LosslessAudioCutter.firstAudioTrack(source) < 0) {
                source.release()
                return null
            }
            return source
        } catch (e: Exception) {
            // Any failure, including one while looking for the audio track, releases the extractor
            // and returns null. The factory then uses Media3 from this call onward.
            try { extractor.release() } catch (_: Throwable) {}
            if (VeLog.enabled) {
                Log.i(TAG, "platform extractor can't open this file (${e.message}); using Media3's")
            }
            return null
        }
    }

    /** Deletes the outputs a failed export has already written. */
    private fun rollBack(volId: Int, isLocalStorage: Boolean, written: List<String>) {
        // Each delete has its own try, so one failed delete doesn't stop the rest from being
        // removed.
        for (path in written) {
            try {
                if (isLocalStorage) File(path).delete()
                else ContainerFileSystem.deleteFile(volId, path)
            } catch (_: Throwable) {}
        }
    }

    /** Reads the audio format and duration of a file off the main thread. */
    fun handleProbe(args: MethodCall, result: MethodChannel.Result) {
        // The value is read as Number and converted with toInt, since the channel may deliver an
        // Int or a Long. A missing isLocalStorage means the file is in a vault.
        val volId = args.argument<Number>("volId")?.toInt()
        val filePath = args.argument<String>("filePath")
        val isLocalStorage = args.argument<Boolean>("isLocalStorage") ?: false
        if (volId == null || filePath.isNullOrEmpty()) {
            result.error("INVALID_ARGS", "volId and filePath are required", null)
            return
        }

        // The body runs on ioExecutor and replies exactly once, through success or error, always
        // on the UI thread.
        fun runProbe() {
            try {
                val info = LosslessAudioCutter.probe(
                    extractorFactory(volId, filePath, isLocalStorage), extensionOf(filePath),
                )
                val map = hashMapOf(
                    "durationUs" to info.durationUs,
                    "mime" to info.mime,
                    "bitrate" to info.bitrate,
                    "sampleRate" to info.sampleRate,
                    "channels" to info.channels,
                    "outputExtension" to info.outputExtension,
                    "cutSupported" to info.cutSupported,
                    "reencode" to info.reencode,
                    "unsupportedReason" to info.unsupportedReason,
                    "canCompress" to info.canCompress,
                )
                activity.runOnUiThread { result.success(map) }
            } catch (e: Exception) {
                if (VeLog.enabled) Log.w(TAG, "audioEditProbe failed", e)
                activity.runOnUiThread {
                    result.error("PROBE_FAILED", e.message ?: "Could not read this audio file", null)
                }
            }
        }
        ioExecutor.execute { runProbe() }
    }

    /**
     * Extracts the waveform peaks on [waveformExecutor], reporting progress
     * and chunks of peaks under [opId] as they come in.
     */
    fun handleWaveform(args: MethodCall, result: MethodChannel.Result) {
        val volId = args.argument<Number>("volId")?.toInt()
        val filePath = args.argument<String>("filePath")
        val isLocalStorage = args.argument<Boolean>("isLocalStorage") ?: false
        // A missing opId falls back to 0, so such calls share cancellation and progress key 0.
        val opId = args.argument<Number>("opId")?.toInt() ?: 0
        if (volId == null || filePath.isNullOrEmpty()) {
            result.error("INVALID_ARGS", "volId and filePath are required", null)
            return
        }

        fun runWaveform() {
            try {
                // Read-ahead is turned on only here. Each chunk is sent with its start index, the
                // full peaks array length and a copy of peaks[start, end), so the Dart side can
                // place partial results before extraction finishes.
                val extracted = AudioWaveformExtractor.extract(
                    extractorFactory(volId, filePath, isLocalStorage, true), { AudioEditCancellation.isCancelled(opId) },
                    { fraction -> AudioEditProgressBridge.reportProgress(opId, 0, 1, "waveform", fraction) },
                    { peaks, peaksPerSecond, start, end ->
                        AudioEditProgressBridge.reportWaveformChunk(
                            opId, start, peaks.size, peaksPerSecond, peaks.copyOfRange(start, end),
                        )
                    },
                )
                val map = hashMapOf(
                    "peaks" to extracted.peaks,
                    "peaksPerSecond" to extracted.peaksPerSecond,
                    "complete" to extracted.complete,
                )
                activity.runOnUiThread { result.success(map) }
            } catch (_: AudioWaveformExtractor.CancelledException) {
                activity.runOnUiThread { result.error("CANCELLED", "Waveform cancelled", null) }
            } catch (e: Exception) {
                if (VeLog.enabled) Log.w(TAG, "audioEditWaveform failed", e)
                activity.runOnUiThread {
                    result.error("WAVEFORM_FAILED", e.message ?: "Could not read the waveform", null)
                }
            } finally {
                // The flag is cleared on every exit path, so a cancel aimed at this opId can't
                // affect a later operation that reuses the same id.
                AudioEditCancellation.clear(opId)
            }
        }
        waveformExecutor.execute { runWaveform() }
    }

    /**
     * Cuts the segments into one output (merge) or one output per segment,
     * off the main thread. Outputs already written are removed on failure.
     */
    fun handleExport(args: MethodCall, result: MethodChannel.Result) {
        val volId = args.argument<Number>("volId")?.toInt()
        val filePath = args.argument<String>("filePath")
        val isLocalStorage = args.argument<Boolean>("isLocalStorage") ?: false
        val merge = args.argument<Boolean>("merge") ?: false
        val opId = args.argument<Number>("opId")?.toInt() ?: 0
        // Optional per-channel bitrate to compress the export with.
        val compressBitratePerChannel =
            args.argument<Number>("compressBitratePerChannel")?.toInt()
        // Each segment is read as a [startUs, endUs] pair of numbers. Extra elements after the
        // second are ignored.
        val segments = args.argument<List<List<Any?>>>("segments")
        val outputPaths = args.argument<List<String>>("outputPaths")
        if (volId == null || filePath.isNullOrEmpty() || segments.isNullOrEmpty()
            || outputPaths.isNullOrEmpty()
        ) {
            result.error("INVALID_ARGS", "volId, filePath, segments and outputPaths are required", null)
            return
        }
        val ranges = segments.map {
            LosslessAudioCutter.Range(
                (it[0] as Number).toLong(),
                (it[1] as Number).toLong(),
            )
        }.also { list ->
            for (r in list) {
                // The return inside the inline also block returns from handleExport itself. A
                // zero-length segment such as [5000, 5000] is rejected, and nothing is queued.
                if (r.endUs <= r.startUs) {
                    result.error("INVALID_ARGS", "Every segment needs an end after its start", null)
                    return
                }
            }
        }
        // With merge, every range goes into one output; otherwise each range gets its own. For
        // example, three segments need three output paths without merge and one path with merge.
        val inputs = if (merge) listOf(ranges) else ranges.map { listOf(it) }
        if (outputPaths.size != inputs.size) {
            result.error(
                "INVALID_ARGS",
                "Expected ${inputs.size} output path(s), got ${outputPaths.size}",
                null,
            )
            return
        }

        ioExecutor.execute {
            val temps = ArrayList<File>()
            val written = ArrayList<String>()
            // Keep the CPU awake during the export; the timeout is only a
            // safety ceiling.
            val powerManager = activity.getSystemService(Context.POWER_SERVICE) as? PowerManager
            val wakeLock = powerManager?.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "VaultExplorer:AudioExport",
            )
            // Compression re-encodes the audio, so it gets a 60-minute ceiling instead of 15
            // minutes.
            wakeLock?.acquire(if (compressBitratePerChannel != null) 60 * 60_000L else 15 * 60_000L)
            try {
                // Check free space before cutting: the temp file goes to the
                // app cache, the outputs to the target storage or vault.
                run {
                    val sourceLength =
                        if (isLocalStorage) File(filePath).length()
                        else ContainerFileSystem.getFileSize(volId, filePath)
                    // 1.2x the source size plus 5 MiB slack, at least 10 MiB.
                    val needed =
                        ((sourceLength.coerceAtLeast(1) * 1.2).toLong() + 5 * 1024 * 1024)
                            .coerceAtLeast(10 * 1024 * 1024)
                    val cacheAvail = activity.cacheDir.usableSpace
                    // The range starts at 1, so a reported usable space of 0 skips the check
                    // instead of failing it.
                    if (cacheAvail in 1 until needed) {
                        throw IOException(
                            "Not enough free space in app cache (need ${needed / (1024 * 1024)} MB, " +
                                "only ${cacheAvail / (1024 * 1024)} MB available)",
                        )
                    }
                    val outAvail: Long? = if (isLocalStorage) {
                        File(outputPaths[0]).parentFile?.usableSpace
                            ?: File(outputPaths[0]).usableSpace
                    } else {
                        // Index 1 of the space info is used as the vault's available bytes. A null
                        // or too-short array leaves outAvail null and skips the check.
                        ContainerFileSystem.getSpaceInfo(volId)?.takeIf { it.size > 1 }?.get(1)
                    }
                    if (outAvail != null && outAvail in 1 until needed) {
                        throw IOException(
                            "Not enough free space " + (if (isLocalStorage) "on storage" else "in vault") +
                                " (need ${needed / (1024 * 1024)} MB, " +
                                "only ${outAvail / (1024 * 1024)} MB available)",
                        )
                    }
                }

                val sourceFactory = extractorFactory(volId, filePath, isLocalStorage)
                val extension = extensionOf(filePath)
                // A single factory serves all outputs, so a platform failure found while cutting
                // the first output sends every later output straight to Media3.
                for ((index, segmentList) in inputs.withIndex()) {
                    // Checking before each output stops the export before another temp file is
                    // created once a cancel arrives between outputs.
                    if (AudioEditCancellation.isCancelled(opId)) {
                        throw LosslessAudioCutter.CutCancelledException()
                    }
                    val temp = File.createTempFile(TEMP_PREFIX, TEMP_SUFFIX, activity.cacheDir)
                    temps.add(temp)
                    LosslessAudioCutter.cut(
                        sourceFactory, extension, segmentList, temp,
                        { AudioEditCancellation.isCancelled(opId) },
                        { segmentProgress ->
                            AudioEditProgressBridge.reportProgress(opId, index, inputs.size, "cutting", segmentProgress)
                        },
                        compressBitratePerChannel,
                    )
                    // Never save the output once the export was cancelled.
                    if (AudioEditCancellation.isCancelled(opId)) {
                        throw LosslessAudioCutter.CutCancelledException()
                    }
                    AudioEditProgressBridge.reportProgress(opId, index, inputs.size, "saving", 0.0f)
                    val target = outputPaths[index]
                    // The target is recorded before the save starts, so a half-written output is
                    // deleted if the save fails.
                    written.add(target)
                    val success = if (isLocalStorage) {
                        copyToLocal(temp, File(target))
                    } else {
                        // Because of the &&, finishWrite runs only after writeBackFile has
                        // succeeded.
                        ContainerFileSystem.writeBackFile(volId, target, temp.absolutePath) &&
                            ContainerFileSystem.finishWrite(volId, target)
                    }
                    if (!success) throw IOException("Could not save the cut audio (is there enough free space?)")
                    // Wiping the temp right after it is saved keeps at most one cut in the cache
                    // at a time. The finally block wipes any temp still left.
                    SecureFileWipe.secureDeleteFile(temp)
                    AudioEditProgressBridge.reportProgress(opId, index, inputs.size, "saving", 1.0f)
                }
                val map = hashMapOf(
                    "outputPaths" to outputPaths,
                )
                activity.runOnUiThread { result.success(map) }
            } catch (e: Exception) {
                // All or nothing: remove the outputs already written.
                rollBack(volId, isLocalStorage, written)
                // A cancellation is neither logged as a failure nor reported as EXPORT_FAILED.
                val cancelled = e is LosslessAudioCutter.CutCancelledException
                if (!cancelled && VeLog.enabled) Log.w(TAG, "audioEditExport failed", e)
                activity.runOnUiThread {
                    if (cancelled) {
                        result.error("CANCELLED", "Export cancelled", null)
                    } else {
                        result.error("EXPORT_FAILED", e.message ?: "Export failed", null)
                    }
                }
            } finally {
                for (temp in temps) {
                    SecureFileWipe.secureDeleteFile(temp)
                }
                AudioEditCancellation.clear(opId)
                // The isHeld check avoids releasing a lock whose timeout has already run out. The
                // catch absorbs any error that release throws anyway.
                if (wakeLock != null && wakeLock.isHeld) {
                    try {
                        wakeLock.release()
                    } catch (_: Throwable) {}
                }
            }
        }
    }

    /**
     * Only sets the flag. Running work notices it at its next poll. The reply is success right
     * away, even when opId is missing or matches no running operation.
     */
    fun handleCancel(args: MethodCall, result: MethodChannel.Result) {
        args.argument<Number>("opId")?.toInt()
            ?.let(AudioEditCancellation::cancel)
        result.success(null)
    }
}

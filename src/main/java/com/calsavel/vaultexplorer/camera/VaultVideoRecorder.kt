package com.calsavel.vaultexplorer.camera

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import com.calsavel.vaultexplorer.SecureFileWipe
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer

class VaultVideoRecorder {
    companion object {
        private const val TRIM_PREFIX = "vx_vid_trim_"
        private const val CHUNK_SIZE = 64 * 1024

        /** Overwrites, then deletes [file]; true only when it is gone. */
        internal fun secureDeleteFile(file: File): Boolean = SecureFileWipe.secureDeleteFile(file)

        /**
         * Copies the samples of [path] between [startMs] and [endMs] (from the key frame at or before
         * [startMs]) into a new `vx_vid_trim_` temp beside it, in the cache, with timestamps starting
         * at 0; returns its path. Throws when nothing can be trimmed; no partial output is left.
         */
        fun trimVideo(path: String, startMs: Long, endMs: Long): String {
            require(endMs > startMs) { "empty trim range $startMs..$endMs ms" }
            val source = File(path)
            val out = File.createTempFile(TRIM_PREFIX, "." + source.extension.ifEmpty { "mp4" }, source.parentFile)
            val extractor = MediaExtractor()
            var muxer: MediaMuxer? = null
            var ok = false
            try {
                extractor.setDataSource(path)
                val m = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                muxer = m
                val tracks = HashMap<Int, Int>()
                var bufferSize = CHUNK_SIZE
                for (i in 0 until extractor.trackCount) {
                    val format = extractor.getTrackFormat(i)
                    val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                    if (!mime.startsWith("audio/") && !mime.startsWith("video/")) continue
                    extractor.selectTrack(i)
                    tracks[i] = m.addTrack(format)
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = maxOf(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                    }
                }
                if (tracks.isEmpty()) throw IOException("no audio or video track in $path")
                val startUs = startMs * 1000
                val endUs = endMs * 1000
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                m.start()
                val buffer = ByteBuffer.allocate(bufferSize)
                val info = MediaCodec.BufferInfo()
                var firstUs = -1L
                var samples = 0
                while (true) {
                    val track = extractor.sampleTrackIndex
                    if (track < 0) break
                    val timeUs = extractor.sampleTime
                    if (timeUs > endUs) break
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0) break
                    if (firstUs < 0) firstUs = timeUs
                    info.set(
                        0, size, (timeUs - firstUs).coerceAtLeast(0L),
                        if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0,
                    )
                    m.writeSampleData(tracks.getValue(track), buffer, info)
                    samples++
                    extractor.advance()
                }
                if (samples == 0) throw IOException("no samples between $startMs and $endMs ms in $path")
                m.stop()
                ok = true
            } finally {
                try {
                    muxer?.release()
                } catch (_: Exception) {
                }
                extractor.release()
                if (!ok) secureDeleteFile(out)
            }
            return out.absolutePath
        }

        /**
         * Streams [file] into [sink] in 64 KiB chunks, leaving the commit (finish) to the caller; on
         * success the file is wiped. False when the file can't be read or a chunk is refused (the file
         * then stays).
         */
        fun streamFileToSinkAndWipe(file: File, sink: ChunkSink): Boolean {
            val ok = try {
                FileInputStream(file).use { input ->
                    val buffer = ByteArray(CHUNK_SIZE)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        if (n > 0 && !sink.write(if (n == buffer.size) buffer else buffer.copyOf(n))) return false
                    }
                }
                true
            } catch (_: IOException) {
                false
            }
            if (ok) secureDeleteFile(file)
            return ok
        }
    }
}

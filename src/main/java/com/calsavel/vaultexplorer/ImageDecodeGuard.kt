package com.calsavel.vaultexplorer

import android.app.ActivityManager
import android.content.Context
import java.io.Closeable
import java.util.concurrent.Semaphore

/**
 * Gates image decoding before any bitmap buffer is allocated.
 *
 * The policy
 *  - Images above [ABSOLUTE_MAX_PIXELS] pixels, or whose estimated working set
 *    exceeds [MAX_DECODE_ESTIMATE_BYTES], are refused with [CODE_TOO_LARGE].
 *  - Decodes estimated at [HEAVY_ESTIMATE_BYTES] or more run one at a time and
 *    are refused with [CODE_OUT_OF_MEMORY] when the system cannot spare the memory.
 */
object ImageDecodeGuard {

    /** Pixel counts above this (about 65K x 65K) are refused outright */
    const val ABSOLUTE_MAX_PIXELS = 4_300_000_000L

    /** Estimated working sets above this are refused with [CODE_TOO_LARGE] */
    const val MAX_DECODE_ESTIMATE_BYTES = 2L * 1024 * 1024 * 1024

    /** Bytes per pixel when decoding into `ARGB_8888` i.e RGBA = 32 bits */
    const val WORST_CASE_BYTES_PER_PIXEL = 4L

    /** Share of the memory available above the low-memory threshold that one decode may use */
    private const val AVAILABLE_MEMORY_FRACTION = 0.5

    /* Estimates at or above this are serialized through the gate and checked against free memory */
    const val HEAVY_ESTIMATE_BYTES = 192L * 1024 * 1024

    /** Lets one heavy decode run at a time */
    private val heavyDecodeGate = Semaphore(1, true)

    /* Working set assumed for decodes that stream rows instead of buffering the whole image */
    const val STREAMING_DECODE_BYTES = 64L * 1024 * 1024

    /**
     * Admission ticket for one decode; releases the heavy-decode gate on close
     * when it holds it.
     */
    class Permit(private var holdsGate: Boolean) : Closeable {

        /**
         * Synchronized so two threads closing the same permit release the gate only once.
         */
        @Synchronized
        override fun close() {
            // Guard against double-release
            if (holdsGate) {
                // Cleared before releasing so a second close does nothing.
                holdsGate = false
                heavyDecodeGate.release()
            }
        }
    }

    class RefusedException(val code: String, message: String) : Exception(message)

    const val CODE_TOO_LARGE = "IMAGE_TOO_LARGE"
    const val CODE_OUT_OF_MEMORY = "OUT_OF_MEMORY"

    /**
     * Admits a decode of a [width] x [height] image or throws [RefusedException].
     * The returned [Permit] must be closed once the decode is done.
     */
    fun admit(context: Context, width: Int, height: Int, bytes: ByteArray? = null): Permit {
        // Widened to Long first so the product cannot overflow Int; 50_000 x 50_000 is 2.5
        // billion, above Int.MAX_VALUE.
        val pixels = width.toLong() * height
        val estimate = estimateWorkingSetBytes(bytes, width, height)
        // The pixel cap is checked separately because a baseline JPEG or non-interlaced PNG is
        // always estimated at the fixed 64 MB. Without it, any size of those would pass.
        if (pixels > ABSOLUTE_MAX_PIXELS || estimate > MAX_DECODE_ESTIMATE_BYTES) {
            throw RefusedException(
                CODE_TOO_LARGE,
                "Image is ${width}x$height (${pixels / 1_000_000} MP); decoding it needs about " +
                        "${estimate shr 20} MB, above the ${MAX_DECODE_ESTIMATE_BYTES shr 20} MB limit",
            )
        }
        // Below the heavy threshold the decode takes neither the gate nor the memory check.
        if (estimate < HEAVY_ESTIMATE_BYTES) return Permit(false)
        // Blocks until the current heavy decode closes its permit; the fair semaphore admits
        // waiters in arrival order.
        heavyDecodeGate.acquire()
        return try {
            checkAvailableMemory(context, pixels, estimate)
            Permit(true)
        } catch (t: Throwable) {
            // Any failure, including a refusal from the memory check, gives the gate back so it is
            // never left held.
            heavyDecodeGate.release()
            throw t
        }
    }

    /** Refuses when the system is low on memory or cannot spare [requiredBytes] */
    private fun checkAvailableMemory(context: Context, pixels: Long, requiredBytes: Long) {
        // Without an ActivityManager the memory check is skipped and the decode is admitted.
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
        val info = ActivityManager.MemoryInfo()
        manager.getMemoryInfo(info)
        val usable = (info.availMem - info.threshold).coerceAtLeast(0L)
        // With 1.5 GB available and a 0.5 GB threshold, usable is 1 GB and at most 512 MB may be
        // used.
        val reserved = (usable * AVAILABLE_MEMORY_FRACTION).toLong()
        if (info.lowMemory || requiredBytes > reserved) {
            throw RefusedException(
                CODE_OUT_OF_MEMORY,
                "Decoding a ${pixels / 1_000_000} MP image needs about ${requiredBytes shr 20} MB " +
                        "but only ${reserved shr 20} MB can be spared right now",
            )
        }
    }

    /**
     * Worst-case working-set estimate for decoding [bytes] declared as
     * [width] x [height]. JPEG and PNG headers are sniffed to tell streaming
     * decodes from ones that buffer the whole image; anything else is assumed
     * to need [WORST_CASE_BYTES_PER_PIXEL] bytes per pixel.
     */
    fun estimateWorkingSetBytes(bytes: ByteArray?, width: Int, height: Int): Long {
        val pixels = width.toLong() * height
        val estimate = pixels * WORST_CASE_BYTES_PER_PIXEL
        if (bytes != null) {
            // For a progressive 4000x3000 4:2:0 image: 12M pixels x 1.5 samples x 2 bytes is 36M
            // bytes, plus 64 MB.
            sniffJpeg(bytes)?.let { jpeg ->
                return if (!jpeg.progressive) {
                    STREAMING_DECODE_BYTES
                } else {
                    // progressive scans keep coefficients for the whole image
                    (pixels * jpeg.samplesPerPixel() * 2.0).toLong() +
                            STREAMING_DECODE_BYTES
                }
            }
            sniffPngInterlaced(bytes)?.let { interlaced ->
                return if (interlaced) pixels * 8 else STREAMING_DECODE_BYTES // extra image-sized band for Adam7
            }
        }
        return estimate
    }

    // Sniffing helpers
    class JpegInfo(val progressive: Boolean, private val samplingFactors: IntArray) {
        /** Samples per pixel over all components, each scaled by its sampling factor relative to the largest */
        fun samplesPerPixel(): Double {
            // An empty array counts as three full-resolution components.
            if (samplingFactors.isEmpty()) return 3.0
            val max = samplingFactors.maxOf { it }
            return samplingFactors.sumOf { it.toDouble() / max }
        }
    }

    /**
     * Walks the JPEG markers up to the first start-of-frame segment and reads its
     * progressive flag and per-component sampling factors; null when none is found
     * before the scan data.
     */
    internal fun sniffJpeg(bytes: ByteArray): JpegInfo? {
        if (bytes.size < 4 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) return null
        var i = 2
        while (i + 3 < bytes.size) {
            if (bytes[i] != 0xFF.toByte()) {
                i++
                continue
            }
            val marker = bytes[i + 1].toInt() and 0xFF
            when {
                marker == 0xFF -> i += 1
                // TEM, SOI and RST0-7 carry no length field, so only the two marker bytes are
                // skipped.
                marker == 0x01 || marker == 0xD8 || marker in 0xD0..0xD7 -> i += 2
                marker == 0xDA -> return null // start of scan before any frame header
                else -> {
                    if (i + 4 > bytes.size) return null
                    val segmentLength =
                        ((bytes[i + 2].toInt() and 0xFF) shl 8) or (bytes[i + 3].toInt() and 0xFF)
                    // C4, C8 and CC share the SOF range but are not frame headers.
                    if (marker in 0xC0..0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                        // SOF segment: len(2) + precision(1) + height(2) + width(2) + ncomps(1)
                        val frame = i + 10
                        if (frame > bytes.size) return null
                        val components = bytes[i + 9].toInt() and 0xFF
                        if (components == 0 || frame + components * 3 > bytes.size) return null
                        val factors = IntArray(components) { c ->
                            // horizontal * vertical sampling factor, at least 1
                            val sample = bytes[frame + 1 + c * 3].toInt() and 0xFF
                            // A zero nibble would make the product 0; clamping to 1 keeps
                            // samplesPerPixel from dividing by zero.
                            maxOf(1, (sample shr 4) * (sample and 0x0F))
                        }
                        // Only C0 and C1 count as sequential; every other SOF type is treated as
                        // progressive.
                        return JpegInfo(progressive = marker != 0xC0 && marker != 0xC1, factors)
                    }
                    // The length includes its own two bytes, so anything below 2 is malformed.
                    if (segmentLength < 2) return null
                    i += 2 + segmentLength
                }
            }
        }
        return null
    }

    /** Null == not a parseable PNG header; no assumption */
    internal fun sniffPngInterlaced(bytes: ByteArray): Boolean? {
        val pngSignature = byteArrayOf(
            0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
        )
        // The signature takes 8 bytes, the IHDR length and type take 8, and the IHDR data takes
        // 13. That puts the interlace byte at offset 28.
        if (bytes.size < 29) return null
        val matches = pngSignature.indices.all { bytes[it] == pngSignature[it] }
        if (!matches) return null
        if (bytes[12] != 'I'.code.toByte() || bytes[13] != 'H'.code.toByte()) return null
        // Any non-zero interlace method counts as interlaced.
        return (bytes[28].toInt() and 0xFF) != 0
    }

    /** Upper bound of leading bytes read for header sniffing */
    const val HEADER_SNIFF_BYTES = 1 shl 20
}

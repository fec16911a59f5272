package com.calsavel.vaultexplorer

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.math.*

@RunWith(RobolectricTestRunner::class)
class ImageUnitsTest {
    // A 32x16 4:2:0 image: luma per 8x8 block (row-major), Cb/Cr per 16x16 MCU.
    private val ys = intArrayOf(80, 100, 150, 170, 90, 110, 160, 180)
    private val cbs = intArrayOf(100, 200)
    private val crs = intArrayOf(200, 88)

    /** Writes a progressive JPEG (SOF2) the way libjpeg orders its scans: an interleaved DC-first scan with
     *  point transform 1, its refinement scan, then one all-EOB AC scan per component. */
    private fun progressiveJpeg(restart: Boolean = false, gray: Boolean = false): ByteArray {
        val o = ByteArrayOutputStream()
        fun seg(marker: Int, vararg body: Int) {
            o.write(0xFF); o.write(marker); o.write((body.size + 2) shr 8); o.write(body.size + 2); body.forEach(o::write)
        }
        var acc = 0; var n = 0
        fun bits(v: Int, len: Int) {
            for (i in len - 1 downTo 0) {
                acc = (acc shl 1) or ((v shr i) and 1)
                if (++n == 8) { o.write(acc); if (acc == 0xFF) o.write(0); acc = 0; n = 0 }
            }
        }
        fun flush() { while (n != 0) bits(1, 1) }
        o.write(0xFF); o.write(0xD8)
        // Luma DC quantizer 8 and chroma 16: a block of mean m has DC (m-128) resp. (m-128)/2.
        seg(0xDB, 0x00, 8, *IntArray(63) { 1 }, 0x01, 16, *IntArray(63) { 1 })
        if (gray) seg(0xC2, 8, 0, 16, 0, 32, 1, 1, 0x22, 0)
        else seg(0xC2, 8, 0, 16, 0, 32, 3, 1, 0x22, 0, 2, 0x11, 1, 3, 0x11, 1)
        // DC table 0: categories 0..11 as 4-bit codes; AC table 0: EOB as the 1-bit code 0.
        seg(0xC4, 0x00, 0, 0, 0, 12, *IntArray(12), *IntArray(12) { it }, 0x10, 1, *IntArray(15), 0x00)
        if (restart) seg(0xDD, 0, 1) // a restart marker between the two MCUs
        // Per MCU: four luma blocks, then Cb and Cr, as (component, DC).
        // A gray image's lone component is scanned non-interleaved: one block per MCU, in raster order.
        val mcus = if (gray) ys.map { listOf(0 to it - 128) } else (0 until 2).map { m ->
            intArrayOf(0, 1, 4, 5).map { 0 to ys[2 * m + it] - 128 } + listOf(1 to (cbs[m] - 128) / 2, 2 to (crs[m] - 128) / 2)
        }
        if (gray) seg(0xDA, 1, 1, 0x00, 0, 0, 0x01) else seg(0xDA, 3, 1, 0x00, 2, 0x00, 3, 0x00, 0, 0, 0x01)
        val pred = IntArray(3)
        for ((m, blocks) in mcus.withIndex()) {
            if (restart && m > 0) { flush(); o.write(0xFF); o.write(0xD0); pred.fill(0) }
            for ((c, dc) in blocks) {
                val diff = (dc shr 1) - pred[c]; pred[c] = dc shr 1
                val s = if (diff == 0) 0 else 32 - Integer.numberOfLeadingZeros(abs(diff))
                bits(s, 4); if (s > 0) bits(if (diff < 0) diff + (1 shl s) - 1 else diff, s)
            }
        }
        flush()
        if (restart) seg(0xDD, 0, 0)
        if (gray) seg(0xDA, 1, 1, 0x00, 0, 0, 0x10) else seg(0xDA, 3, 1, 0x00, 2, 0x00, 3, 0x00, 0, 0, 0x10)
        for (blocks in mcus) for ((_, dc) in blocks) bits(dc and 1, 1)
        flush()
        for ((c, blocks) in if (gray) listOf(1 to 8) else listOf(1 to 8, 2 to 2, 3 to 2)) {
            seg(0xDA, 1, c, 0x00, 1, 63, 0)
            repeat(blocks) { bits(0, 1) }
            flush()
        }
        o.write(0xFF); o.write(0xD9)
        return o.toByteArray()
    }

    private fun rgb(y: Int, cb: Int, cr: Int) = doubleArrayOf(
        y + 1.402 * (cr - 128), y - 0.344136 * (cb - 128) - 0.714136 * (cr - 128), y + 1.772 * (cb - 128),
    ).map { it.roundToInt().coerceIn(0, 255) }

    private fun expected(bx: Int, by: Int) = rgb(ys[by * 4 + bx], cbs[bx / 2], crs[bx / 2])

    private fun assertColour(want: List<Int>, argb: Int, tolerance: Int) {
        val got = listOf((argb shr 16) and 0xFF, (argb shr 8) and 0xFF, argb and 0xFF)
        assertTrue("$want vs $got", (0..2).all { abs(want[it] - got[it]) <= tolerance } && argb ushr 24 == 0xFF)
    }

    @Test
    fun dcPreviewOfAProgressiveJpegHasItsBlockColours() {
        val jpeg = progressiveJpeg()
        val preview = JpegDcPreview.INSTANCE.decode(ByteArrayInputStream(jpeg), 64)!!
        assertEquals(4, preview.width); assertEquals(2, preview.height)
        // The platform decoder reads the same file as the same colours.
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        for (by in 0 until 2) for (bx in 0 until 4) {
            assertColour(expected(bx, by), preview.argb[by * 4 + bx], 1)
            assertColour(expected(bx, by), bitmap.getPixel(bx * 8 + 4, by * 8 + 4), 3)
        }
    }

    @Test
    fun dcPreviewRules() {
        val jpeg = progressiveJpeg()
        val decoder = JpegDcPreview.INSTANCE
        // Restart markers between MCUs give the same preview.
        val restarted = decoder.decode(ByteArrayInputStream(progressiveJpeg(restart = true)), 64)!!
        assertArrayEquals(decoder.decode(ByteArrayInputStream(jpeg), 64)!!.argb, restarted.argb)
        // boxSamples 2 averages 2x2 blocks into each preview pixel.
        val boxed = decoder.decode(ByteArrayInputStream(jpeg), 2)!!
        assertEquals(2, boxed.width); assertEquals(1, boxed.height)
        for (bx in 0 until 2) {
            val blocks = listOf(expected(2 * bx, 0), expected(2 * bx + 1, 0), expected(2 * bx, 1), expected(2 * bx + 1, 1))
            assertColour((0..2).map { c -> blocks.sumOf { it[c] } / 4 }, boxed.argb[bx], 1)
        }
        // A gray image declaring 2x2 sampling keeps one block per MCU.
        val gray = decoder.decode(ByteArrayInputStream(progressiveJpeg(gray = true)), 64)!!
        for (i in 0 until 8) assertColour(List(3) { ys[i] }, gray.argb[i], 1)
        // Baseline frames, truncated scans and non-JPEG input give null.
        val baseline = jpeg.copyOf().also { it[it.indexOfMarker(0xC2) + 1] = 0xC0.toByte() }
        assertNull(decoder.decode(ByteArrayInputStream(baseline), 64))
        assertNull(decoder.decode(ByteArrayInputStream(jpeg.copyOf(jpeg.indexOfMarker(0xDA) + 16)), 64))
        assertNull(decoder.decode(ByteArrayInputStream(encoded(Bitmap.CompressFormat.PNG)), 64))
    }

    private fun encoded(format: Bitmap.CompressFormat) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(format, 90, it)
    }.toByteArray()

    private fun ByteArray.indexOfMarker(m: Int) = indices.first { this[it] == 0xFF.toByte() && this[it + 1] == m.toByte() }

    private fun <T> async(f: () -> T) = CompletableFuture.supplyAsync(f) { Thread(it).start() }

    private fun refusal(block: () -> Unit) = (runCatching(block).exceptionOrNull() as ImageDecodeGuard.RefusedException).code

    @Test
    fun admitRefusesTooLargeAndLowMemoryAndGatesHeavyDecodes() {
        val context = RuntimeEnvironment.getApplication()
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        fun memory(availMb: Long, low: Boolean) = shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            availMem = availMb shl 20; threshold = 100L shl 20; lowMemory = low
        })
        val guard = ImageDecodeGuard
        val heavy = { guard.admit(context, 8_000, 8_000) }
        val baseline = encoded(Bitmap.CompressFormat.JPEG)
        // Over the pixel cap even when the baseline estimate is small; over the estimate cap without bytes.
        assertEquals(ImageDecodeGuard.CODE_TOO_LARGE, refusal { guard.admit(context, 70_000, 70_000, baseline) })
        assertEquals(ImageDecodeGuard.CODE_TOO_LARGE, refusal { guard.admit(context, 30_000, 20_000) })
        memory(300, low = false) // 200 MB usable, 100 MB may be used
        assertEquals(ImageDecodeGuard.CODE_OUT_OF_MEMORY, refusal { heavy() })
        memory(4_000, low = true)
        assertEquals(ImageDecodeGuard.CODE_OUT_OF_MEMORY, refusal { heavy() })
        memory(4_000, low = false)
        guard.admit(context, 30_000, 20_000, baseline).close() // streamed: neither gate nor memory check
        // One heavy decode at a time; refusals above gave the gate back, and a double close releases it once.
        val first = heavy()
        val second = async(heavy)
        Thread.sleep(300)
        assertTrue(!second.isDone)
        first.close(); first.close()
        val third = async(heavy)
        second.get(5, TimeUnit.SECONDS).let { Thread.sleep(300); assertTrue(!third.isDone); it.close() }
        third.get(5, TimeUnit.SECONDS).close()
    }

    @Test
    fun estimateSniffsJpegAndPngHeaders() {
        val progressive = progressiveJpeg()
        val baseline = encoded(Bitmap.CompressFormat.JPEG)
        val png = encoded(Bitmap.CompressFormat.PNG)
        val interlaced = png.copyOf().also { it[28] = 1 }
        val streaming = ImageDecodeGuard.STREAMING_DECODE_BYTES
        val estimate = ImageDecodeGuard::estimateWorkingSetBytes
        // 4:2:0 keeps 1.5 samples per pixel of 2-byte coefficients for a progressive decode.
        assertEquals(36_000_000L + streaming, estimate(progressive, 4000, 3000))
        assertEquals(streaming, estimate(baseline, 4000, 3000))
        assertEquals(streaming, estimate(png, 4000, 3000))
        assertEquals(96_000_000L, estimate(interlaced, 4000, 3000))
        assertEquals(48_000_000L, estimate(byteArrayOf(1, 2, 3, 4), 4000, 3000))
    }
}

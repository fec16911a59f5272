/*
 * Unit tests for the streaming helpers. A read-ahead MediaDataSource wrapper runs over a
 * FileSource that logs every delegate read, so the tests can assert exactly which block reads
 * reach the file. A chunked copy stream is fed by lambdas that read from a file or an array. A
 * duration meter is fed timestamps, and a decode cursor and its scrub helpers are probed at their
 * boundaries. Each test builds its own objects, so the only state the tests share is the temp
 * files.
 */
package com.calsavel.vaultexplorer

import android.media.MediaDataSource
import com.calsavel.vaultexplorer.audioedit.ReadAheadMediaDataSource
import com.calsavel.vaultexplorer.audioedit.StreamDurationMeter
import com.calsavel.vaultexplorer.container.SoftwareDecodeCursor
import com.calsavel.vaultexplorer.container.SoftwareDecodeCursorKt
import com.calsavel.vaultexplorer.container.VaultCopyInputStream
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class StreamUnitsTest {
    /**
     * 1 shl 20 = 1,048,576 bytes, the block size the first test expects the read-ahead source to
     * use when none is given.
     */
    private val mib = 1 shl 20

    /**
     * Seeding Random with the size gives repeatable content for a given size, and deleteOnExit
     * removes the file when the JVM exits.
     */
    private fun tempFile(size: Int) = File.createTempFile("unit", ".bin").apply { deleteOnExit(); writeBytes(Random(size).nextBytes(size)) }

    /** A MediaDataSource over a file that records each read it is asked for. */
    private class FileSource(file: File, val failAt: Long = Long.MAX_VALUE) : MediaDataSource() {
        val raf = RandomAccessFile(file, "r")
        /**
         * Each request is logged before any check, so reads that fail or hit end of stream also
         * show up in the log.
         */
        val reads = mutableListOf<Pair<Long, Int>>()
        var closed = false
        /**
         * A single instance lets a test use assertSame to check that the exception reaches the
         * caller unchanged.
         */
        val failure = IOException("device gone")
        override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
            reads += position to size
            // The failure check comes before the length check, so a read at or past failAt throws
            // even beyond the end of the file.
            if (position >= failAt) throw failure
            if (position >= raf.length()) return -1
            raf.seek(position)
            return raf.read(buffer, offset, size)
        }
        override fun getSize() = raf.length()
        override fun close() { closed = true; raf.close() }
    }

    /**
     * Reads from 0 in step-sized requests, advancing by each returned count until a negative
     * return marks the end.
     */
    private fun ReadAheadMediaDataSource.readAll(step: Int): ByteArray {
        val out = ByteArrayOutputStream(); val buf = ByteArray(step); var pos = 0L
        while (true) { val n = readAt(pos, buf, 0, step); if (n < 0) return out.toByteArray(); out.write(buf, 0, n); pos += n }
    }

    @Test
    fun readAheadServesSmallReadsFromMegabyteBlocks() {
        val file = tempFile(5 * mib / 2)
        val delegate = FileSource(file)
        val source = ReadAheadMediaDataSource(delegate)
        assertArrayEquals(file.readBytes(), source.readAll(4096))
        // A 2.5 MiB file read 4 KiB at a time reaches the file only four times: whole blocks at 0,
        // 1 MiB and 2 MiB (the last returns half a MiB), then a block at 2.5 MiB that returns -1.
        assertEquals(listOf(0L to mib, mib.toLong() to mib, 2L * mib to mib, 5L * mib / 2 to mib), delegate.reads)
    }

    @Test
    fun readAheadRules() {
        val file = tempFile(40)
        val delegate = FileSource(file, failAt = 100)
        // Blocks of 16 bytes over a 40-byte file, failing only from position 100.
        val source = ReadAheadMediaDataSource(delegate, 16)
        val buf = ByteArray(32)
        // A zero-length read returns 0 and leaves no entry in the delegate log.
        assertEquals(0, source.readAt(0, buf, 0, 0))
        assertEquals(4, source.readAt(0, buf, 0, 4))
        assertEquals(12, source.readAt(4, buf, 0, 20)) // a hit stops at the end of the block
        assertEquals(16, source.readAt(20, buf, 0, 16)) // a block-sized read goes straight through
        // Position 8 is still served from the cached 0..15 block with no delegate read, so the
        // pass-through read did not replace it.
        assertEquals(4, source.readAt(8, buf, 2, 4)) // and leaves the block
        assertEquals(-1, source.readAt(40, buf, 0, 4)) // end of stream clears the block
        // Because the end-of-stream read cleared the block, this read has to fetch block 0 again,
        // which is the fourth logged read.
        assertEquals(4, source.readAt(0, buf, 0, 4))
        assertEquals(listOf(0L to 16, 20L to 16, 40L to 16, 0L to 16), delegate.reads)
        assertSame(delegate.failure, runCatching { source.readAt(100, buf, 0, 4) }.exceptionOrNull())
        // The size comes from the delegate's getSize, the 40-byte file length.
        assertEquals(40L, source.size)
        source.close()
        assertTrue(delegate.closed)
    }

    @Test
    fun copyStreamReadsChunksAndZeroesThem() {
        // 5 MiB + 123 bytes splits into two full 2 MiB chunks and a last chunk of 1 MiB + 123
        // bytes.
        val file = tempFile(5 * mib + 123)
        val asked = mutableListOf<Pair<Long, Int>>()
        val chunks = mutableListOf<ByteArray>()
        RandomAccessFile(file, "r").use { raf ->
            // The defaults callers get: 2 MiB chunks, never cancelled, no progress.
            val stream = VaultCopyInputStream(file.length(), 0, { pos: Long, size: Int ->
                asked += pos to size
                // Each chunk array is kept so the test can later check that the stream zeroed it.
                ByteArray(size).also { raf.seek(pos); raf.readFully(it); chunks += it }
            }, null, null, 2 or 8 or 16, null)
            val out = ByteArrayOutputStream()
            stream.copyTo(out)
            assertArrayEquals(file.readBytes(), out.toByteArray())
            assertEquals(listOf(0L to 2 * mib, 2L * mib to 2 * mib, 4L * mib to mib + 123), asked)
            // Every chunk except the last is all zeros once it has been copied out.
            assertTrue(chunks.dropLast(1).all { c -> c.all { it == 0.toByte() } })
            assertEquals(-1, stream.read())
            stream.close()
            // The last chunk is zeroed only by close.
            assertTrue(chunks.last().all { it == 0.toByte() })
        }
    }

    @Test
    fun copyStreamProgressCancelAndShortReads() {
        val data = Random(1).nextBytes(3000)
        var cancelled = false
        var progress = 0L
        fun stream(chunk: (Long, Int) -> ByteArray?) =
            VaultCopyInputStream(3000, 1024, chunk, { cancelled }, { n: Long -> progress += n })
        val buf = ByteArray(2048)
        // The flag is set during the first fetch, so cancellation only takes effect when a second
        // chunk is needed.
        val s = stream { pos, size -> cancelled = true; data.copyOfRange(pos.toInt(), pos.toInt() + size) }
        assertEquals(0, s.read(buf, 0, 0))
        assertEquals(1000, s.read(buf, 0, 1000))
        // 1024 - 1000 = 24 bytes remain in the chunk already held.
        assertEquals(24, s.available())
        assertEquals(24, s.read(buf, 1000, 1024)) // the fetched chunk is still served after cancelling
        assertEquals(1024L, progress)
        // The next byte needs a new chunk, so the cancel check fails with the offset reached and
        // the total length.
        assertEquals("copy cancelled at offset 1024 of 3000", runCatching { s.read() }.exceptionOrNull()?.message)
        cancelled = false
        // Both an empty array and null from the chunk function count as a short read.
        for (short in listOf(ByteArray(0), null)) {
            val t = stream { pos, size -> if (pos == 0L) data.copyOf(size) else short }
            // This consumes the whole first chunk, so the following read asks for offset 1024.
            t.readNBytes(buf, 0, 1024)
            assertEquals("short read at offset 1024 of 3000", runCatching { t.read(buf) }.exceptionOrNull()?.message)
        }
    }

    @Test
    fun durationMeterAddsTheLastFrameGap() {
        val meter = StreamDurationMeter()
        assertEquals(0L, meter.durationUs)
        // AAC frames of 1024 samples at 44.1 kHz.
        val pts = (0 until 100L).map { it * 1024 * 1_000_000 / 44_100 }
        pts.forEach(meter::add)
        // pts[99] = 2,298,775 and pts[98] = 2,275,555 (integer division), so the expected value is
        // 2,298,775 + 23,220 = 2,321,995.
        assertEquals(pts[99] + (pts[99] - pts[98]), meter.durationUs)
        val rules = StreamDurationMeter()
        rules.add(1_000); assertEquals(0L, rules.durationUs) // no gap yet
        rules.add(-5); rules.add(1_500); assertEquals(2_000L, rules.durationUs) // negatives are skipped
        // The duration is 1,200 + 500: it follows the latest timestamp plus the last gap of 500
        // seen before.
        rules.add(1_500); rules.add(1_200); assertEquals(1_700L, rules.durationUs) // repeats and steps back keep the gap
    }

    @Test
    fun decodeCursorContinuesWithinOneSecondAndScrubTolerance() {
        val cursor = SoftwareDecodeCursor()
        // With no output yet (NONE), no target counts as a continuation.
        assertFalse(cursor.canContinueTo(0))
        cursor.lastOutputPtsUs = 5_000_000
        assertTrue(cursor.canContinueTo(5_000_000) && cursor.canContinueTo(6_000_000))
        // Targets are accepted only from the last output up to one second after it, both ends
        // inclusive.
        assertFalse(cursor.canContinueTo(4_999_999) || cursor.canContinueTo(6_000_001))
        cursor.inputDone = true
        // Once inputDone is set, no target counts as a continuation.
        assertFalse(cursor.canContinueTo(5_500_000))
        cursor.reset()
        assertEquals(SoftwareDecodeCursor.NONE, cursor.lastOutputPtsUs)
        assertFalse(cursor.inputDone || cursor.canContinueTo(5_500_000))
        // A 36 s clip on a 360-pixel slider: one pixel is 100 ms.
        val tolerance = SoftwareDecodeCursorKt.scrubToleranceUs(36_000_000)
        // 36,000,000 / 360 = 100,000 µs.
        assertEquals(100_000L, tolerance)
        assertEquals(0L, SoftwareDecodeCursorKt.scrubToleranceUs(0))
        // 5.8 s is exactly the 0.1 s tolerance short of 5.9 s and counts as reached; a frame past
        // the target also counts, and one microsecond more short does not.
        assertTrue(SoftwareDecodeCursorKt.hasReachedTarget(5_800_000, 5_900_000, tolerance))
        assertTrue(SoftwareDecodeCursorKt.hasReachedTarget(7_000_000, 5_900_000, tolerance))
        assertFalse(SoftwareDecodeCursorKt.hasReachedTarget(5_799_999, 5_900_000, tolerance))
    }
}

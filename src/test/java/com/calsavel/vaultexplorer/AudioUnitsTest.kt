package com.calsavel.vaultexplorer

import android.media.MediaFormat
import com.calsavel.vaultexplorer.audioedit.AudioSource
import com.calsavel.vaultexplorer.audioedit.ParallelWaveformDecoder
import com.calsavel.vaultexplorer.audioedit.PcmPeakReader
import com.calsavel.vaultexplorer.audioedit.PeakAccumulator
import com.calsavel.vaultexplorer.audioedit.WaveformStats
import com.calsavel.vaultexplorer.engine.EqualizerDsp
import com.calsavel.vaultexplorer.engine.EqualizerDspKt
import com.calsavel.vaultexplorer.engine.EqualizerFilterBank
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.*

@RunWith(RobolectricTestRunner::class)
class AudioUnitsTest {
    private fun peaks(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    // Needs AudioEditMath (issue 5): bytesPerSample(2) = 2, isBigEndian(2) = false, littleEndianOf(2) = 2.
    @Test
    fun peakReaderFoldsDecoded16BitStereoIntoBuckets() {
        // 0.1 s of 48 kHz stereo: a 1 kHz tone whose left level rises by a tenth of full scale every
        // 10 ms; the right channel is half as loud. 100 buckets per second.
        val levels = (1..10).map { it * 3276 }
        val pcm = ByteBuffer.allocate(16 + 4800 * 4).order(ByteOrder.LITTLE_ENDIAN)
        pcm.position(16)
        for (n in 0 until 4800) {
            val s = sin(2 * PI * 1000 * n / 48_000)
            pcm.putShort((levels[n / 480] * s).roundToInt().toShort()).putShort((levels[n / 480] * s / 2).roundToInt().toShort())
        }
        val acc = PeakAccumulator(10, 100.0 / 48_000, ByteArray(10), 0, 10)
        val reader = PcmPeakReader(acc)
        reader.consume(pcm, 16, 2400 * 4)
        reader.consume(pcm, 16 + 2400 * 4, 2400 * 4)
        assertEquals(4800L, reader.frameIndex)
        assertArrayEquals(peaks(*levels.map { (it / 32768.0 * 255).roundToInt() }.toIntArray()), acc.peaks)
    }

    // Needs AudioEditMath (issue 5): bytesPerSample 3->1, 4->4, 21->3, 22->4; little-endian, littleEndianOf identity.
    @Test
    fun peakReaderEncodingsStrideAndPartialFrames() {
        fun read(encoding: Int, bytes: Int, channels: Int = 1, fill: (ByteBuffer) -> Unit): List<Int> {
            val acc = PeakAccumulator(3, 1.0, ByteArray(3), 0, 3)
            val reader = PcmPeakReader(acc).apply { this.encoding = encoding; this.channels = channels }
            reader.consume(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).also(fill), 0, bytes)
            return acc.peaks.map { it.toInt() and 255 } + reader.frameIndex.toInt()
        }
        fun ByteBuffer.put24(v: Int) = put(v.toByte()).put((v shr 8).toByte()).put((v shr 16).toByte())
        // Peaks of frames 0..2, then the frames consumed. 8-bit is unsigned around 128; float, 24- and
        // 32-bit are signed; full negative scale is 1.0.
        assertEquals(listOf(255, 0, 128, 3), read(3, 3) { it.put(0).put(128.toByte()).put(192.toByte()) })
        assertEquals(listOf(128, 255, 0, 3), read(4, 12) { it.putFloat(-0.5f).putFloat(1.5f).putFloat(0f) })
        assertEquals(listOf(128, 255, 64, 3), read(21, 9) { it.put24(0x400000).put24(-0x800000).put24(-0x200000) })
        assertEquals(listOf(128, 255, 0, 3), read(22, 12) { it.putInt(0x40000000).putInt(Int.MIN_VALUE).putInt(0) })
        // Stereo keeps the louder channel; a trailing partial frame is dropped; zero channels count as one.
        assertEquals(listOf(255, 128, 0, 2), read(2, 10, 2) { it.putShort(-32768).putShort(0).putShort(100).putShort(16384).putShort(32767) })
        assertEquals(listOf(0, 0, 0, 3), read(2, 6, 0) { })
        // Stride 4 from frame 10 samples absolute frames 12 and 16 only (chunk frames 2 and 6), here
        // into the one bucket of a window's worst-peak accumulator.
        val worst = PeakAccumulator(1, 0.0, null, 0, 0, 4 or 8 or 16, null)
        val strided = PcmPeakReader(worst).apply { channels = 1; stride = 4; frameIndex = 10 }
        strided.consume(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).also { b ->
            (0 until 8).forEach { b.putShort(if (it == 2) 8192 else if (it == 6) 4096 else 32767) }
        }, 0, 16)
        assertArrayEquals(peaks(64), worst.peaks)
        assertEquals(18L, strided.frameIndex)
    }

    @Test
    fun peakAccumulatorClipsQuantizesAndKeepsTheMax() {
        val acc = PeakAccumulator(10, 0.001, ByteArray(10), 2, 5)
        acc.add(2_500, 0.25f); acc.add(2_999, 0.5f); acc.add(2_000, 0.1f) // bucket 2 keeps 0.5 -> 128
        acc.add(1_999, 1f); acc.add(5_000, 1f) // outside [2, 5)
        acc.add(3_000, 1.5f); acc.add(4_000, -0.3f) // saturates at 255 and 0
        assertArrayEquals(peaks(0, 0, 128, 255, 0, 0, 0, 0, 0, 0), acc.peaks)
        assertEquals(listOf(0, 4, 10), listOf(-1L, 4_999L, 20_000L).map(acc::completeBuckets))
        acc.bucketsPerFrame = 0.002
        acc.add(2_000, 0.2f)
        assertEquals(51, acc.peaks[4].toInt())
    }

    /** Output over input level of a steady tone, from the energy of its last 0.1 s. */
    private fun levelDb(bank: EqualizerFilterBank, channel: Int, hz: Double): Double {
        var inE = 0.0; var outE = 0.0
        for (n in 0 until 24_000) {
            val x = 0.1 * sin(2 * PI * hz * n / 48_000)
            val y = bank.process(channel, x)
            if (n >= 19_200) { inE += x * x; outE += y * y }
        }
        return 10 * log10(outE / inE)
    }

    @Test
    fun filterBankBoostsItsBand() {
        val bank = EqualizerFilterBank(2, 48_000)
        bank.setGains(FloatArray(10).also { it[5] = 12f }) // +12 dB at 1 kHz
        assertEquals(12.0, levelDb(bank, 0, 1_000.0), 0.1)
        assertEquals(0.0, levelDb(bank, 1, 8_000.0), 0.5)
        assertEquals(12.0, bank.peakBoostDb(), 0.1)
    }

    @Test
    fun filterBankAndDspRules() {
        val dsp = EqualizerDsp
        assertEquals(-6.0, dsp.magnitudeDb(dsp.peaking(48_000, 1_000.0, -6.0), 0, 48_000, 1_000.0), 1e-9)
        assertEquals(listOf(1.0, 10.0), listOf(0.0, 20.0).map(EqualizerDspKt::dbToLinear))
        // Negligible gains and bands too close to Nyquist (16 kHz at 32 kHz) leave the bank flat.
        val flat = EqualizerFilterBank(1, 32_000)
        flat.setGains(floatArrayOf(0.04f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 12f))
        assertTrue(flat.isFlat)
        assertEquals(0.123, flat.process(0, 0.123), 0.0)
        assertEquals(0.0, flat.peakBoostDb(), 0.0)
        // Retuning keeps the delay line; a band coming back from inactive starts clean.
        val bank = EqualizerFilterBank(1, 48_000)
        val boost = FloatArray(10).also { it[5] = 12f }
        bank.setGains(boost); bank.process(0, 1.0)
        bank.setGains(FloatArray(10).also { it[5] = 6f })
        assertNotEquals(0.0, bank.process(0, 0.0), 0.0)
        bank.setGains(FloatArray(10)); bank.setGains(boost)
        assertEquals(0.0, bank.process(0, 0.0), 0.0)
        bank.process(0, 1.0); bank.reset()
        assertEquals(0.0, bank.process(0, 0.0), 0.0)
        bank.process(0, 1e-20); bank.flushDenormals() // sub-floor tails flush to exact zero
        assertEquals(0.0, bank.process(0, 0.0), 0.0)
    }

    @Test
    fun parallelWaveformFailsWhenEverySeekLandsPastItsChunk() {
        // Each seek lands 3 s past its target, more than the preroll allows, so no chunk is decoded.
        val source = object : AudioSource {
            var landed = 0L
            override fun advance() = true
            override fun getSampleFlags() = 0
            override fun getSampleTime() = landed
            override fun getSampleTrackIndex() = 0
            override fun getTrackCount() = 1
            override fun getTrackFormat(index: Int): MediaFormat = MediaFormat()
            override fun readSampleData(buffer: ByteBuffer, offset: Int) = 0
            override fun release() {}
            override fun seekTo(timeUs: Long, mode: Int) { landed = timeUs + 3_000_000 }
            override fun selectTrack(track: Int) {}
        }
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 1)
        val decode = Executors.newSingleThreadExecutor().submit<Boolean> {
            ParallelWaveformDecoder.INSTANCE.decode({ source }, 0, format, MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 1,
                100.0, ByteArray(1000), 2, { false }, { _: Any? -> }, { _, _, _, _ -> }, WaveformStats())
        }
        assertFalse(decode.get(10, TimeUnit.SECONDS))
    }
}

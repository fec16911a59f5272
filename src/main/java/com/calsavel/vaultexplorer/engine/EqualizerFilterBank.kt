package com.calsavel.vaultexplorer.engine

import kotlin.math.abs
import kotlin.math.pow

/**
 * The stateful DSP core of the parametric equalizer: a cascade of up to
 * [EqualizerDsp.BAND_COUNT] peaking-EQ biquads with per-channel persistent state.
 *
 * Delay-line state survives `setGains` calls, so retuning a gain mid-playback
 * reuses the existing state instead of snapping it to zero. Only bands that go
 * from inactive to active have their delay line cleared (see [setGains]).
 *
 * Not thread-safe by itself; callers are responsible for serializing access.
 */
internal class EqualizerFilterBank(
    val channelCount: Int,
    val sampleRate: Int,
) {
    private val coeffs = DoubleArray(EqualizerDsp.BAND_COUNT * EqualizerDsp.COEFFS_PER_BAND)
    private val active = BooleanArray(EqualizerDsp.BAND_COUNT)

    /** Dense (packed, contiguous) list of currently-active band indices + their count — lets
     *  [process]'s hot loop iterate only what's actually doing work with no per-band branch. */
    private var activeCount = 0
    /**
     * The first activeCount slots hold band indices in ascending order. Slots past that are stale
     * and never read.
     */
    private val activeIndex = IntArray(EqualizerDsp.BAND_COUNT)

    // Delay-line state, indexed [channel * BAND_COUNT + band]; see class KDoc for why this
    // survives setGains.
    private val z1 = DoubleArray(channelCount * EqualizerDsp.BAND_COUNT)
    private val z2 = DoubleArray(channelCount * EqualizerDsp.BAND_COUNT)

    /** True when no peaking band is active (Equalizer off or all-flat gains) — [process] then
     *  returns its input unchanged without touching delay/coefficient state at all. */
    val isFlat: Boolean get() = activeCount == 0

    /** Updates coefficients for [gainsDb] (dB, one entry per band; missing entries count as 0).
     *  Delay-line state is normally preserved across this call (see class KDoc) — but a band
     *  going inactive→active starts from whatever stale energy its delay line last held, so
     *  that specific band's state is cleared on that transition. */
    fun setGains(gainsDb: FloatArray) {
        // The packed list is rebuilt from scratch on every call, so a band's slot shifts whenever
        // a lower band toggles.
        activeCount = 0
        for (i in 0 until EqualizerDsp.BAND_COUNT) {
            // Entries beyond BAND_COUNT are ignored.
            val gainDb = (gainsDb.getOrNull(i) ?: 0f).toDouble()
            // Gate by BOTH usability (center below ~0.45× Fs) and a non-negligible gain.
            // A flat band is a no-op biquad, so deactivating it here loses nothing.
            val isActive = EqualizerDsp.isBandUsable(sampleRate, i) &&
                abs(gainDb) >= EqualizerDsp.NEGLIGIBLE_GAIN_DB
            if (isActive) {
                val coefficients = EqualizerDsp.peaking(
                    effectiveSampleRate = sampleRate,
                    centerFrequencyHz = EqualizerDsp.BAND_FREQUENCIES_HZ[i],
                    gainDb = gainDb,
                )
                coefficients.copyInto(coeffs, i * EqualizerDsp.COEFFS_PER_BAND)
                // inactive -> active transition: start this band's delay line clean instead of
                // inheriting whatever stale energy a previous active period left behind.
                if (!active[i]) clearBandState(i)
                activeIndex[activeCount++] = i
            }
            // A band that turns inactive keeps its stale coefficients and delay values. They are
            // not read while the band is absent from activeIndex, and they are cleared if it
            // becomes active again.
            active[i] = isActive
        }
    }

    /** Clears one band's delay-line state across all channels. Used by [setGains] only. */
    private fun clearBandState(bandIndex: Int) {
        for (channel in 0 until channelCount) {
            val stateIndex = channel * EqualizerDsp.BAND_COUNT + bandIndex
            z1[stateIndex] = 0.0
            z2[stateIndex] = 0.0
        }
    }

    /**
     * Flushes denormal/sub-threshold delay-line values to exact zero.
     */
    fun flushDenormals() {
        for (i in z1.indices) {
            // The floor sits far above the smallest normal double (about 2.2e-308), so decaying
            // tails are zeroed long before they reach the subnormal range.
            if (abs(z1[i]) < DENORMAL_FLOOR) z1[i] = 0.0
            if (abs(z2[i]) < DENORMAL_FLOOR) z2[i] = 0.0
        }
    }

    /** Resets every band's delay-line state to silence. Does NOT touch coefficients or the
     *  active/inactive layout computed by setGains. */
    fun reset() {
        z1.fill(0.0)
        z2.fill(0.0)
    }

    /**
     * Filters one sample through every active band in series.
     * Transposed Direct Form II biquad; no per-sample allocation.
     */
    fun process(channel: Int, sample: Double): Double {
        var x = sample
        // channel must lie in 0 until channelCount, otherwise the state index runs past the end of
        // z1 and z2.
        val channelBase = channel * EqualizerDsp.BAND_COUNT
        var band = 0
        while (band < activeCount) {
            val bandIndex = activeIndex[band]
            val cOffset = bandIndex * EqualizerDsp.COEFFS_PER_BAND
            val si = channelBase + bandIndex
            val y = coeffs[cOffset] * x + z1[si]
            // z1 must read the previous z2 before the next line overwrites it. Swapping these two
            // updates would feed the new z2 into z1.
            z1[si] = coeffs[cOffset + 1] * x - coeffs[cOffset + 3] * y + z2[si]
            z2[si] = coeffs[cOffset + 2] * x - coeffs[cOffset + 4] * y
            x = y
            band += 1
        }
        return x
    }

    /**
     * Highest boost (dB) of the cascade's combined response — the sum of the active bands'
     * magnitudes — sampled on a 192-point log-spaced grid over 20 Hz .. min(20 kHz, 0.45 * Fs).
     * Never below 0; returns 0 when no band is active or the range is empty.
     */
    fun peakBoostDb(): Double {
        if (activeCount == 0) return 0.0
        val firstHz = 20.0
        // At 48000 Hz the cap is 20000 Hz and each grid step multiplies the frequency by
        // 1000^(1/191) ≈ 1.0368. At 44100 Hz the cap is 19845 Hz.
        val lastHz = minOf(20_000.0, sampleRate * 0.45)
        if (lastHz <= firstHz) return 0.0
        val gridPoints = 192
        val ratio = (lastHz / firstHz).pow(1.0 / (gridPoints - 1))
        var frequencyHz = firstHz
        var peakSumDb = 0.0
        repeat(gridPoints) {
            // Adding per-band dB values equals the dB of the product of the cascade's magnitudes.
            var responseDb = 0.0
            repeat(activeCount) { band ->
                responseDb += EqualizerDsp.magnitudeDb(coeffs, activeIndex[band] * EqualizerDsp.COEFFS_PER_BAND, sampleRate, frequencyHz)
            }
            peakSumDb = maxOf(peakSumDb, responseDb)
            frequencyHz *= ratio
        }
        return peakSumDb
    }

    private companion object {
        /** Below this magnitude a delay-line value is flushed to exact zero — keeps every band's
         *  exponential decay out of the subnormal range during long silent tails. */
        const val DENORMAL_FLOOR = 1e-18
    }
}

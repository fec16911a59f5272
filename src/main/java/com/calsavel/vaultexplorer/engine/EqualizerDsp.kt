package com.calsavel.vaultexplorer.engine

/**
 * Pure-math part of the parametric equalizer DSP layer, kept separate from the
 * stateful [EqualizerFilterBank]: band layout, coefficient formula and magnitude response.
 */
internal object EqualizerDsp {
    /** Shared 10-band graphic-EQ layout. */
    val BAND_FREQUENCIES_HZ = doubleArrayOf(
        31.25, 62.5, 125.0, 250.0, 500.0, 1_000.0, 2_000.0, 4_000.0, 8_000.0, 16_000.0,
    )
    const val MAX_GAIN_DB = 12f
    /**
     * Must equal BAND_FREQUENCIES_HZ.size, because the filter bank sizes its coefficient, flag and
     * delay-line arrays from it.
     */
    const val BAND_COUNT = 10
    /**
     * The per-band layout is [b0, b1, b2, a1, a2], matching what peaking returns.
     */
    const val COEFFS_PER_BAND = 5
    const val BAND_Q = 1.4142135623730951
    private const val MAX_CENTER_FRACTION_OF_FS = 0.45

    /**
     * Per-band gains below this magnitude (dB) are treated as flat and skipped outright by
     * [EqualizerFilterBank.setGains] — a peaking biquad at 0 dB gain has identical numerator
     * and denominator, so running it through the `process()` loop per sample is wasted CPU.
     */
    const val NEGLIGIBLE_GAIN_DB = 0.05f

    /** A band is usable when its center frequency sits safely below Nyquist at this sample rate. */
    fun isBandUsable(effectiveSampleRate: Int, bandIndex: Int): Boolean {
        if (effectiveSampleRate <= 0) return false
        val centerHz = BAND_FREQUENCIES_HZ[bandIndex]
        // At 44100 Hz the limit is 19845 Hz, so all ten bands run. At 32000 Hz it is 14400 Hz, so
        // the 16 kHz band is skipped.
        return centerHz < effectiveSampleRate * MAX_CENTER_FRACTION_OF_FS
    }

    /**
     * RBJ peaking-EQ coefficients, already normalized by a0 (denominator leading coeff = 1).
     * Returned layout is [b0, b1, b2, a1, a2].
     */
    fun peaking(
        effectiveSampleRate: Int,
        centerFrequencyHz: Double,
        gainDb: Double,
        qFactor: Double = BAND_Q,
    ): DoubleArray {
        // Dividing by 40 rather than 20 gives the square root of the linear gain, because the
        // response at the center is gain squared. For +12 dB, gain ≈ 1.995 and the center
        // magnitude ≈ 3.98, which is 12 dB.
        val gain = Math.pow(10.0, gainDb / 40.0)
        val omega = 2.0 * Math.PI * centerFrequencyHz / effectiveSampleRate.toDouble()
        val sinOmega = Math.sin(omega)
        val cosOmega = Math.cos(omega)
        val alpha = sinOmega / (2.0 * qFactor)

        val b0n = 1.0 + alpha * gain
        val b1n = -2.0 * cosOmega
        val b2n = 1.0 - alpha * gain
        val a0n = 1.0 + alpha / gain
        val a1n = -2.0 * cosOmega
        val a2n = 1.0 - alpha / gain

        return doubleArrayOf(
            b0n / a0n,
            b1n / a0n,
            b2n / a0n,
            a1n / a0n,
            a2n / a0n,
        )
    }

    /**
     * Magnitude (dB) of a single biquad's `[b0, b1, b2, a1, a2]` (a0 already folded to 1,
     * as [peaking] produces) evaluated at z = e^{jω} for f = [frequencyHz]/Fs.
     * Used by [EqualizerFilterBank]'s cascade-level response queries.
     */
    fun magnitudeDb(
        coefficients: DoubleArray,
        offset: Int,
        effectiveSampleRate: Int,
        frequencyHz: Double,
    ): Double {
        val omega = 2.0 * Math.PI * frequencyHz / effectiveSampleRate.toDouble()
        val cosW = Math.cos(omega)
        val sinW = Math.sin(omega)
        val cos2W = Math.cos(2.0 * omega)
        val sin2W = Math.sin(2.0 * omega)

        val b0 = coefficients[offset]
        val b1 = coefficients[offset + 1]
        val b2 = coefficients[offset + 2]
        val a1 = coefficients[offset + 3]
        val a2 = coefficients[offset + 4]

        // Evaluates H(e^{jω}) by expanding e^{-jkω} into cos kω − j·sin kω, which is why the
        // imaginary parts are negated.
        val numReal = b0 + b1 * cosW + b2 * cos2W
        val numImag = -(b1 * sinW + b2 * sin2W)
        val denReal = 1.0 + a1 * cosW + a2 * cos2W
        val denImag = -(a1 * sinW + a2 * sin2W)

        val numeratorMag2 = numReal * numReal + numImag * numImag
        val denominatorMag2 = denReal * denReal + denImag * denImag
        // Working on squared magnitudes means 10·log10 here gives the same value as 20·log10 of
        // |H|.
        return 10.0 * Math.log10(numeratorMag2 / denominatorMag2)
    }
}

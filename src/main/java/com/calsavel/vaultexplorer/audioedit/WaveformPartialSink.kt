package com.calsavel.vaultexplorer.audioedit

/** Receives waveform partials: the peaks so far, their rate, and the newly filled bucket range. */
fun interface WaveformPartialSink {
    fun onPartial(peaks: ByteArray, bucketsPerSecond: Double, fromBucket: Int, toBucket: Int)
}

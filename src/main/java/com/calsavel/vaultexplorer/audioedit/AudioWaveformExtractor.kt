package com.calsavel.vaultexplorer.audioedit

object AudioWaveformExtractor {
    class CancelledException : Exception()
    class Result(val peaks: ByteArray, val peaksPerSecond: Double, val complete: Boolean)

    fun extract(
        open: () -> AudioSource,
        isCancelled: () -> Boolean,
        onProgress: (Float) -> Unit,
        onPartial: (ByteArray, Double, Int, Int) -> Unit,
    ): Result = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
}

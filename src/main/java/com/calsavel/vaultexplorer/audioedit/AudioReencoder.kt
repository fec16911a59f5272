package com.calsavel.vaultexplorer.audioedit

import java.io.File

object AudioReencoder {
    fun reencode(
        open: () -> AudioSource,
        ranges: List<LosslessAudioCutter.Range>,
        dest: File,
        isCancelled: () -> Boolean,
        onProgress: (Float) -> Unit,
        target: Int?,
    ): LosslessAudioCutter.CutResult = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
}

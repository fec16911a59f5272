package com.calsavel.vaultexplorer.engine

import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory

class AiffAwareExtractorsFactory(private val delegate: ExtractorsFactory) : ExtractorsFactory {
    override fun createExtractors(): Array<Extractor> = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
}

/*
 * Both overloads build a fresh array on each call, with a new AiffExtractor appended after the
 * wrapped factory's extractors, so no extractor instance is shared between media sources.
 */
package com.calsavel.vaultexplorer.engine

import android.net.Uri
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory

/** The delegate's extractors, AC3 made seekable (as [SeekableAc3ExtractorsFactory]), plus [AiffExtractor]. */
class AiffAwareExtractorsFactory(delegate: ExtractorsFactory) : ExtractorsFactory {
    private val seekable = SeekableAc3ExtractorsFactory(delegate)

    override fun createExtractors(): Array<Extractor> = seekable.createExtractors() + AiffExtractor()

    override fun createExtractors(uri: Uri, responseHeaders: Map<String, List<String>>): Array<Extractor> =
        seekable.createExtractors(uri, responseHeaders) + AiffExtractor()
}

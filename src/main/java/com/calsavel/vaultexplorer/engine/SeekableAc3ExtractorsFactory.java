/*
 * Decorates another ExtractorsFactory so that each Ac3Extractor it creates is wrapped in a
 * SeekableAc3Extractor. Both creation methods share wrap, which returns a new array in the same
 * order and passes every other extractor through unchanged.
 */
package com.calsavel.vaultexplorer.engine;

import android.net.Uri;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.ts.Ac3Extractor;

import java.util.List;
import java.util.Map;

public final class SeekableAc3ExtractorsFactory implements ExtractorsFactory {
    private final ExtractorsFactory delegate;

    public SeekableAc3ExtractorsFactory(ExtractorsFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public Extractor[] createExtractors() {
        Extractor[] extractors = delegate.createExtractors();
        return wrap(extractors);
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map<String, List<String>> responseHeaders) {
        Extractor[] extractors = delegate.createExtractors(uri, responseHeaders);
        return wrap(extractors);
    }

    private Extractor[] wrap(Extractor[] extractors) {
        Extractor[] wrapped = new Extractor[extractors.length];
        for (int i = 0; i < extractors.length; i++) {
            Extractor extractor = extractors[i];
            // The check is by type, so subclasses of Ac3Extractor are wrapped too.
            if (extractor instanceof Ac3Extractor) {
                extractor = new SeekableAc3Extractor((Ac3Extractor) extractor);
            }
            wrapped[i] = extractor;
        }
        return wrapped;
    }
}

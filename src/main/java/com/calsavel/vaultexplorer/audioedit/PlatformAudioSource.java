/*
 * Implements AudioSource by passing every call straight to the wrapped MediaExtractor, with no
 * state or checks of its own.
 */
package com.calsavel.vaultexplorer.audioedit;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/** [AudioSource] over the Android [MediaExtractor]. */
public final class PlatformAudioSource implements AudioSource {

    private final MediaExtractor extractor;

    public PlatformAudioSource(MediaExtractor extractor) {
        this.extractor = extractor;
    }

    @Override
    public int getTrackCount() {
        return extractor.getTrackCount();
    }

    @Override
    public MediaFormat getTrackFormat(int index) {
        return extractor.getTrackFormat(index);
    }

    @Override
    public void selectTrack(int index) {
        extractor.selectTrack(index);
    }

    @Override
    public void seekTo(long timeUs, int mode) {
        extractor.seekTo(timeUs, mode);
    }

    @Override
    public int readSampleData(ByteBuffer buffer, int offset) {
        // Returns the extractor's byte count, which is -1 when no sample is left.
        return extractor.readSampleData(buffer, offset);
    }

    @Override
    public int getSampleTrackIndex() {
        return extractor.getSampleTrackIndex();
    }

    @Override
    public long getSampleTime() {
        // The extractor reports -1 here once no sample is available.
        return extractor.getSampleTime();
    }

    @Override
    public int getSampleFlags() {
        return extractor.getSampleFlags();
    }

    @Override
    public boolean advance() {
        // A false result means the extractor has no further sample to move to.
        return extractor.advance();
    }

    @Override
    public void release() {
        // Frees the extractor, so no other method may be called afterwards.
        extractor.release();
    }
}

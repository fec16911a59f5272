/*
 * Adapts a Media3 MediaExtractorCompat to AudioSource by forwarding each call unchanged to the
 * wrapped extractor. This lets waveform decoding run against the extractor through the interface.
 * release releases that extractor, so the adapter owns it from construction on.
 */
package com.calsavel.vaultexplorer.audioedit;

import android.media.MediaFormat;

import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.MediaExtractorCompat;

import java.nio.ByteBuffer;

public final class Media3AudioSource implements AudioSource {
    private final MediaExtractorCompat extractor;

    public Media3AudioSource(MediaExtractorCompat extractor) {
        this.extractor = extractor;
    }

    @Override
    public int getTrackCount() {
        return this.extractor.getTrackCount();
    }

    @Override
    public MediaFormat getTrackFormat(int index) {
        return this.extractor.getTrackFormat(index);
    }

    @Override
    public void selectTrack(int track) {
        this.extractor.selectTrack(track);
    }

    @Override
    public int readSampleData(ByteBuffer buffer, int offset) {
        // The extractor's checked InsufficientCapacityException, raised when a sample doesn't fit
        // the buffer, is rethrown unchecked with the same message, so the interface method needs
        // no throws clause.
        try {
            return this.extractor.readSampleData(buffer, offset);
        } catch (DecoderInputBuffer.InsufficientCapacityException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public long getSampleTime() {
        return this.extractor.getSampleTime();
    }

    @Override
    public int getSampleTrackIndex() {
        return this.extractor.getSampleTrackIndex();
    }

    @Override
    public int getSampleFlags() {
        return this.extractor.getSampleFlags();
    }

    @Override
    public boolean advance() {
        return this.extractor.advance();
    }

    @Override
    public void seekTo(long timeUs, int mode) {
        this.extractor.seekTo(timeUs, mode);
    }

    @Override
    public void release() {
        this.extractor.release();
    }
}

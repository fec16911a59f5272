/*
 * Abstracts a demuxer over one media input: select a track, seek, then read samples one at a time
 * with their time, track and flags, calling advance between reads.
 */
package com.calsavel.vaultexplorer.audioedit;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface AudioSource {
    boolean advance();

    int getSampleFlags();

    long getSampleTime();

    int getSampleTrackIndex();

    int getTrackCount();

    MediaFormat getTrackFormat(int index);

    int readSampleData(ByteBuffer buffer, int offset);

    void release();

    void seekTo(long timeUs, int mode);

    void selectTrack(int track);
}

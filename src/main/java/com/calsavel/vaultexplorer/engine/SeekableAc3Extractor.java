/*
 * Wraps Ac3Extractor and publishes a constant-bitrate seek map in place of its own. init gives the
 * inner extractor a HoldingOutput, which holds back the inner seek map and wraps each track in a
 * ShiftedTrack. When the first track format arrives, sendSeekMap publishes a
 * ConstantBitrateSeekMap built from the format's bitrate and from the input length and start
 * position recorded on the first read. Without those it uses the held map or an unseekable one.
 * After each seek, every sample time from the inner extractor is shifted by the seek time.
 */
package com.calsavel.vaultexplorer.engine;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.ConstantBitrateSeekMap;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.ts.Ac3Extractor;

import java.io.IOException;
import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SeekableAc3Extractor implements Extractor {
    private final Ac3Extractor inner;
    private ExtractorOutput output;
    private SeekMap heldSeekMap;
    /**
     * The input position at the first read, used as the data start of the seek map.
     */
    private long firstFrameBytePosition;
    private long inputLength;
    /**
     * Added to every sample time; it is 0 until the first seek.
     */
    private long timeOffsetUs;
    private boolean firstReadDone;
    /**
     * Set by the first format; later formats publish no seek map.
     */
    private boolean seekMapSent;

    public SeekableAc3Extractor() {
        this(null, 1, null);
    }

    public SeekableAc3Extractor(Ac3Extractor inner, int mask, DefaultConstructorMarker marker) {
        // When bit 0 of mask is set, a new Ac3Extractor replaces the given inner; the no-argument
        // constructor passes mask 1.
        this((mask & 1) != 0 ? new Ac3Extractor() : inner);
    }

    public SeekableAc3Extractor(Ac3Extractor inner) {
        this.inner = inner;
        this.inputLength = C.LENGTH_UNSET;
    }

    public final class ShiftedTrack implements TrackOutput {
        private final TrackOutput delegate;

        public ShiftedTrack(TrackOutput delegate) {
            this.delegate = delegate;
        }

        @Override
        public void format(Format format) {
            // The seek map goes out before the delegate sees the format.
            sendSeekMap(format);
            delegate.format(format);
        }

        @Override
        public int sampleData(DataReader input, int length, boolean allowEndOfInput, int sampleDataPart) throws IOException {
            return delegate.sampleData(input, length, allowEndOfInput, sampleDataPart);
        }

        @Override
        public void sampleData(ParsableByteArray data, int length, int sampleDataPart) {
            delegate.sampleData(data, length, sampleDataPart);
        }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
            // After seek(position, 5000000), a sample the inner extractor times at 20000 µs is
            // passed on at 5020000 µs.
            delegate.sampleMetadata(timeUs + timeOffsetUs, flags, size, offset, cryptoData);
        }

        @Override
        public void durationUs(long durationUs) {
            delegate.durationUs(durationUs);
        }
    }

    public final class HoldingOutput implements ExtractorOutput {
        private final ExtractorOutput delegate;

        public HoldingOutput(ExtractorOutput delegate) {
            this.delegate = delegate;
        }

        @Override
        public TrackOutput track(int id, int type) {
            return new ShiftedTrack(Objects.requireNonNull(delegate.track(id, type)));
        }

        @Override
        public void endTracks() {
            delegate.endTracks();
        }

        // The inner extractor's seek map is held back until the first format is known.
        @Override
        public void seekMap(SeekMap seekMap) {
            heldSeekMap = seekMap;
        }
    }

    private void sendSeekMap(Format format) {
        if (seekMapSent) return;
        seekMapSent = true;

        int resolvedBitrate = C.RATE_UNSET_INT;
        // The first positive value wins, in the order average, peak, then plain bitrate; with none
        // of them positive, the fallback map is used.
        int[] candidates = {format.averageBitrate, format.peakBitrate, format.bitrate};
        Integer bitrate = null;
        for (int value : candidates) {
            if (value > 0) {
                bitrate = value;
                break;
            }
        }
        if (bitrate != null) {
            resolvedBitrate = bitrate;
        }

        SeekMap seekMap;
        if (resolvedBitrate > 0 && inputLength > 0) {
            // Frame size C.LENGTH_UNSET means unknown. With 10,000,000 bytes after the first frame
            // at 640,000 bit/s, the map spans 125 s.
            seekMap = new ConstantBitrateSeekMap(inputLength, firstFrameBytePosition, resolvedBitrate, C.LENGTH_UNSET);
        } else {
            // C.TIME_UNSET means unknown duration.
            seekMap = heldSeekMap != null ? heldSeekMap : new SeekMap.Unseekable(C.TIME_UNSET);
        }
        if (output == null) {
            // Throws if init has not set output.
            Intrinsics.throwUninitializedPropertyAccessException("output");
        }
        output.seekMap(seekMap);
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        return inner.sniff(input);
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
        inner.init(new HoldingOutput(output));
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
        if (!firstReadDone) {
            firstReadDone = true;
            // Recorded only on the first read, so reads after a seek do not move the seek map's
            // origin.
            firstFrameBytePosition = input.getPosition();
            // This can be C.LENGTH_UNSET for input of unknown length, which sends sendSeekMap to
            // the fallback map.
            inputLength = input.getLength();
        }
        return inner.read(input, seekPosition);
    }

    @Override
    public void seek(long position, long timeUs) {
        timeOffsetUs = timeUs;
        inner.seek(position, timeUs);
    }

    @Override
    public void release() {
        inner.release();
    }

    @Override
    public Extractor getUnderlyingImplementation() {
        return inner;
    }
}

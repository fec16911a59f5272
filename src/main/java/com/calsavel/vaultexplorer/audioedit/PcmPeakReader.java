/*
 * Turns chunks of decoded PCM bytes into per-frame peak amplitudes in 0..1 and hands them to the
 * accumulator with absolute frame numbers. Callers set encoding, channels and stride, then call
 * consume once per chunk. Each call reads whole frames from the given byte range and advances
 * frameIndex by their count, so the next chunk continues the numbering. Only every stride-th
 * absolute frame is measured, and it reports the largest magnitude across its channels. 16-bit
 * data goes through consume16 with a reused scratch array; other formats are read sample by
 * sample.
 */
package com.calsavel.vaultexplorer.audioedit;

import android.media.AudioFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Reads raw PCM out of a decoded audio buffer and feeds amplitudes to a
 *  [PeakAccumulator]. 16-bit PCM is bulk-decoded into a typed short array; the
 *  generalized path covers other PCM widths and float. [frameIndex] tracks the
 *  absolute frame position. */
public final class PcmPeakReader {

    /**
     * Receives each sampled frame's amplitude, keyed by absolute frame number.
     */
    private final PeakAccumulator accumulator;

    private int encoding = AudioFormat.ENCODING_PCM_16BIT;
    private int channels = 2;
    /**
     * Only every stride-th frame is measured; consume treats values below 1 as 1.
     */
    private int stride = 1;
    /**
     * Absolute number of the first frame in the next chunk; consume adds each chunk's whole-frame
     * count.
     */
    private long frameIndex = 0L;

    // Reusable buffer that consume16 bulk-decodes each chunk's 16-bit samples into.
    private short[] scratch = new short[0];

    public PcmPeakReader(PeakAccumulator accumulator) {
        this.accumulator = accumulator;
    }

    public final int getEncoding() {
        return encoding;
    }

    public final void setEncoding(int encoding) {
        this.encoding = encoding;
    }

    public final int getChannels() {
        return channels;
    }

    public final void setChannels(int channels) {
        this.channels = channels;
    }

    public final int getStride() {
        return stride;
    }

    public final void setStride(int stride) {
        this.stride = stride;
    }

    public final long getFrameIndex() {
        return frameIndex;
    }

    public final void setFrameIndex(long frameIndex) {
        this.frameIndex = frameIndex;
    }

    public final void consume(ByteBuffer out, int offset, int length) {
        Integer knownBytesPerSample = AudioEditMath.INSTANCE.bytesPerSample(encoding);
        // An unrecognized encoding skips the whole chunk without advancing frameIndex.
        if (knownBytesPerSample == null) {
            return;
        }
        int bytesPerSample = knownBytesPerSample.intValue();
        int channels = Math.max(1, this.channels);
        int bytesPerFrame = bytesPerSample * channels;
        // A trailing partial frame is dropped; for example, 16-bit stereo (4 bytes per frame) with
        // length 1026 gives 256 frames.
        int frames = length / bytesPerFrame;
        boolean bigEndian = AudioEditMath.INSTANCE.isBigEndian(encoding);
        int enc = AudioEditMath.INSTANCE.littleEndianOf(encoding);
        int stride = Math.max(1, this.stride);
        if (enc == AudioFormat.ENCODING_PCM_16BIT) {
            consume16(out, offset, frames, channels, bigEndian, stride);
            // consume16 numbers its frames from the old frameIndex, so the advance must come after
            // it returns.
            frameIndex += frames;
            return;
        }
        // Generalized path (8-bit + 24/32-bit PCM, float). Same stride/mono
        // semantics; amplitude normalized 0..1.
        ByteBuffer bb = out.duplicate().order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        ((Buffer) bb).limit(offset + length);
        // The phase keeps sampled frames on absolute multiples of stride across chunks; with
        // stride 4 and frameIndex 10, 10%4 is 2 and (4-2)%4 is 2, so the first sampled frame is
        // absolute 12.
        int f = (int) ((stride - (frameIndex % stride)) % stride);
        while (true) {
            if (f >= frames) {
                break;
            }
            float mono = 0.0f;
            int p = offset + (f * bytesPerFrame);
            for (int c = 0; c < channels; c++) {
                float s = 0.0f;
                switch (enc) {
                    case AudioFormat.ENCODING_PCM_16BIT:
                        s = ((float) bb.getShort(p)) / 32768.0f;
                        break;
                    case AudioFormat.ENCODING_PCM_8BIT:
                        // 8-bit PCM is unsigned and centred on 128, so the distance from 128
                        // divided by 128 gives 0..1.
                        s = ((float) Math.abs((bb.get(p) & 255) - 128)) / 128.0f;
                        break;
                    case AudioFormat.ENCODING_PCM_FLOAT:
                        s = Math.abs(bb.getFloat(p));
                        break;
                    case AudioFormat.ENCODING_PCM_24BIT_PACKED:
                        s = ((float) PcmConvert.INSTANCE.int24(bb, p, bigEndian)) / 8388608.0f;
                        break;
                    case AudioFormat.ENCODING_PCM_32BIT:
                        // Widening to long before abs keeps Integer.MIN_VALUE from staying
                        // negative.
                        s = ((float) Math.abs((long) bb.getInt(p))) / 2.1474836E9f;
                        break;
                }
                // The frame's value is the loudest channel, not the average.
                float norm = Math.abs(s);
                if (norm > mono) {
                    mono = norm;
                }
                p += bytesPerSample;
            }
            accumulator.add(frameIndex + f, mono);
            f += stride;
        }
        frameIndex += frames;
    }

    private final void consume16(ByteBuffer out, int from, int frames, int channels, boolean bigEndian, int stride) {
        int nSamples = frames * channels;
        if (nSamples > 0) {
            if (scratch.length < nSamples) {
                scratch = new short[nSamples];
            }
            // A duplicate has its own position, limit and byte order, so the caller's buffer state
            // is left unchanged.
            ByteBuffer bb = out.duplicate().order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            ((Buffer) bb).limit(from + (nSamples * 2));
            ((Buffer) bb).position(from);
            // Bulk-reads nSamples shorts starting at byte offset from, in the chosen byte order.
            bb.asShortBuffer().get(scratch, 0, nSamples);
            int k = (int) ((stride - (frameIndex % stride)) % stride);
            while (k < frames) {
                int p = k * channels;
                int mono = 0;
                for (int c = 0; c < channels; c++) {
                    int v = scratch[p + c];
                    if (v < 0) {
                        v = -v;
                    }
                    if (v > mono) {
                        mono = v;
                    }
                }
                // Dividing by 32768 maps -32768 to 1.0; frameIndex + k is absolute because consume
                // advances frameIndex only after this returns.
                accumulator.add(frameIndex + k, ((float) mono) / 32768.0f);
                k += stride;
            }
        }
    }
}

/*
 * Converts raw PCM in several encodings to interleaved signed 16-bit samples. toPcm16 looks up the
 * sample width and byte order, then walks the frames. For each kept channel it calls sample16,
 * which reads one sample and scales it to 16 bits; int24 assembles packed 3-byte values.
 */
package com.calsavel.vaultexplorer.audioedit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kotlin.ranges.RangesKt;

public final class PcmConvert {
    public static final PcmConvert INSTANCE = new PcmConvert();

    private PcmConvert() {
    }

    /**
     * Encoding 2 reads a short as is. Encoding 3 recentres an unsigned byte and shifts it up, so
     * 255 becomes 32512 and 0 becomes -32768. Encoding 4 clamps a float to [-1, 1] and scales it
     * by 32767, so 0.5 gives 16383. Encoding 21 keeps the top 16 of 24 bits and encoding 22 the
     * top 16 of 32. Any other encoding gives 0.
     */
    private final short sample16(ByteBuffer buffer, int offset, int encoding, boolean bigEndian) {
        return (short) (encoding != 2 ? encoding != 3 ? encoding != 4 ? encoding != 21 ? encoding != 22 ? (short) 0 : buffer.getInt(offset) >> 16 : int24(buffer, offset, bigEndian) >> 8 : (int) (RangesKt.coerceIn(buffer.getFloat(offset), -1.0f, 1.0f) * ((float) Short.MAX_VALUE)) : (((int) buffer.get(offset)) & 255) - 128 << 8 : buffer.getShort(offset));
    }

    /**
     * Only the most significant byte is left unmasked, so its sign extends. For example,
     * little-endian FF FF 7F gives 0x7FFFFF and FF FF FF gives -1.
     */
    public final int int24(ByteBuffer buffer, int offset, boolean bigEndian) {
        return bigEndian ? (buffer.get(offset) << 16) | ((buffer.get(offset + 1) & 255) << 8) | (buffer.get(offset + 2) & 255) : (buffer.get(offset) & 255) | ((buffer.get(offset + 1) & 255) << 8) | (buffer.get(offset + 2) << 16);
    }

    /**
     * channels sets the frame stride in the buffer, while channelCount is how many leading
     * channels are kept, so out needs frameCount × channelCount slots. An encoding with no known
     * sample width throws.
     */
    public final void toPcm16(ByteBuffer buffer, int offset, int encoding, int channels, int channelCount, int firstFrame, int frameCount, short[] out) {
        Integer bpsBoxed = AudioEditMath.INSTANCE.bytesPerSample(encoding);
        if (bpsBoxed != null) {
            int bps = bpsBoxed.intValue();
            boolean bigEndian = AudioEditMath.INSTANCE.isBigEndian(encoding);
            int normalized = AudioEditMath.INSTANCE.littleEndianOf(encoding);
            // The duplicate gets its own byte order without changing the caller's buffer.
            ByteBuffer view = buffer.duplicate().order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            int frameBytes = channels * bps;
            int frameBase = (firstFrame * frameBytes) + offset;
            int outIndex = 0;
            int frame = 0;
            while (frame < frameCount) {
                for (int channel = 0; channel < channelCount; channel++) {
                    out[outIndex++] = sample16(view, (channel * bps) + frameBase, normalized, bigEndian);
                }
                frameBase += frameBytes;
                frame++;
            }
            return;
        }
        throw new IllegalArgumentException("Unsupported PCM encoding " + encoding);
    }
}

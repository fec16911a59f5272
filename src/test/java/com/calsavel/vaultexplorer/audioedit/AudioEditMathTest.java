/*
 * Checks the pure arithmetic behind audio cutting. It covers PCM encoding codes, how a cut is
 * planned from a MIME type and extension, conversion between microsecond stamps and frame numbers,
 * byte slices of a PCM buffer, byte swapping, the 44-byte WAV header and waveform sampling
 * geometry. Every check goes through the single shared `M` instance with fixed inputs, so the
 * tests share no state and can run in any order.
 */
package com.calsavel.vaultexplorer.audioedit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kotlin.Pair;

/** The rules of AudioEditMath the cutter, the peaks readers and the WAV writer rest on. */
public class AudioEditMathTest {
    /**
     * All tests call the one shared object instance rather than constructing their own.
     */
    private static final AudioEditMath M = AudioEditMath.INSTANCE;

    @Test
    public void pcmEncodings() {
        // code, bytes per sample, big-endian, little-endian form, float (AiffExtractor's codes included)
        int[][] table = {
                {3, 1, 0, 3, 0}, {2, 2, 0, 2, 0}, {21, 3, 0, 21, 0}, {22, 4, 0, 22, 0}, {4, 4, 0, 4, 1},
                {0x10000000, 2, 1, 2, 0}, {0x50000000, 3, 1, 21, 0}, {0x60000000, 4, 1, 22, 0},
                {0x71000000, 4, 1, 4, 1}, {0x72000000, 8, 1, 0x72000000, 1},
        };
        // Each row is read by column: code, bytes per sample, 1 for big-endian, the matching
        // little-endian code, and 1 for float. For example, 0x50000000 must map to 3 bytes,
        // big-endian, little-endian twin 21, not float.
        for (int[] row : table) {
            assertEquals("bytes of " + row[0], (Integer) row[1], M.bytesPerSample(row[0]));
            assertEquals(row[2] == 1, M.isBigEndian(row[0]));
            assertEquals(row[3], M.littleEndianOf(row[0]));
            assertEquals(row[4] == 1, M.isFloat(row[0]));
        }
        // An unknown code yields null rather than a guessed size, while a missing code (null)
        // falls back to 2 bytes.
        assertNull(M.bytesPerSample(5));
        assertEquals((Integer) 2, M.bytesPerSample(null)); // no pcm-encoding key: 16-bit
    }

    @Test
    public void outputPlans() {
        // The second argument is matched case-insensitively, as "MP3" still plans an mp3 output.
        assertSupported(AudioContainer.WAV, "wav", M.planOutput("audio/raw", "wav", 35, false));
        assertSupported(AudioContainer.MP4, "m4a", M.planOutput("audio/mp4a-latm", "aac", 35, false));
        assertSupported(AudioContainer.MP3, "mp3", M.planOutput("audio/mpeg", "MP3", 35, false));
        assertSupported(AudioContainer.AC3, "ac3", M.planOutput("audio/ac3", "ac3", 35, false));
        assertSupported(AudioContainer.OGG, "opus", M.planOutput("audio/opus", "opus", 35, false));
        // The same opus input lands in a different container depending only on the third argument:
        // 35 gives OGG with "opus", 28 gives WEBM with "webm".
        assertSupported(AudioContainer.WEBM, "webm", M.planOutput("audio/opus", "opus", 28, false));
        // FLAC is not copied as-is: it is planned as a re-encode whose file gets the m4a
        // extension.
        AudioCutPlan flac = M.planOutput("audio/flac", "flac", 35, false);
        assertEquals("m4a", ((AudioCutPlan.Reencode) flac).getExtension());
        // A missing MIME type and a video MIME type both end up Unsupported rather than throwing.
        assertTrue(M.planOutput(null, "bin", 35, false) instanceof AudioCutPlan.Unsupported);
        assertTrue(M.planOutput("video/avc", "mp4", 35, false) instanceof AudioCutPlan.Unsupported);

        // `reencodeIssue` returns null when re-encoding is possible. Otherwise it returns a
        // message naming the problem: a missing rate, a missing channel count, or the offending
        // rate itself.
        assertNull(M.reencodeIssue(44100, 6));
        assertTrue(M.reencodeIssue(null, 2).contains("sample rate"));
        assertTrue(M.reencodeIssue(44100, null).contains("channel"));
        assertTrue(M.reencodeIssue(192000, 2).contains("192000"));
    }

    @Test
    public void framesAndSlices() {
        // Sources stamp frame f with floor(f * 1e6 / rate); the frame comes back exactly.
        for (int rate : new int[]{8000, 44100, 48000, 96000}) {
            for (long f : new long[]{0, 1, 441, 44099, 123_456_789L}) {
                // The trip back cannot simply floor. At 44100 Hz frame 1 is stamped 22 us, and 22
                // * 44100 / 1e6 is only 0.97, yet it must give frame 1.
                assertEquals(f, M.usToFrame(f * 1_000_000L / rate, rate));
            }
        }
        // A buffer of frames 100..109 (4 bytes each).
        assertEquals(new Pair<>(0, 40), M.pcmSlice(100, 40, 4, 0, Long.MAX_VALUE));
        assertEquals(new Pair<>(12, 28), M.pcmSlice(100, 40, 4, 103, 107));
        // 38 bytes hold 9 whole frames, so the end offset stops at 36.
        assertEquals(new Pair<>(0, 36), M.pcmSlice(100, 38, 4, 0, 200)); // partial frame left out
        // A range starting at frame 110 (just past the buffer) or ending at frame 100 (the first
        // frame, exclusive) overlaps nothing and gives null.
        assertNull(M.pcmSlice(100, 40, 4, 110, 120));
        assertNull(M.pcmSlice(100, 40, 4, 50, 100));

        byte[] buf = {1, 2, 3, 4, 5, 6, 7};
        // Every whole 3-byte sample within the 7 given bytes is reversed in place; the one
        // trailing byte that does not fill a sample stays put.
        M.swapSampleBytes(buf, 7, 3);
        assertArrayEquals(new byte[]{3, 2, 1, 6, 5, 4, 7}, buf);
    }

    @Test
    public void wavHeader() {
        // 48 kHz, 2 channels, 3 bytes per sample, integer PCM and 1000 data bytes. The RIFF size
        // is 36 + 1000 = 1036, the block align is 2 * 3 = 6, the byte rate is 48000 * 6 and the
        // bit depth is 24.
        ByteBuffer h = ByteBuffer.wrap(M.wavHeader(48000, 2, 3, false, 1000)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44, h.capacity());
        assertEquals("RIFF", new String(h.array(), 0, 4));
        assertEquals(1036, h.getInt(4));
        assertEquals("WAVEfmt ", new String(h.array(), 8, 8));
        assertEquals(16, h.getInt(16));
        assertEquals(1, h.getShort(20));
        assertEquals(2, h.getShort(22));
        assertEquals(48000, h.getInt(24));
        assertEquals(48000 * 6, h.getInt(28));
        assertEquals(6, h.getShort(32));
        assertEquals(24, h.getShort(34));
        assertEquals("data", new String(h.array(), 36, 4));
        assertEquals(1000, h.getInt(40));
        // With the float flag the format tag becomes 3 instead of 1. The RIFF size 36 + 0xFFFFFFDB
        // is exactly 0xFFFFFFFF, which is read back unsigned by masking.
        ByteBuffer f = ByteBuffer.wrap(M.wavHeader(8000, 1, 4, true, 0xFFFFFFDBL)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(3, f.getShort(20));
        assertEquals(0xFFFFFFFFL, f.getInt(4) & 0xFFFFFFFFL);
    }

    @Test
    public void waveformGeometry() {
        // Overview: one window a second, 1 to 400; about 64 frames read per bucket.
        assertEquals(1, M.overviewWindowCount(100_000));
        assertEquals(400, M.overviewWindowCount(3_600_000_000L));
        // 44100 / 100.0 is 441 frames, and 441 / 64 is about 6.9, which is taken down to 6. At
        // 8000 and 200.0 there are only 40 frames, so the stride stays at its floor of 1, and even
        // a zero rate never gives a stride below 1.
        assertEquals(6, M.strideFor(44100, 100.0));
        assertEquals(1, M.strideFor(8000, 200.0));
        assertFalse(M.strideFor(0, 100.0) < 1);
    }

    /**
     * Casting to Supported makes a Reencode or Unsupported plan fail the test with a
     * ClassCastException.
     */
    private static void assertSupported(AudioContainer container, String ext, AudioCutPlan plan) {
        assertEquals(container, ((AudioCutPlan.Supported) plan).getContainer());
        assertEquals(ext, ((AudioCutPlan.Supported) plan).getExtension());
    }
}

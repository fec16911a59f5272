/*
 * Parses AIFF and AIFF-C streams for Media3 and passes their sample bytes through as raw PCM on
 * one audio track. read() runs a three-state machine. It first checks the FORM header, then walks
 * chunks until both COMM (the format) and SSND (where the samples sit) are known, in either order.
 * startSampleData then publishes the format and seek map and switches to reading samples. Samples
 * go out in whole-frame batches of about a tenth of a second, with 8-bit data sign-flipped on the
 * way. init must run before read, because startSampleData needs the ExtractorOutput and the track
 * it creates.
 */
package com.calsavel.vaultexplorer.engine;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.ParserException;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;
import androidx.media3.extractor.TrackOutput;

import java.io.EOFException;
import java.io.IOException;


public final class AiffExtractor implements Extractor {
    /**
     * Covers the four-byte chunk ID and the four-byte unsigned size that readChunk reads before
     * each chunk body.
     */
    @Deprecated
    public static final int CHUNK_HEADER_SIZE = 8;
    /**
     * Covers the FORM ID, a four-byte size that readFormType skips, and the four-byte form type.
     */
    @Deprecated
    public static final int FORM_HEADER_SIZE = 12;
    @Deprecated
    public static final int ID_AIFC = 1095321155;
    @Deprecated
    public static final int ID_AIFF = 1095321158;
    @Deprecated
    public static final int ID_COMM = 1129270605;
    @Deprecated
    public static final int ID_FL32_LOWER = 1718367026;
    @Deprecated
    public static final int ID_FL32_UPPER = 1179398962;
    @Deprecated
    public static final int ID_FL64_LOWER = 1718367796;
    @Deprecated
    public static final int ID_FL64_UPPER = 1179399732;
    @Deprecated
    public static final int ID_FORM = 1179603533;
    @Deprecated
    public static final int ID_NONE = 1313820229;
    @Deprecated
    public static final int ID_SOWT = 1936684916;
    @Deprecated
    public static final int ID_SSND = 1397968452;
    @Deprecated
    public static final int ID_TWOS = 1953984371;
    /**
     * Upper bound for the channel count that parseComm accepts; the lower bound is 1.
     */
    @Deprecated
    public static final int MAX_CHANNELS = 8;
    /**
     * Caps the COMM buffer, whose length comes from the chunk's own size field.
     */
    @Deprecated
    public static final long MAX_COMM_SIZE = 1024L;
    /**
     * Unknown chunks whose padded size is at most this are skipped in place; larger ones are
     * passed over with RESULT_SEEK.
     */
    @Deprecated
    public static final long MAX_SKIP_BYTES = 65536L;
    @Deprecated
    public static final int STATE_READING_CHUNKS = 1;
    @Deprecated
    public static final int STATE_READING_FILE_HEADER = 0;
    @Deprecated
    public static final int STATE_READING_SAMPLES = 2;
    /**
     * Divides one second of bytes into output samples, e.g. 44100 Hz stereo 16-bit gives
     * 44100*4/10 = 17640 bytes per sample.
     */
    @Deprecated
    public static final int TARGET_SAMPLES_PER_SECOND = 10;
    /**
     * Also compared against ExtractorInput.getLength(), which returns -1 when the stream length is
     * not known.
     */
    @Deprecated
    public static final long UNSET = -1L;
    /**
     * An SSND size equal to this, or zero, is taken to mean the data runs to the end of the
     * stream.
     */
    @Deprecated
    public static final long UINT_MAX = 4294967295L;
    private static final Companion Companion = new Companion();
    private boolean isAifc;
    private ExtractorOutput extractorOutput;
    private int state;
    /**
     * Sized in startSampleData: targetSampleSizeBytes long for 8-bit data, empty otherwise.
     */
    private byte[] signFlipScratch = new byte[0];
    private int bytesPerFrame;
    /**
     * Absolute position of the first sample byte, which is after the SSND offset has been applied.
     */
    private long ssndStart = UNSET;
    /**
     * Byte count of the SSND sample data; together with ssndStart it marks that SSND has been
     * seen.
     */
    private long ssndSize = UNSET;
    /**
     * Set only when startSampleData succeeds. A value other than UNSET tells readFileHeader and
     * seek that the data range is known and need not be parsed again.
     */
    private long dataStartPosition = UNSET;
    /**
     * Exclusive end of the sample data, clipped to the stream length and the COMM frame count.
     */
    private long dataEndPosition = UNSET;

    private CommInfo comm;
    /**
     * Frames committed since the last seek; with startTimeUs this gives each sample's timestamp.
     */
    private long outputFrameCount;
    /**
     * Bytes already handed to the track but not yet committed. After each commit this is less than
     * bytesPerFrame.
     */
    private int pendingOutputBytes;
    private int sampleRate;
    private boolean flipSignBit;

    private TrackOutput trackOutput;
    /**
     * Timestamp base passed to seek, so frame counting restarts from there.
     */
    private long startTimeUs;
    private int targetSampleSizeBytes;

    /**
     * Unpacks the four bytes, most significant first, into characters so that an unsupported
     * compression type shows as text in the exception message.
     */
    private final String fourCcToString(int fourCc) {
        return new String(new char[]{(char) ((fourCc >> 24) & 255), (char) ((fourCc >> 16) & 255), (char) ((fourCc >> 8) & 255), (char) (fourCc & 255)});
    }

    /**
     * Reads the COMM fields in order: channels (2 bytes), frame count (4), bits (2) and sample
     * rate (10). AIFF-C adds a 4-byte compression type, so the fields total 18 or 22 bytes, the
     * minimums readChunk enforces.
     */
    private final CommInfo parseComm(ParsableByteArray parsableByteArray) throws ParserException {
        int compression;
        int channels = parsableByteArray.readUnsignedShort();
        long frames = parsableByteArray.readUnsignedInt();
        int bits = parsableByteArray.readUnsignedShort();
        double sampleRate = readExtendedSampleRate(parsableByteArray);
        // Plain AIFF has no compression field; ID_NONE sends it down the big-endian integer path
        // in resolveLayout.
        if (this.isAifc) {
            compression = parsableByteArray.readInt();
        } else {
            compression = ID_NONE;
        }
        if (1 > channels || channels > MAX_CHANNELS) {
            throw ParserException.createForUnsupportedContainerFeature("AIFF channel count: " + channels);
        }
        // Accepts rates from 1 to 768000 Hz; a NaN rate also fails this comparison.
        if (!(1.0d <= sampleRate && sampleRate <= 768000.0d)) {
            throw ParserException.createForMalformedContainer("Invalid AIFF sample rate: " + sampleRate, null);
        }
        if (Double.isNaN(sampleRate)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        int roundedSampleRate = sampleRate > 2.147483647E9d ? Integer.MAX_VALUE
                : sampleRate < -2.147483648E9d ? Integer.MIN_VALUE
                : (int) Math.round(sampleRate);
        return new CommInfo(channels, frames, bits, roundedSampleRate, compression);
    }

    /**
     * Handles one chunk per call. COMM is parsed, SSND's data location is recorded, and any other
     * chunk is skipped. Once both COMM and SSND are known, this returns whatever startSampleData
     * returns.
     */
    private final int readChunk(ExtractorInput extractorInput, PositionHolder positionHolder) throws IOException {
        long ssndDataSize;
        ParsableByteArray chunkHeader = new ParsableByteArray(CHUNK_HEADER_SIZE);
        readFullyOrThrow(extractorInput, chunkHeader.getData(), CHUNK_HEADER_SIZE, "Missing COMM or SSND chunk");
        int chunkId = chunkHeader.readInt();
        long chunkSize = chunkHeader.readUnsignedInt();
        // Start of the chunk body, right after the header. The next chunk begins at this position
        // plus paddedSize.
        long position = extractorInput.getPosition();
        // Chunks are padded to an even length.
        long paddedSize = chunkSize + (chunkSize & 1);
        long length = extractorInput.getLength();
        if (chunkId == ID_COMM) {
            // Any COMM bytes beyond the fields parseComm reads are loaded into the buffer and
            // ignored, so the input ends just past the body.
            if ((this.isAifc ? 22L : 18L) <= chunkSize && chunkSize <= MAX_COMM_SIZE) {
                ParsableByteArray commData = new ParsableByteArray((int) chunkSize);
                readFullyOrThrow(extractorInput, commData.getData(), (int) chunkSize, "Truncated COMM chunk");
                this.comm = parseComm(commData);
                // SSND came first, so both chunks are now known.
                if (this.ssndStart != UNSET) {
                    return startSampleData(extractorInput, positionHolder);
                }
                // The COMM body has been consumed; only an odd size leaves a pad byte. For
                // example, size 18 skips nothing and size 19 skips one byte.
                skipPadByte(extractorInput, chunkSize);
                return RESULT_CONTINUE;
            }
            throw ParserException.createForMalformedContainer("Invalid COMM chunk size: " + chunkSize, null);
        }
        if (chunkId == ID_SSND) {
            // A size of zero or UINT_MAX is treated as not filled in; the data length then comes
            // from the stream length.
            boolean unknownSize = chunkSize == 0 || chunkSize == UINT_MAX;
            if (unknownSize || chunkSize >= 8) {
                // The SSND body begins with two four-byte fields; only the first, the offset to
                // the samples, is used.
                ParsableByteArray ssndHeader = new ParsableByteArray(8);
                readFullyOrThrow(extractorInput, ssndHeader.getData(), 8, "Truncated SSND chunk");
                long ssndOffset = ssndHeader.readUnsignedInt();
                // For example, with the body at 100 and offset 0, the eight bytes are read up to
                // 108, so the samples start at 108.
                long sampleDataStart = extractorInput.getPosition() + ssndOffset;
                if (unknownSize) {
                    if (length == UNSET) {
                        throw ParserException.createForUnsupportedContainerFeature("AIFF with unknown SSND size and unknown stream length");
                    }
                    ssndDataSize = length - sampleDataStart;
                } else {
                    // Subtracts the eight-byte preamble and the offset, e.g. size 1008 with offset
                    // 0 leaves 1000 bytes.
                    ssndDataSize = (chunkSize - 8) - ssndOffset;
                }
                if (ssndDataSize <= 0) {
                    throw ParserException.createForMalformedContainer("Empty SSND chunk", null);
                }
                this.ssndStart = sampleDataStart;
                this.ssndSize = ssndDataSize;
                if (this.comm != null) {
                    return startSampleData(extractorInput, positionHolder);
                }
                // An SSND of unknown size extends to the end of the stream, so no COMM can follow
                // it.
                if (unknownSize) {
                    throw ParserException.createForMalformedContainer("Missing COMM chunk", null);
                }
                // The samples are passed over with a seek rather than read, because they may be
                // large.
                long nextChunkPosition = position + paddedSize;
                if (length != UNSET && nextChunkPosition >= length) {
                    throw ParserException.createForMalformedContainer("Missing COMM chunk", null);
                }
                positionHolder.position = nextChunkPosition;
                return RESULT_SEEK;
            }
            throw ParserException.createForMalformedContainer("Invalid SSND chunk size: " + chunkSize, null);
        }
        long chunkEnd = position + paddedSize;
        // A chunk claiming to run past the end of the stream means COMM or SSND will never be
        // found.
        if (length != UNSET && chunkEnd > length) {
            throw ParserException.createForMalformedContainer("Missing COMM or SSND chunk", null);
        }
        // For example, a 4096-byte chunk is skipped in place, while a 1 MB chunk is reached by
        // asking the caller to seek to chunkEnd.
        if (paddedSize <= MAX_SKIP_BYTES) {
            try {
                extractorInput.skipFully((int) paddedSize);
                return RESULT_CONTINUE;
            } catch (EOFException e) {
                throw ParserException.createForMalformedContainer("Missing COMM or SSND chunk", e);
            }
        }
        positionHolder.position = chunkEnd;
        return RESULT_SEEK;
    }

    // Decodes an 80-bit IEEE 754 extended-precision value.
    private final double readExtendedSampleRate(ParsableByteArray parsableByteArray) {
        // The layout is a sign bit and a 15-bit exponent in two bytes, then a 64-bit mantissa. The
        // value is the mantissa times 2^(exponent - 16383 - 63), hence 16446. For 44100 Hz the
        // exponent is 16398 and the mantissa is 44100*2^48, giving 44100*2^48*2^-48.
        int signAndExponent = parsableByteArray.readUnsignedShort();
        long mantissaHigh = parsableByteArray.readUnsignedInt();
        long mantissaLow = parsableByteArray.readUnsignedInt();
        int exponent = signAndExponent & 32767;
        if (exponent != 0 || mantissaHigh != 0 || mantissaLow != 0) {
            // The maximum exponent returns NaN, and an all-zero value returns 0. parseComm's range
            // check rejects both.
            if (exponent != 32767) {
                return (mantissaLow + (mantissaHigh * 4294967296.0d)) * Math.pow(2.0d, exponent - 16446);
            }
            return Double.NaN;
        }
        return 0.0d;
    }

    /**
     * After a seek to position 0 with the data range already known, this jumps straight back to
     * the samples instead of parsing the chunks again.
     */
    private final int readFileHeader(ExtractorInput extractorInput, PositionHolder positionHolder) throws IOException {
        if (this.dataStartPosition != UNSET) {
            positionHolder.position = this.dataStartPosition;
            this.state = STATE_READING_SAMPLES;
            return RESULT_SEEK;
        }
        ParsableByteArray formHeader = new ParsableByteArray(FORM_HEADER_SIZE);
        readFullyOrThrow(extractorInput, formHeader.getData(), FORM_HEADER_SIZE, "Truncated AIFF header");
        int formType = readFormType(formHeader);
        if (formType == 0) {
            throw ParserException.createForMalformedContainer("Not an AIFF file", null);
        }
        // isAifc decides the minimum COMM size and whether parseComm reads a compression field.
        this.isAifc = formType == ID_AIFC;
        this.state = STATE_READING_CHUNKS;
        return RESULT_CONTINUE;
    }

    /**
     * Returns the form type when the FORM ID matches and the type is AIFF or AIFC, otherwise 0.
     * Shared by sniff, which peeks, and readFileHeader, which consumes the bytes.
     */
    private final int readFormType(ParsableByteArray parsableByteArray) {
        if (parsableByteArray.readInt() == ID_FORM) {
            parsableByteArray.skipBytes(4);
            int formType = parsableByteArray.readInt();
            if (formType == ID_AIFC || formType == ID_AIFF) {
                return formType;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Turns a premature end of input into a malformed-container ParserException carrying the given
     * message; other IOExceptions pass through.
     */
    private final void readFullyOrThrow(ExtractorInput extractorInput, byte[] buffer, int length, String message) throws IOException {
        try {
            extractorInput.readFully(buffer, 0, length);
        } catch (EOFException e) {
            throw ParserException.createForMalformedContainer(message, e);
        }
    }

    /**
     * Writes bytes into the track until about targetSampleSizeBytes are pending, then commits only
     * whole frames. Leftover bytes carry over to the next sample. For example, with 4-byte frames,
     * if 10 bytes arrive and then input ends, 8 bytes are committed as 2 frames and 2 remain
     * pending.
     */
    private final int readSampleData(ExtractorInput extractorInput) throws IOException {
        int bytesRead;
        TrackOutput trackOutput = this.trackOutput;
        if (trackOutput == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // Measured from the current position, so the clipped dataEndPosition bounds every read.
        long bytesLeft = this.dataEndPosition - extractorInput.getPosition();
        if (bytesLeft <= 0) {
            return RESULT_END_OF_INPUT;
        }
        while (bytesLeft > 0 && this.pendingOutputBytes < this.targetSampleSizeBytes) {
            // For example, with only 100 bytes left and a target of 17640, only 100 bytes are
            // requested.
            int bytesToRead = (int) Math.min(this.targetSampleSizeBytes - this.pendingOutputBytes, bytesLeft);
            if (this.flipSignBit) {
                bytesRead = readSignedEightBit(extractorInput, trackOutput, bytesToRead);
            } else {
                // Passing allowEndOfInput as true makes end of input return RESULT_END_OF_INPUT
                // instead of throwing.
                bytesRead = trackOutput.sampleData(extractorInput, bytesToRead, true);
            }
            // End of input truncates the data. The pending whole frames are still emitted and
            // RESULT_END_OF_INPUT is returned.
            if (bytesRead == C.RESULT_END_OF_INPUT) {
                bytesLeft = 0;
            } else {
                this.pendingOutputBytes += bytesRead;
                bytesLeft -= bytesRead;
            }
        }
        int frames = this.pendingOutputBytes / this.bytesPerFrame;
        if (frames > 0) {
            // For example, after 44100 frames at 44100 Hz the timestamp is startTimeUs + 1000000.
            long timeUs = this.startTimeUs + Util.scaleLargeTimestamp(this.outputFrameCount, C.MICROS_PER_SECOND, this.sampleRate);
            int size = frames * this.bytesPerFrame;
            int remainder = this.pendingOutputBytes - size;
            // The offset argument tells the track that the last remainder bytes written belong to
            // the next sample, not this one.
            trackOutput.sampleMetadata(timeUs, C.BUFFER_FLAG_KEY_FRAME, size, remainder, null);
            this.outputFrameCount += frames;
            this.pendingOutputBytes = remainder;
        }
        if (bytesLeft > 0) {
            return RESULT_CONTINUE;
        }
        return RESULT_END_OF_INPUT;
    }

    // 8-bit AIFF samples are signed; flipping the sign bit yields unsigned PCM.
    private final int readSignedEightBit(ExtractorInput extractorInput, TrackOutput trackOutput, int length) throws IOException {
        // length is at most targetSampleSizeBytes minus the pending bytes, so it fits the scratch
        // array. A short read is handled by the caller's loop.
        int read = extractorInput.read(this.signFlipScratch, 0, length);
        if (read == C.RESULT_END_OF_INPUT) {
            return C.RESULT_END_OF_INPUT;
        }
        for (int index = 0; index < read; index++) {
            byte[] scratch = this.signFlipScratch;
            // XOR with 0x80 flips the top bit, e.g. signed -128 becomes 0 and signed 0 becomes
            // 128.
            scratch[index] = (byte) (scratch[index] ^ Byte.MIN_VALUE);
        }
        trackOutput.sampleData(new ParsableByteArray(this.signFlipScratch, read), read);
        return read;
    }

    /**
     * Maps a compression type and bit depth to an encoding, a byte width and the sign-flip flag.
     * The upper and lower forms of fl32 and fl64 are treated alike. Integer depths are rounded up
     * to whole bytes by ((bits + 7) / 8) - 1, e.g. 12 bits gives case 1 (2 bytes), 20 gives case 2
     * (3 bytes) and 32 gives the default (4 bytes).
     */
    private final PcmLayout resolveLayout(int compression, int bits) throws ParserException {
        int encoding;
        switch (compression) {
            case ID_FL32_UPPER:
            case ID_FL32_LOWER:
                if (bits == 32) {
                    encoding = 0x71000000;
                    return new PcmLayout(encoding, 4, false);
                }
                throw ParserException.createForMalformedContainer("AIFF-C fl32 with " + bits + " bits", null);
            case ID_FL64_UPPER:
            case ID_FL64_LOWER:
                if (bits == 64) {
                    encoding = 0x72000000;
                    return new PcmLayout(encoding, 8, false);
                }
                throw ParserException.createForMalformedContainer("AIFF-C fl64 with " + bits + " bits", null);
            case ID_NONE:
            case ID_SOWT:
            case ID_TWOS:
                if (1 <= bits && bits < 33) {
                    // Only sowt selects little-endian encodings; NONE and twos use the big-endian
                    // ones.
                    boolean littleEndian = compression == ID_SOWT;
                    switch (((bits + 7) / 8) - 1) {
                        case 0:
                            // Byte order does not matter for 8-bit data, but the signed samples
                            // need the sign flip.
                            return new PcmLayout(C.ENCODING_PCM_8BIT, 1, true);
                        case 1:
                            if (littleEndian) {
                                encoding = C.ENCODING_PCM_16BIT;
                            } else {
                                encoding = C.ENCODING_PCM_16BIT_BIG_ENDIAN;
                            }
                            return new PcmLayout(encoding, 2, false);
                        case 2:
                            if (littleEndian) {
                                encoding = C.ENCODING_PCM_24BIT;
                            } else {
                                encoding = C.ENCODING_PCM_24BIT_BIG_ENDIAN;
                            }
                            return new PcmLayout(encoding, 3, false);
                        default:
                            if (littleEndian) {
                                encoding = C.ENCODING_PCM_32BIT;
                            } else {
                                encoding = C.ENCODING_PCM_32BIT_BIG_ENDIAN;
                            }
                            return new PcmLayout(encoding, 4, false);
                    }
                }
                throw ParserException.createForUnsupportedContainerFeature("AIFF sample size: " + bits + " bits");
            default:
                throw ParserException.createForUnsupportedContainerFeature("AIFF-C compression: " + fourCcToString(compression));
        }
    }

    /**
     * A missing pad byte at the end of the stream is tolerated. The next readChunk then hits end
     * of input and reports the missing chunk.
     */
    private final void skipPadByte(ExtractorInput extractorInput, long chunkSize) throws IOException {
        if ((chunkSize & 1) != 0) {
            try {
                extractorInput.skipFully(1);
            } catch (EOFException ignored) {
            }
        }
    }

    /**
     * Combines COMM and SSND into the playback setup. The data end is the smallest of the SSND
     * end, the stream length and COMM frames times frame size. For example, with stereo 16-bit
     * (4-byte frames), ssndStart 54 and 1000 frames, the end is 4054.
     */
    private final int startSampleData(ExtractorInput extractorInput, PositionHolder positionHolder) throws ParserException {
        CommInfo commInfo = this.comm;
        if (commInfo == null) {
            throw new IllegalStateException("Required value was null.");
        }
        ExtractorOutput extractorOutput = this.extractorOutput;
        if (extractorOutput != null) {
            TrackOutput trackOutput = this.trackOutput;
            if (trackOutput == null) {
                throw new IllegalStateException("Required value was null.");
            }
            PcmLayout layout = resolveLayout(commInfo.getCompression(), commInfo.getBits());
            int frameSize = commInfo.getChannels() * layout.getBytesPerSample();
            long dataEnd = this.ssndStart + this.ssndSize;
            long length = extractorInput.getLength();
            if (length != UNSET && dataEnd > length) {
                dataEnd = length;
            }
            // A frame count of zero is treated as unknown, so the SSND and stream bounds alone
            // decide the end.
            if (commInfo.getFrames() > 0) {
                dataEnd = Math.min(this.ssndStart + (commInfo.getFrames() * frameSize), dataEnd);
            }
            if (dataEnd - this.ssndStart < frameSize) {
                throw ParserException.createForMalformedContainer("AIFF contains no audio frames", null);
            }
            int sampleRate = commInfo.getSampleRate();
            this.bytesPerFrame = frameSize;
            this.sampleRate = sampleRate;
            // The max keeps a sample at least one frame long, e.g. 8 Hz mono 8-bit gives 8*1/10 =
            // 0, raised to 1.
            this.targetSampleSizeBytes = Math.max(frameSize, (sampleRate * frameSize) / TARGET_SAMPLES_PER_SECOND);
            this.flipSignBit = layout.getFlipSignBit();
            if (this.flipSignBit) {
                // Sized to the largest single read readSampleData can request.
                this.signFlipScratch = new byte[this.targetSampleSizeBytes];
            } else {
                this.signFlipScratch = new byte[0];
            }
            this.dataStartPosition = this.ssndStart;
            this.dataEndPosition = dataEnd;
            this.pendingOutputBytes = 0;
            this.outputFrameCount = 0L;
            // For example, 44100 Hz with 4-byte frames gives 44100*4*8 = 1411200 bits per second.
            int bitrate = sampleRate * frameSize * 8;
            // Max input size matches targetSampleSizeBytes, because readSampleData never lets
            // pending bytes exceed it.
            Format format = new Format.Builder().setSampleMimeType("audio/raw").setAverageBitrate(bitrate).setPeakBitrate(bitrate).setMaxInputSize(this.targetSampleSizeBytes).setChannelCount(commInfo.getChannels()).setSampleRate(sampleRate).setPcmEncoding(layout.getEncoding()).build();
            AiffSeekMap aiffSeekMap = new AiffSeekMap(sampleRate, frameSize, this.ssndStart, dataEnd);
            extractorOutput.seekMap(aiffSeekMap);
            trackOutput.format(format);
            trackOutput.durationUs(aiffSeekMap.getDurationUs());
            this.state = STATE_READING_SAMPLES;
            // The input is elsewhere when COMM followed SSND. RESULT_SEEK asks the caller to
            // seek to positionHolder.position.
            if (extractorInput.getPosition() != this.ssndStart) {
                positionHolder.position = this.ssndStart;
                return RESULT_SEEK;
            }
            return RESULT_CONTINUE;
        }
        throw new IllegalStateException("Required value was null.");
    }

    /**
     * Creates the only track, with ID 0, and ends track declaration at once. The getClass call
     * throws NullPointerException on a null argument.
     */
    @Override // androidx.media3.extractor.Extractor
    public void init(ExtractorOutput extractorOutput) {
        extractorOutput.getClass();
        this.extractorOutput = extractorOutput;
        this.trackOutput = extractorOutput.track(0, C.TRACK_TYPE_AUDIO);
        extractorOutput.endTracks();
    }

    /**
     * Peeks the 12-byte header without consuming it. Input too short returns false; other
     * IOExceptions are rethrown unchecked because the signature declares none.
     */
    @Override // androidx.media3.extractor.Extractor
    public boolean sniff(ExtractorInput extractorInput) {
        extractorInput.getClass();
        ParsableByteArray parsableByteArray = new ParsableByteArray(FORM_HEADER_SIZE);
        try {
            extractorInput.peekFully(parsableByteArray.getData(), 0, FORM_HEADER_SIZE);
            return readFormType(parsableByteArray) != 0;
        } catch (EOFException ignored) {
            return false;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Dispatches on state. IOExceptions, including ParserException, are rethrown unchanged through
     * sneakyThrow even though only EOFException is declared.
     */
    @Override // androidx.media3.extractor.Extractor
    public int read(ExtractorInput extractorInput, PositionHolder positionHolder) throws EOFException {
        extractorInput.getClass();
        positionHolder.getClass();
        try {
            switch (this.state) {
                case STATE_READING_FILE_HEADER:
                    return readFileHeader(extractorInput, positionHolder);
                case STATE_READING_CHUNKS:
                    return readChunk(extractorInput, positionHolder);
                default:
                    return readSampleData(extractorInput);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Discards pending bytes and resets the frame count, so timestamps count from timeUs. Position
     * 0 restarts at the header. A nonzero position resumes sample reading only when the data range
     * is already known.
     */
    @Override // androidx.media3.extractor.Extractor
    public void seek(long position, long timeUs) {
        if (position == 0) {
            this.state = STATE_READING_FILE_HEADER;
            // Once the data range is known, COMM and SSND are kept so that readFileHeader can seek
            // straight back to the samples.
            if (this.dataStartPosition == UNSET) {
                this.comm = null;
                this.ssndStart = UNSET;
                this.ssndSize = UNSET;
            }
        } else if (this.dataStartPosition != UNSET) {
            this.state = STATE_READING_SAMPLES;
        }
        this.startTimeUs = timeUs;
        this.pendingOutputBytes = 0;
        this.outputFrameCount = 0L;
    }

    @Override // androidx.media3.extractor.Extractor
    public void release() {
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original exception is thrown as-is; the return type only
        // lets callers write "throw".
        throw (T) thrown;
    }

    /**
     * Maps times to frame-aligned byte positions inside the sample data.
     */
    public static final class AiffSeekMap implements SeekMap {
        private final int bytesPerFrame;
        private final long dataStart;
        private final long duration;
        private final long frameCount;
        private final int sampleRate;

        public AiffSeekMap(int sampleRate, int bytesPerFrame, long dataStart, long dataEnd) {
            this.sampleRate = sampleRate;
            this.bytesPerFrame = bytesPerFrame;
            this.dataStart = dataStart;
            // Integer division drops any trailing partial frame, e.g. 4002 bytes with 4-byte
            // frames gives 1000 frames.
            this.frameCount = (dataEnd - dataStart) / bytesPerFrame;
            this.duration = frameIndexToTimeUs(this.frameCount);
        }

        private final long frameIndexToTimeUs(long frameIndex) {
            return Util.scaleLargeTimestamp(frameIndex, C.MICROS_PER_SECOND, this.sampleRate);
        }

        @Override // androidx.media3.extractor.SeekMap
        public long getDurationUs() {
            return this.duration;
        }

        @Override // androidx.media3.extractor.SeekMap
        public boolean isSeekable() {
            return true;
        }

        @Override // androidx.media3.extractor.SeekMap
        public SeekMap.SeekPoints getSeekPoints(long timeUs) {
            // For example, 500000 us at 44100 Hz gives frame 22050 at dataStart + 88200 with
            // 4-byte frames. The clamp keeps the index within 0 and the last frame, and
            // startSampleData ensures there is at least one frame.
            long frameIndex = Util.constrainValue((this.sampleRate * timeUs) / C.MICROS_PER_SECOND, 0L, this.frameCount - 1);
            long position = this.dataStart + (this.bytesPerFrame * frameIndex);
            SeekPoint seekPoint = new SeekPoint(frameIndexToTimeUs(frameIndex), position);
            // The frame time rounds down, so when it falls short of the request, the next frame is
            // also offered as a seek point.
            if (seekPoint.timeUs < timeUs && frameIndex != this.frameCount - 1) {
                long nextFrame = frameIndex + 1;
                SeekPoint nextSeekPoint = new SeekPoint(frameIndexToTimeUs(nextFrame), this.dataStart + (this.bytesPerFrame * nextFrame));
                return new SeekMap.SeekPoints(seekPoint, nextSeekPoint);
            }
            return new SeekMap.SeekPoints(seekPoint);
        }
    }

    /**
     * Parsed COMM values. The sample rate is already rounded to an int, and the frame count is a
     * long because it is read as unsigned 32-bit.
     */
    public static final class CommInfo {
        private final int bits;
        private final int channels;
        private final int compression;
        private final long frames;
        private final int sampleRate;

        public CommInfo(int channels, long frames, int bits, int sampleRate, int compression) {
            this.channels = channels;
            this.frames = frames;
            this.bits = bits;
            this.sampleRate = sampleRate;
            this.compression = compression;
        }

        public final int getBits() {
            return this.bits;
        }

        public final int getChannels() {
            return this.channels;
        }

        public final int getCompression() {
            return this.compression;
        }

        public final long getFrames() {
            return this.frames;
        }

        public final int getSampleRate() {
            return this.sampleRate;
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Result of resolveLayout: the Media3 PCM encoding, bytes per sample (multiplied by channels
     * to get the frame size), and whether the sign bit must be flipped.
     */
    public static final class PcmLayout {
        private final int bytesPerSample;
        private final int encoding;
        private final boolean flipSignBit;

        public PcmLayout(int encoding, int bytesPerSample, boolean flipSignBit) {
            this.encoding = encoding;
            this.bytesPerSample = bytesPerSample;
            this.flipSignBit = flipSignBit;
        }

        public final int getBytesPerSample() {
            return this.bytesPerSample;
        }

        public final int getEncoding() {
            return this.encoding;
        }

        public final boolean getFlipSignBit() {
            return this.flipSignBit;
        }
    }
}

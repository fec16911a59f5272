/*
 * Applies an equalizer to 16-bit PCM audio as a media3 audio processor. New settings arrive
 * through update and are picked up by refreshSettings at each flush and each queued buffer.
 * queueInput then runs every sample through an EqualizerFilterBank and blends the filtered and dry
 * signals. The wet mix and the gain before the bank ramp across each buffer from their current
 * values to their targets, so a settings change fades in over one buffer instead of jumping. Flush
 * rebuilds the bank and snaps straight to the targets, and reset clears all of it.
 */
package com.calsavel.vaultexplorer.engine;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;


public final class AudioEqualizerProcessor extends BaseAudioProcessor {
    @Deprecated
    public static final int MAX_CHANNELS = 8;
    @Deprecated
    public static final double PCM16_SCALE = 32768.0;
    private static final Companion Companion = new Companion();

    /**
     * Volatile so that a write from update made on another thread is seen by the audio thread;
     * refreshSettings reads it once, so one buffer uses one snapshot.
     */
    private volatile EqualizerSettings settings = EqualizerSettings.Companion.getDISABLED();
    private EqualizerFilterBank bank;
    /**
     * The settings instance last turned into targets. It is compared by reference, so only a new
     * settings object triggers a re-apply, and null forces one.
     */
    private EqualizerSettings appliedSettings;
    /**
     * gain and wet hold the values reached at the end of the last buffer; targetGain and targetWet
     * are where the next buffer ramps to.
     */
    private double gain = 1.0;
    private double targetGain = 1.0;
    private double wet = 0.0;
    private double targetWet = 0.0;

    @Override
    public AudioFormat onConfigure(AudioFormat inputAudioFormat) {
        // 16-bit PCM is the only encoding handled, since samples are read with getShort.
        // Returning NOT_SET makes BaseAudioProcessor report this processor inactive, so such audio
        // passes it by.
        boolean supported = inputAudioFormat.encoding == C.ENCODING_PCM_16BIT
                && inputAudioFormat.channelCount >= 1
                && inputAudioFormat.channelCount <= MAX_CHANNELS
                && inputAudioFormat.sampleRate > 0;
        if (!supported) {
            return AudioFormat.NOT_SET;
        }
        return inputAudioFormat;
    }

    @Override
    public void onFlush(StreamMetadata streamMetadata) {
        // appliedSettings is cleared so the current settings are re-applied, and with restart true
        // the values jump to them without a ramp.
        bank = new EqualizerFilterBank(inputAudioFormat.channelCount, inputAudioFormat.sampleRate);
        appliedSettings = null;
        refreshSettings(true);
    }

    @Override
    public void onReset() {
        bank = null;
        appliedSettings = null;
        gain = 1.0;
        targetGain = 1.0;
        wet = 0.0;
        targetWet = 0.0;
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        AudioFormat format = inputAudioFormat;
        int frameSize = format.bytesPerFrame;
        int remaining = inputBuffer.remaining();
        // Only whole frames are written: with stereo frames of 4 bytes and 10 bytes remaining, 2
        // frames are processed and the 2 leftover bytes are consumed.
        int frameCount = remaining / frameSize;
        if (frameCount == 0) {
            // With less than one frame, the input is consumed and no output buffer is replaced.
            moveTo(inputBuffer, inputBuffer.limit());
            return;
        }

        EqualizerFilterBank localBank = bank;
        // The bank is rebuilt when it is missing or when its channel count or sample rate no
        // longer matches the input format.
        if (localBank == null
                || localBank.getChannelCount() != format.channelCount
                || localBank.getSampleRate() != format.sampleRate) {
            localBank = new EqualizerFilterBank(format.channelCount, format.sampleRate);
            bank = localBank;
            appliedSettings = null;
            refreshSettings(true);
        } else {
            refreshSettings(false);
        }

        ByteBuffer out = replaceOutputBuffer(remaining);
        double startWet = wet;
        double endWet = targetWet;
        double startGain = gain;
        double endGain = targetGain;
        int oldLimit = inputBuffer.limit();

        // Fully dry: copy whole frames through untouched.
        if (startWet == 0.0 && endWet == 0.0) {
            limitTo(inputBuffer, inputBuffer.position() + frameCount * frameSize);
            out.put(inputBuffer);
            limitTo(inputBuffer, oldLimit);
            moveTo(inputBuffer, oldLimit);
            flipBuffer(out);
            return;
        }

        if (startWet == 0.0) {
            // The bank is reset before a fade-in from fully dry, so filtering starts from its
            // reset state rather than from the state it held when the mix went dry.
            localBank.reset();
        }

        // Mix and gain ramp linearly across the buffer towards their targets.
        int channelCount = format.channelCount;
        for (int frame = 0; frame < frameCount; frame++) {
            // progress runs from 1/frameCount up to exactly 1, so the last frame reaches the
            // targets: with 4 frames and wet going from 0 to 1, the mixes are 0.25, 0.5, 0.75 and
            // 1.0.
            double progress = (frame + 1) / (double) frameCount;
            double mix = startWet + ((endWet - startWet) * progress);
            double eqGain = startGain + ((endGain - startGain) * progress);
            for (int channel = 0; channel < channelCount; channel++) {
                double dry = inputBuffer.getShort() / PCM16_SCALE;
                // The gain scales only the signal entering the bank; the dry term is unscaled, so
                // at mix 0 the output equals the input.
                double wetSample = localBank.process(channel, dry * eqGain);
                out.putShort(toPcm16(dry + ((wetSample - dry) * mix)));
            }
        }

        moveTo(inputBuffer, oldLimit);
        flipBuffer(out);
        localBank.flushDenormals();
        // The end values become the start of the next buffer's ramp.
        wet = endWet;
        gain = endGain;
    }

    /**
     * Only stores the settings; they take effect at the next flush or the next queued buffer.
     */
    public final void update(EqualizerSettings newSettings) {
        settings = newSettings;
    }

    private void refreshSettings(boolean restart) {
        EqualizerFilterBank localBank = bank;
        if (localBank == null) {
            return;
        }

        EqualizerSettings currentSettings = settings;
        if (currentSettings != appliedSettings) {
            appliedSettings = currentSettings;
            // Bypass ramps the mix to dry and leaves the bank's band gains as they were.
            if (currentSettings.isBypass()) {
                targetWet = 0.0;
                targetGain = 1.0;
            } else {
                localBank.setGains(currentSettings.getBandGainsDb());
                // With preventClipping, peakBoostDb is subtracted from the preamp: a 0 dB preamp
                // with a 6 dB peak boost gives dbToLinear(-6), about 0.501.
                double safeBoost = currentSettings.getPreventClipping() ? localBank.peakBoostDb() : 0.0;
                targetGain = EqualizerDspKt.dbToLinear(currentSettings.getPreampDb() - safeBoost);
                targetWet = 1.0;
            }
        }

        if (restart) {
            wet = targetWet;
            gain = targetGain;
        }
    }

    private short toPcm16(double sample) {
        // Rounds to the nearest integer and clamps: 1.0 scales to 32768 and returns 32767, while
        // -1.0 gives -32768.
        double scaled = Math.rint(sample * PCM16_SCALE);
        if (scaled >= Short.MAX_VALUE) return Short.MAX_VALUE;
        if (scaled <= Short.MIN_VALUE) return Short.MIN_VALUE;
        return (short) scaled;
    }

    private void moveTo(Buffer buffer, int position) {
        buffer.position(position);
    }

    private void limitTo(Buffer buffer, int limit) {
        buffer.limit(limit);
    }

    private void flipBuffer(Buffer buffer) {
        buffer.flip();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}

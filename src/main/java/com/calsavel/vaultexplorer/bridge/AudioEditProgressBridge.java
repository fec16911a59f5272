package com.calsavel.vaultexplorer.bridge;

import android.os.Handler;
import android.os.Looper;

import unnamed.MapUtils;
import unnamed.oo0;
import unnamed.vu0;

// Forwards audio-edit progress and waveform chunks over the channel set here,
// posting each call on the main thread.
public final class AudioEditProgressBridge {
    /**
     * Volatile so worker threads see the latest channel. Each report copies it into a local before
     * checking it, so a concurrent setChannel(null) can't cause a NullPointerException. A post
     * already queued still uses the old channel.
     */
    private static volatile oo0 channel;
    public static final AudioEditProgressBridge INSTANCE = new AudioEditProgressBridge();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AudioEditProgressBridge() {
    }

    public final oo0 getChannel() {
        return channel;
    }

    public final void setChannel(oo0 channel) {
        AudioEditProgressBridge.channel = channel;
    }

    public static final void reportProgress(
            int opId,
            int outputIndex,
            int outputCount,
            String phase,
            float fraction) {
        // Progress is forwarded on every call, with no throttling.
        sendAudioEditProgressNow(opId, outputIndex, outputCount, phase, fraction);
    }

    public static final void reportWaveformChunk(
            int opId,
            int start,
            int total,
            double peaksPerSecond,
            byte[] peaks) {
        oo0 ch = channel;
        // Without a channel, events are dropped, not queued.
        if (ch == null) {
            return;
        }
        // The call runs later on the main looper, not on the reporting thread. The peaks array is
        // read only when the post runs, so later changes by the caller can change what is sent.
        mainHandler.post(() -> ch.a(
                "onAudioWaveformChunk",
                MapUtils.mapOf(new vu0[]{
                        new vu0("opId", opId),
                        new vu0("start", start),
                        new vu0("total", total),
                        new vu0("peaksPerSecond", peaksPerSecond),
                        new vu0("peaks", peaks),
                }),
                null));
    }

    private static void sendAudioEditProgressNow(
            int opId,
            int outputIndex,
            int outputCount,
            String phase,
            float fraction) {
        oo0 ch = channel;
        if (ch == null) {
            return;
        }
        mainHandler.post(() -> ch.a(
                "onAudioEditProgress",
                MapUtils.mapOf(new vu0[]{
                        new vu0("opId", opId),
                        new vu0("outputIndex", outputIndex),
                        new vu0("outputCount", outputCount),
                        new vu0("phase", phase),
                        new vu0("fraction", (double) fraction),
                }),
                null));
    }
}

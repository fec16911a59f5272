/*
 * Native audio-edit code reports through two static methods that are callable from any thread.
 * Each snapshots the channel, silently drops the update when none has been set, and posts an
 * invokeMethod call to the main looper, where Flutter expects channel calls to be made. Payloads
 * are maps of boxed numbers, a phase string, and a raw byte array of peaks.
 */
package com.calsavel.vaultexplorer.bridge;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;

// Forwards audio-edit progress and waveform chunks over the channel set here,
// posting each call on the main thread.
public final class AudioEditProgressBridge {
    /**
     * Volatile so a channel set or cleared on one thread is seen by the reporting threads.
     */
    private static volatile MethodChannel channel;
    public static final AudioEditProgressBridge INSTANCE = new AudioEditProgressBridge();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AudioEditProgressBridge() {
    }

    public final MethodChannel getChannel() {
        return channel;
    }

    public final void setChannel(MethodChannel channel) {
        AudioEditProgressBridge.channel = channel;
    }

    public static final void reportProgress(
            int opId,
            int outputIndex,
            int outputCount,
            String phase,
            float fraction) {
        sendAudioEditProgressNow(opId, outputIndex, outputCount, phase, fraction);
    }

    public static final void reportWaveformChunk(
            int opId,
            int start,
            int total,
            double peaksPerSecond,
            byte[] peaks) {
        // Reading the field once means a setChannel(null) racing with this call cannot null the
        // reference before the posted call runs.
        MethodChannel ch = channel;
        if (ch == null) {
            return;
        }
        mainHandler.post(() -> ch.invokeMethod(
                "onAudioWaveformChunk",
                MapsKt.mapOf(new Pair[]{
                        new Pair<>("opId", opId),
                        new Pair<>("start", start),
                        new Pair<>("total", total),
                        new Pair<>("peaksPerSecond", peaksPerSecond),
                        new Pair<>("peaks", peaks),
                }),
                null));
    }

    private static void sendAudioEditProgressNow(
            int opId,
            int outputIndex,
            int outputCount,
            String phase,
            float fraction) {
        MethodChannel ch = channel;
        if (ch == null) {
            return;
        }
        // The float fraction is widened to double, and no reply callback is passed, so results or
        // errors from the Dart side are ignored.
        mainHandler.post(() -> ch.invokeMethod(
                "onAudioEditProgress",
                MapsKt.mapOf(new Pair[]{
                        new Pair<>("opId", opId),
                        new Pair<>("outputIndex", outputIndex),
                        new Pair<>("outputCount", outputCount),
                        new Pair<>("phase", phase),
                        new Pair<>("fraction", (double) fraction),
                }),
                null));
    }
}

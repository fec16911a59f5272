/*
 * Bridges a Flutter method channel to a VaultAudioRecorder, turning each Dart call into a recorder
 * or file operation and replying mostly with maps holding success, error, path and duration
 * entries. A permission request keeps its Result in a field until the host reports the outcome
 * through onPermissionResult. Every path argument passes through ownedTempFile before a delete,
 * save or trim, so only recorder or trim temps sitting directly in the cache directory are
 * touched. Save streams such a temp into a vault volume through VaultChunkWriter. dispose detaches
 * the handler, settles any pending permission reply and stops both executors after a final cancel.
 */
package com.calsavel.vaultexplorer.audiocapture;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calsavel.vaultexplorer.VeLog;
import com.calsavel.vaultexplorer.camera.VaultChunkWriter;
import com.calsavel.vaultexplorer.camera.VaultVideoRecorder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

/**
 * Flutter method-channel plugin for voice recording through [VaultAudioRecorder].
 * stop, cancel, takeSegments and trim run on a single-thread `ioExecutor`; save and discard
 * run on a separate single-thread `saveExecutor`. Their results are posted back to the main
 * thread via [mainHandler]. start, pause, resume, amplitude and the permission calls answer
 * directly on the calling thread.
 */
public final class VaultAudioCapturePlugin implements MethodChannel.MethodCallHandler {

    /**
     * Every log call below is also gated on VeLog's enabled flag.
     */
    private static final String TAG = "VaultAudioCapturePlugin";

    /**
     * Prefix of the trimmed temps; recordings use {@link VaultAudioRecorderKt#AUDIO_TEMP_PREFIX} and
     * {@link VaultAudioRecorderKt#AUDIO_TEMP_SUFFIX}. Both are app-owned temp families.
     */
    private static final String TRIMMED_TEMP_PREFIX = "vx_vid_trim_";

    /**
     * Returns the canonical file for the given path if it lies directly in the cache dir and
     * is one of this plugin's temp files, otherwise null.
     */
    private File ownedTempFile(String path) {
        try {
            // Canonicalization resolves ".." and symlinks before the parent check, so
            // "cache/../files/vx_vid_trim_a" is judged by its real parent, files, and rejected.
            File absolute = new File(path).getCanonicalFile();
            File cacheDir = context.getCacheDir().getCanonicalFile();
            String name = absolute.getName();
            // Only a direct child counts: a temp at cache/sub/name has parent sub and is refused.
            boolean inCache = cacheDir.equals(absolute.getParentFile());
            // Recorder temps must match both the prefix and the suffix, while trimmed temps only
            // need the prefix.
            boolean vxName = (name.startsWith(VaultAudioRecorderKt.AUDIO_TEMP_PREFIX)
                    && name.endsWith(VaultAudioRecorderKt.AUDIO_TEMP_SUFFIX))
                    || name.startsWith(TRIMMED_TEMP_PREFIX);
            if (inCache && vxName) {
                return absolute;
            }
        } catch (Exception ignored) {
        }
        // Any exception while resolving the path also ends here, so an unresolvable path is
        // treated as not owned.
        return null;
    }

    /** Upper bound for [start]'s `segmentSeconds` (4 hours). */
    private static final int MAX_SEGMENT_SECONDS = 14400;

    private final Activity activity;
    /**
     * Application context is used for the recorder, permission checks and the cache directory; the
     * activity itself is only needed to show the permission request.
     */
    private final Context context;
    private final MethodChannel methodChannel;
    private final Handler mainHandler;
    /** Single thread for the stop/cancel/takeSegments/trim calls, so they never race. */
    private final ExecutorService ioExecutor;
    /** Separate single thread for save and discard. */
    private final ExecutorService saveExecutor;

    private final VaultAudioRecorder recorder;

    /**
     * Holds at most one unanswered requestPermission call; a newer request answers the older one
     * with false.
     */
    private MethodChannel.Result pendingPermissionResult;

    public VaultAudioCapturePlugin(Activity activity, BinaryMessenger messenger) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        // Dart must use this exact channel name for any call to arrive here.
        this.methodChannel = new MethodChannel(messenger, "com.calsavel.vaultexplorer/audio_capture");
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.ioExecutor = Executors.newSingleThreadExecutor();
        this.saveExecutor = Executors.newSingleThreadExecutor();
        this.recorder = new VaultAudioRecorder(context);
        // The handler is set only after every field is assigned, so no call can see a half-built
        // plugin.
        this.methodChannel.setMethodCallHandler(this);
    }

    /**
     * The field is cleared before replying so a Result is answered once; a report with nothing
     * pending is ignored.
     */
    public void onPermissionResult(boolean granted) {
        MethodChannel.Result pending = this.pendingPermissionResult;
        if (pending == null) return;
        this.pendingPermissionResult = null;
        pending.success(granted);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        Object args = call.arguments;
        // Any exception that escapes a case, such as one thrown by amplitude, becomes an
        // audio_capture_error reply instead of leaving the Dart call unanswered.
        try {
            switch (method) {
                case "start": {
                    // A missing microphone permission is reported as a normal reply with success
                    // false, not as a channel error.
                    if (!hasMicPermission()) {
                        result.success(MapsKt.mapOf(
                            new Pair<>("success", Boolean.FALSE),
                            new Pair<>("error", "permission_denied")
                        ));
                        return;
                    }
                    try {
                        Map<?, ?> startArgs = args instanceof Map ? (Map<?, ?>) args : null;
                        // Non-numeric or missing bitrate and sampleRate reach sanitize as null;
                        // numbers are truncated by intValue, so 44100.7 becomes 44100.
                        AudioRecordingParams params = AudioRecordingParams.Companion.sanitize(
                            startArgs != null && startArgs.get("bitrate") instanceof Number bn
                                ? bn.intValue() : null,
                            startArgs != null && startArgs.get("sampleRate") instanceof Number rn
                                ? rn.intValue() : null);
                        // A missing or negative segmentSeconds becomes 0; large values are capped.
                        int segmentSeconds = RangesKt.coerceIn(
                            startArgs != null && startArgs.get("segmentSeconds") instanceof Number sn
                                ? sn.intValue() : 0,
                            0, MAX_SEGMENT_SECONDS);
                        // With the coercion above, a segmentSeconds of 20000 reaches the recorder
                        // as 14400, and -5 as 0.
                        recorder.start(params, segmentSeconds);
                        result.success(Collections.singletonMap("success", Boolean.TRUE));
                    } catch (Exception e) {
                        if (VeLog.INSTANCE.getEnabled()) Log.e(TAG, "start failed", e);
                        result.success(MapsKt.mapOf(
                            new Pair<>("success", Boolean.FALSE),
                            new Pair<>("error", e.getMessage() != null ? e.getMessage() : "start failed")
                        ));
                    }
                    return;
                }
                case "requestPermission": {
                    requestMicPermission(result);
                    return;
                }
                case "stop": {
                    // Stopping finalizes the recording, so it runs off the main thread.
                    ioExecutor.execute(() -> {
                        Map<String, Object> resultMap;
                        try {
                            // Stopping and collecting the segments happen in one queued task, so
                            // no other ioExecutor call can run between them; a null result gives
                            // path null and durationMs 0.
                            AudioRecordingResult res = recorder.stopAllowingEmptyLastPart();
                            resultMap = MapsKt.mapOf(
                                new Pair<>("success", Boolean.TRUE),
                                new Pair<>("path", res != null && res.getFile() != null
                                    ? res.getFile().getAbsolutePath() : null),
                                new Pair<>("durationMs", res != null ? res.getDurationMs() : 0L),
                                new Pair<>("segments", segmentsToList(recorder.takeSegments()))
                            );
                        } catch (Exception e) {
                            if (VeLog.INSTANCE.getEnabled()) Log.e(TAG, "stop failed", e);
                            resultMap = MapsKt.mapOf(
                                new Pair<>("success", Boolean.FALSE),
                                new Pair<>("error", e.getMessage() != null ? e.getMessage() : "stop failed")
                            );
                        }
                        // The effectively final copy is what the posted lambda may capture.
                        Map<String, Object> finalMap = resultMap;
                        // Flutter expects channel replies on the platform thread, so every
                        // background task posts its reply through mainHandler.
                        mainHandler.post(() -> result.success(finalMap));
                    });
                    return;
                }
                case "cancel": {
                    // Cancel is queued behind any pending stop, takeSegments or trim, and answers
                    // null once it has run.
                    ioExecutor.execute(() -> {
                        recorder.cancel();
                        mainHandler.post(() -> result.success(null));
                    });
                    return;
                }
                case "pause": {
                    // Pause and resume run directly on the calling thread and report failure as
                    // success false.
                    try {
                        recorder.pause();
                        result.success(Collections.singletonMap("success", Boolean.TRUE));
                    } catch (Exception e) {
                        if (VeLog.INSTANCE.getEnabled()) Log.e(TAG, "pause failed", e);
                        result.success(MapsKt.mapOf(
                            new Pair<>("success", Boolean.FALSE),
                            new Pair<>("error", e.getMessage() != null ? e.getMessage() : "pause failed")
                        ));
                    }
                    return;
                }
                case "resume": {
                    try {
                        recorder.resume();
                        result.success(Collections.singletonMap("success", Boolean.TRUE));
                    } catch (Exception e) {
                        if (VeLog.INSTANCE.getEnabled()) Log.e(TAG, "resume failed", e);
                        result.success(MapsKt.mapOf(
                            new Pair<>("success", Boolean.FALSE),
                            new Pair<>("error", e.getMessage() != null ? e.getMessage() : "resume failed")
                        ));
                    }
                    return;
                }
                case "amplitude": {
                    result.success(recorder.amplitude());
                    return;
                }
                case "takeSegments": {
                    ioExecutor.execute(() -> {
                        List<Map<String, Object>> segs;
                        try {
                            // The conversion stays inside the try, so a failure in either the
                            // recorder or segmentsToList gives an empty list.
                            segs = segmentsToList(recorder.takeSegments());
                        } catch (Exception e) {
                            if (VeLog.INSTANCE.getEnabled()) Log.e(TAG, "takeSegments failed", e);
                            // Empty list (not an error map) on failure.
                            segs = CollectionsKt.emptyList();
                        }
                        List<Map<String, Object>> finalSegs = segs;
                        mainHandler.post(() -> result.success(finalSegs));
                    });
                    return;
                }
                case "discard": {
                    Map<?, ?> discardArgs = args instanceof Map ? (Map<?, ?>) args : null;
                    String path = (discardArgs != null && discardArgs.get("path") instanceof String)
                        ? (String) discardArgs.get("path") : null;
                    // A missing, non-string or non-owned path gets the same null reply as a real
                    // discard, and nothing is deleted.
                    File file = path != null ? ownedTempFile(path) : null;
                    if (file == null) {
                        result.success(null);
                        return;
                    }
                    // The secure delete is file I/O, queued on saveExecutor; the reply follows it.
                    saveExecutor.execute(() -> {
                        VaultVideoRecorder.Companion.secureDeleteFile$app_release(file);
                        mainHandler.post(() -> result.success(null));
                    });
                    return;
                }
                case "hasPermission": {
                    result.success(hasMicPermission());
                    return;
                }
                case "save": {
                    Map<?, ?> saveArgs = args instanceof Map ? (Map<?, ?>) args : null;
                    String path = (saveArgs != null && saveArgs.get("path") instanceof String)
                        ? (String) saveArgs.get("path") : null;
                    Number volIdArg = (saveArgs != null && saveArgs.get("volId") instanceof Number)
                        ? (Number) saveArgs.get("volId") : null;
                    // Any Number is accepted and truncated, so a volId sent as 3.0 becomes 3.
                    Integer volId = volIdArg != null ? volIdArg.intValue() : null;
                    String virtualPath = (saveArgs != null && saveArgs.get("virtualPath") instanceof String)
                        ? (String) saveArgs.get("virtualPath") : null;
                    File file = path != null ? ownedTempFile(path) : null;
                    // Unlike discard, a bad or unowned argument here is a channel error with code
                    // bad_args.
                    if (file == null || volId == null || virtualPath == null) {
                        result.error("bad_args", "path, volId and virtualPath are required", null);
                        return;
                    }
                    saveExecutor.execute(() -> {
                        boolean ok;
                        try {
                            // An exception is folded into success false; nothing in this path
                            // deletes the temp afterwards.
                            ok = streamIntoVault(file, volId, virtualPath);
                        } catch (Exception e) {
                            if (VeLog.INSTANCE.getEnabled()) Log.e(TAG, "save failed", e);
                            ok = false;
                        }
                        final boolean finalOk = ok;
                        mainHandler.post(() -> result.success(Collections.singletonMap("success", finalOk)));
                    });
                    return;
                }
                case "trim": {
                    Map<?, ?> trimArgs = args instanceof Map ? (Map<?, ?>) args : null;
                    String path = (trimArgs != null && trimArgs.get("path") instanceof String)
                        ? (String) trimArgs.get("path") : null;
                    // Missing startMs or endMs default to 0 and are passed to trimVideo without
                    // range checks.
                    long startMs = (trimArgs != null && trimArgs.get("startMs") instanceof Number)
                        ? ((Number) trimArgs.get("startMs")).longValue() : 0;
                    long endMs = (trimArgs != null && trimArgs.get("endMs") instanceof Number)
                        ? ((Number) trimArgs.get("endMs")).longValue() : 0;
                    // Only app-owned recording/trim temps may be named here.
                    File file = path != null ? ownedTempFile(path) : null;
                    if (file == null) {
                        result.error("bad_args", "path must be a recording temp file", null);
                        return;
                    }
                    // Trim shares ioExecutor with stop and cancel, so it never runs while a
                    // recording is being finalized.
                    ioExecutor.execute(() -> {
                        String trimmed;
                        try {
                            trimmed = VaultVideoRecorder.Companion.trimVideo(
                                file.getAbsolutePath(), startMs, endMs);
                        } catch (Exception e) {
                            // Trim failure is non-fatal: the untrimmed temp's path is handed back.
                            if (VeLog.INSTANCE.getEnabled()) Log.e(TAG, "trim failed", e);
                            trimmed = file.getAbsolutePath();
                        }
                        final String finalTrimmed = trimmed;
                        mainHandler.post(() -> result.success(Collections.singletonMap("path", finalTrimmed)));
                    });
                    return;
                }
                default: break;
            }
            // This is reached for unknown method names.
            result.notImplemented();
        } catch (Exception e) {
            if (VeLog.INSTANCE.getEnabled()) Log.e(TAG, "onMethodCall(" + method + ") failed", e);
            // The error message may be null when the exception carries none.
            result.error("audio_capture_error", e.getMessage(), null);
        }
    }

    public void dispose() {
        // The handler is detached first so no new call can queue work on the executors about to be
        // shut down.
        methodChannel.setMethodCallHandler(null);
        MethodChannel.Result pending = pendingPermissionResult;
        if (pending != null) {
            // A still-pending permission request is answered with false so its Dart future
            // completes.
            pending.success(Boolean.FALSE);
            pendingPermissionResult = null;
        }
        // Cancel is queued rather than called directly, so it runs after work already on
        // ioExecutor; shutdown refuses new tasks but lets queued ones finish.
        ioExecutor.execute(recorder::cancel);
        ioExecutor.shutdown();
        saveExecutor.shutdown();
    }

    private boolean hasMicPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
    }

    private void requestMicPermission(MethodChannel.Result result) {
        // When permission is already held, true is answered at once and no request is shown.
        if (hasMicPermission()) {
            result.success(Boolean.TRUE);
            return;
        }
        // Only one request is tracked, so an older pending caller is answered false before being
        // replaced.
        if (pendingPermissionResult != null) {
            pendingPermissionResult.success(Boolean.FALSE);
        }
        pendingPermissionResult = result;
        // The request code identifies this request in the activity's permission-result callback.
        ActivityCompat.requestPermissions(activity,
            new String[]{Manifest.permission.RECORD_AUDIO},
            VaultAudioCapturePluginKt.AUDIO_CAPTURE_PERMISSION_REQUEST_CODE);
    }

    /** Maps each segment to its path and duration. */
    private List<Map<String, Object>> segmentsToList(List<AudioRecordingResult> segments) {
        // Each segment must have a file; a null file throws, which stop and takeSegments turn into
        // their failure replies.
        List<Map<String, Object>> out = new ArrayList<>(segments.size());
        for (AudioRecordingResult s : segments) {
            out.add(MapsKt.mapOf(
                new Pair<>("path", s.getFile().getAbsolutePath()),
                new Pair<>("durationMs", s.getDurationMs())
            ));
        }
        return out;
    }

    /**
     * Streams a recorded temp file into the vault in 64 KiB chunks. Returns false if the file
     * is missing or empty or a chunk write is refused; otherwise the result of
     * [VaultChunkWriter#finish].
     */
    private boolean streamIntoVault(File source, int volId, String virtualPath) throws IOException {
        // A missing or zero-length source returns false before any vault writer is created.
        if (!source.exists() || source.length() == 0) return false;
        VaultChunkWriter writer = new VaultChunkWriter(volId, virtualPath);
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(source), 65536)) {
            byte[] buf = new byte[65536];
            int n;
            // Each chunk holds up to 65536 bytes, so a 150000-byte file arrives as 65536, 65536
            // and 18928.
            while ((n = in.read(buf)) != -1) {
                if (n <= 0) continue;
                // A short read, such as the final 18928 bytes, is copied to an exact-size array so
                // the writer gets no stale bytes; a refused write returns false without calling
                // finish.
                if (!writer.write(n == buf.length ? buf : Arrays.copyOf(buf, n))) return false;
            }
        }
        // The file is only committed through finish after every chunk has been accepted.
        return writer.finish();
    }
}

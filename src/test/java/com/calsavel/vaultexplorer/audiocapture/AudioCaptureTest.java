/*
 * Robolectric tests for audio capture. Most tests start MainActivity through Launcher and drive
 * the audio capture channel with argument maps, checking each reply's value, kind or error code.
 * Others call AudioRecordingParams and VaultAudioRecorder directly, reaching the private
 * MediaRecorder by reflection so that its info callbacks can be fired through the Robolectric
 * shadow. setUp points the vaultexplorer.vaults property at a fresh temporary folder before each
 * test, and saved files are then checked under that folder by volume id and virtual path. tearDown
 * clears that property and the grant property, so one test's permission grant does not carry into
 * the next.
 */
package com.calsavel.vaultexplorer.audiocapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaRecorder;

import com.calsavel.vaultexplorer.Launcher;
import com.calsavel.vaultexplorer.MainActivity;
import com.calsavel.vaultexplorer.container.ContainerFileSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AudioCaptureTest {
    /**
     * Every channel call in these tests goes through this channel name.
     */
    private static final String CHANNEL = "com.calsavel.vaultexplorer/audio_capture";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() throws Exception {
        System.setProperty("vaultexplorer.vaults", tmp.newFolder("vaults").getPath());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        System.clearProperty("vaultexplorer.vaults");
        System.clearProperty("grant");
    }

    /**
     * Keys and values alternate, and a repeated key keeps its later value; HashMap equality lets
     * assertEquals compare reply maps by content.
     */
    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Passes the activity, channel, method and arguments to Launcher.call, whose Reply carries the
     * value, kind and code the tests check.
     */
    private static Launcher.Reply call(Activity a, String method, Object args) {
        return Launcher.call(a, CHANNEL, method, args);
    }

    private static File write(File file, byte[] bytes) throws Exception {
        // Missing parent directories are created first, so nested paths such as sub/vx_aud_y.m4a
        // can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void orphanedTempsAreWipedAtTheProcessFirstStartOnly() throws Exception {
        // Clearing the static flag makes the next start act as the first in the process; the
        // second start, with the flag now set, must leave a fresh vx_aud_ file alone.
        ReflectionHelpers.setStaticField(MainActivity.class, "orphanedTempsSwept", false); // a new process
        File orphan = write(new File(app.getCacheDir(), "vx_aud_1.m4a"), new byte[] {1, 2, 3});
        Launcher.start(new Intent(app, MainActivity.class));
        assertFalse(orphan.exists());
        File recording = write(new File(app.getCacheDir(), "vx_aud_2.m4a"), new byte[] {1, 2, 3});
        Launcher.start(new Intent(app, MainActivity.class));
        assertTrue(recording.exists());
    }

    @Test
    public void channelRecordsSavesDiscardsAndTrims() throws Exception {
        Activity a = Launcher.start(new Intent(app, MainActivity.class));
        assertEquals(false, call(a, "hasPermission", null).value);
        // Without the permission, start fails with the permission_denied error rather than
        // starting.
        assertEquals(args("success", false, "error", "permission_denied"), call(a, "start", null).value);
        assertEquals(false, call(a, "requestPermission", null).value); // the user declines
        // From here the test expects requestPermission to report true, because the grant property
        // names RECORD_AUDIO.
        System.setProperty("grant", "android.permission.RECORD_AUDIO");
        assertEquals(true, call(a, "requestPermission", null).value);
        assertEquals(true, call(a, "hasPermission", null).value);

        // Robolectric's recorder stands in for the microphone: it records nothing.
        Map<String, Object> ok = args("success", true);
        assertEquals(ok, call(a, "start", args("bitrate", 96000, "segmentSeconds", 0)).value);
        assertEquals(0, call(a, "amplitude", null).value);
        assertEquals(ok, call(a, "pause", null).value);
        assertEquals(ok, call(a, "resume", null).value);
        // Cancel succeeds with a null value and ends the session, so the following pause reports
        // "not recording".
        Launcher.Reply cancel = call(a, "cancel", null);
        assertEquals("success", cancel.kind);
        assertNull(cancel.value);
        assertEquals(args("success", false, "error", "not recording"), call(a, "pause", null).value);
        assertEquals(ok, call(a, "start", null).value);
        // The recorder wrote nothing, so stop reports an error instead of a result.
        assertEquals(args("success", false, "error", "no audio was captured"), call(a, "stop", null).value);

        // Seeded random content lets the saved copy be compared byte for byte.
        byte[] bytes = new byte[150_000];
        new Random(1).nextBytes(bytes);
        File temp = write(new File(a.getCacheDir(), "vx_aud_note.m4a"), bytes);
        // The volume must be open before saving into it.
        assertTrue(ContainerFileSystem.INSTANCE.openVolume(1));
        assertEquals(ok, call(a, "save", args("path", temp.getPath(), "volId", 1, "virtualPath", "notes/a.m4a")).value);
        // The saved copy lands at <vaults>/1/notes/a.m4a with identical bytes.
        assertArrayEquals(bytes, Files.readAllBytes(new File(System.getProperty("vaultexplorer.vaults"), "1/notes/a.m4a").toPath()));
        File outside = write(new File(a.getFilesDir(), "vx_aud_other.m4a"), bytes);
        // A source outside the cache directory is refused with bad_args, and so is a save with no
        // volId.
        assertEquals("bad_args", call(a, "save", args("path", outside.getPath(), "volId", 1, "virtualPath", "b.m4a")).code);
        assertEquals("bad_args", call(a, "save", args("path", temp.getPath(), "virtualPath", "b.m4a")).code);

        // Trim: the stand-in extractor finds no track in these bytes, so the original comes back.
        assertEquals(args("path", temp.getPath()), call(a, "trim", args("path", temp.getPath(), "startMs", 0, "endMs", 500)).value);
        // The trim leaves no vx_vid_trim_ temp file behind in the cache.
        assertEquals(0, a.getCacheDir().list((d, n) -> n.startsWith("vx_vid_trim_")).length);

        // Only direct children of the cache named as recording or trim temps are discarded.
        File cache = a.getCacheDir();
        File[] owned = {temp, write(new File(cache, "vx_vid_trim_1.mp4"), bytes)};
        File[] kept = {outside, write(new File(cache, "vx_aud_x.mp3"), bytes), write(new File(cache, "sub/vx_aud_y.m4a"), bytes),
                write(new File(cache, "other.m4a"), bytes)};
        // Discard replies with null whether or not it deletes anything, so only the existence
        // checks below show which files were removed.
        for (File f : owned) assertNull(call(a, "discard", args("path", f.getPath())).value);
        for (File f : kept) assertNull(call(a, "discard", args("path", f.getPath())).value);
        // A path that climbs out of the cache with .. to the files directory is not deleted; the
        // outside file is still checked as kept.
        assertNull(call(a, "discard", args("path", cache.getPath() + "/../files/vx_aud_other.m4a")).value);
        for (File f : owned) assertFalse(f.getPath(), f.exists());
        for (File f : kept) assertTrue(f.getPath(), f.exists());
    }

    @Test
    public void saveFailsWhenTheVaultRefusesTheWrite() throws Exception {
        Activity a = Launcher.start(new Intent(app, MainActivity.class));
        File temp = write(new File(a.getCacheDir(), "vx_aud_locked.m4a"), new byte[1000]);
        assertTrue(ContainerFileSystem.INSTANCE.openVolume(2));
        // Closing right after opening puts volume 2 into the locked state for the save below.
        ContainerFileSystem.INSTANCE.closeVolume(2); // a locked vault refuses every write
        Map<String, Object> failed = args("success", false);
        assertEquals(failed, call(a, "save", args("path", temp.getPath(), "volId", 2, "virtualPath", "a.m4a")).value);
        // The refused save reports success false and leaves no file in the vault.
        assertFalse(new File(System.getProperty("vaultexplorer.vaults"), "2/a.m4a").exists());
        File empty = write(new File(a.getCacheDir(), "vx_aud_empty.m4a"), new byte[0]);
        assertTrue(ContainerFileSystem.INSTANCE.openVolume(2));
        // An empty source also fails, even with the volume open.
        assertEquals(failed, call(a, "save", args("path", empty.getPath(), "volId", 2, "virtualPath", "a.m4a")).value);
        // The failed saves leave the source temp file in place.
        assertTrue(temp.exists());
    }

    @Test
    public void paramsAreSanitizedAndNamedQualitiesIgnoreTheLocale() {
        AudioRecordingParams.Companion p = AudioRecordingParams.Companion;
        // Nulls give DEFAULT; 1,000 is raised to 16,000 and 12,345 becomes 44,100; 500,000 is
        // capped at 192,000 while 8,000 is kept.
        assertEquals(AudioRecordingParams.Companion.getDEFAULT(), p.sanitize(null, null));
        assertEquals(new AudioRecordingParams(16_000, 44_100), p.sanitize(1_000, 12_345));
        assertEquals(new AudioRecordingParams(192_000, 8_000), p.sanitize(500_000, 8_000));
        Locale saved = Locale.getDefault();
        try {
            // In the Turkish locale "I" lowercases to a dotless i, so quality names must match
            // independently of the default locale.
            Locale.setDefault(new Locale("tr", "TR"));
            assertEquals(p.getHIGH(), p.fromQualityName(" HIGH "));
            assertEquals(p.getVOICE(), p.fromQualityName("Voice"));
            // Unknown names and null fall back to DEFAULT.
            assertEquals(p.getDEFAULT(), p.fromQualityName("loud"));
            assertEquals(p.getDEFAULT(), p.fromQualityName(null));
        } finally {
            Locale.setDefault(saved);
        }
    }

    /** The recorder behind a started [VaultAudioRecorder] (the only way to reach its callbacks). */
    private static MediaRecorder mediaRecorder(VaultAudioRecorder recorder) throws Exception {
        Field f = VaultAudioRecorder.class.getDeclaredField("recorder");
        f.setAccessible(true);
        // The field can be null; the overtake test expects null after a cancel.
        return (MediaRecorder) f.get(recorder);
    }

    @Test
    public void splitRecordingClosesPartsAtTheSeams() throws Exception {
        Shadows.shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        VaultAudioRecorder recorder = new VaultAudioRecorder(app);

        // The recorder switched to the next file and reported it: the first file is a closed part;
        // an empty last part is dropped and the closed parts stay for takeSegments.
        recorder.start(AudioRecordingParams.Companion.getSTANDARD(), 60);
        MediaRecorder mr = mediaRecorder(recorder);
        ShadowMediaRecorder shadow = Shadows.shadowOf(mr);
        // The size limit is 64,000 / 8 bytes per second times 60 seconds = 480,000 bytes.
        assertEquals(64_000 / 8 * 60, shadow.getMaxFileSize());
        File first = new File(shadow.getOutputPath());
        write(first, new byte[4000]);
        // The two info events are fired in the order the platform sends them: first the size
        // warning, then the switch notice.
        shadow.getInfoListener().onInfo(mr, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING, 0);
        shadow.getInfoListener().onInfo(mr, MediaRecorder.MEDIA_RECORDER_INFO_NEXT_OUTPUT_FILE_STARTED, 0);
        assertTrue(recorder.getHasClosedParts());
        // The last part is empty, so stopping yields no final result.
        assertNull(recorder.stopAllowingEmptyLastPart());
        List<AudioRecordingResult> parts = recorder.takeSegments();
        assertEquals(1, parts.size());
        assertEquals(first, parts.get(0).getFile());

        // Stopped after the switch but before its notice: the pending file, holding data, is the
        // result and the file before it a closed part. Small parts are kept at 128 KiB at least.
        recorder.start(AudioRecordingParams.Companion.getVOICE(), 1);
        mr = mediaRecorder(recorder);
        shadow = Shadows.shadowOf(mr);
        // VOICE over one second would give a smaller limit; the test expects it raised to 131,072
        // bytes (128 KiB).
        assertEquals(131_072L, shadow.getMaxFileSize());
        File current = write(new File(shadow.getOutputPath()), new byte[4000]);
        // The cache is listed before the size warning, so the one new file afterwards is the next
        // output the recorder prepared.
        File[] before = app.getCacheDir().listFiles();
        shadow.getInfoListener().onInfo(mr, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING, 0);
        File pending = null;
        for (File f : app.getCacheDir().listFiles()) {
            if (!java.util.Arrays.asList(before).contains(f)) pending = f;
        }
        write(pending, new byte[2000]);
        AudioRecordingResult last = recorder.stopAllowingEmptyLastPart();
        assertEquals(pending, last.getFile());
        assertEquals(1, recorder.takeSegments().size());
        // The earlier file is kept on disk as the closed part.
        assertTrue(current.exists());
        recorder.cancel();
    }

    @Test
    public void aStartOvertakenWhilePreparingReleasesItsRecorder() throws Exception {
        Shadows.shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        // The held start waits while it makes its temp file, outside the recorder's lock.
        AtomicReference<CountDownLatch[]> hold = new AtomicReference<>();
        // The override blocks only the first getCacheDir call after hold is set, because
        // getAndSet(null) takes the gate. That call signals entered and waits for go, while later
        // calls pass straight through.
        VaultAudioRecorder recorder = new VaultAudioRecorder(new ContextWrapper(app) {
            @Override
            public File getCacheDir() {
                CountDownLatch[] gate = hold.getAndSet(null);
                if (gate != null) {
                    gate[0].countDown();
                    try {
                        gate[1].await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                return super.getCacheDir();
            }
        });
        // This count is the baseline for checking how many temp files each case leaves behind.
        int temps = app.getCacheDir().list().length;
        for (boolean byCancel : new boolean[] {true, false}) {
            CountDownLatch entered = new CountDownLatch(1), go = new CountDownLatch(1);
            hold.set(new CountDownLatch[] {entered, go});
            FutureTask<Void> held = new FutureTask<>(() -> {
                recorder.start(AudioRecordingParams.Companion.getSTANDARD(), 0);
                return null;
            });
            new Thread(held).start();
            // Waits until the held start is blocked inside getCacheDir.
            entered.await();
            if (byCancel) recorder.cancel();
            else recorder.start(AudioRecordingParams.Companion.getSTANDARD(), 0);
            // In the second-start case, this is the recorder that the overtaking start installed.
            MediaRecorder kept = byCancel ? null : mediaRecorder(recorder);
            go.countDown();
            // Once released, the held start must fail with "cancelled" or "already recording",
            // depending on which call overtook it.
            ExecutionException refused = assertThrows(ExecutionException.class, held::get);
            assertEquals(byCancel ? "cancelled" : "already recording", refused.getCause().getMessage());
            // The held start leaves the recorder field unchanged: still null after the cancel, or
            // still the second start's recorder.
            assertSame(kept, mediaRecorder(recorder));
            // After a cancel, no new temp file remains; after a second start, only that start's
            // own file remains.
            assertEquals(byCancel ? temps : temps + 1, app.getCacheDir().list().length);
        }
        // This stops the recording left running by the second-start case.
        recorder.cancel();
    }
}

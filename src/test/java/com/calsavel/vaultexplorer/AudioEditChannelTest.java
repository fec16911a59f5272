package com.calsavel.vaultexplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.calsavel.vaultexplorer.container.ContainerFileSystem;

import io.flutter.plugin.common.MethodCall;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The audio editor through its channel, from MainActivity, on WAV and AIFF files made here. */
@RunWith(RobolectricTestRunner.class)
public class AudioEditChannelTest {
    private static final String CH = "com.calsavel.vaultexplorer/audio_edit";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File vault;
    private Activity activity;

    @Before
    public void setUp() {
        System.setProperty("vaultexplorer.vaults", new File(tmp.getRoot(), "vaults").getPath());
        assertTrue(ContainerFileSystem.INSTANCE.openVolume(1));
        vault = new File(tmp.getRoot(), "vaults/1");
        activity = Launcher.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        synchronized (Launcher.toDart) {
            Launcher.toDart.clear();
            Launcher.toDartChannels.clear();
        }
    }

    @Test
    public void probeWaveformAndExportThroughTheChannel() throws Exception {
        short[] tone = tone(8000, 2);
        Files.write(new File(vault, "song.wav").toPath(), wav(8000, 1, tone));
        Files.write(new File(vault, "song.aiff").toPath(), aiff(8000, 2, tone));

        Map<?, ?> probe = success(call("audioEditProbe", args("volId", 1, "filePath", "/song.aiff")));
        assertEquals("audio/raw", probe.get("mime"));
        assertEquals(8000, probe.get("sampleRate"));
        assertEquals(2, probe.get("channels"));
        assertEquals(2_000_000L, probe.get("durationUs"));
        assertEquals("wav", probe.get("outputExtension"));
        assertEquals(true, probe.get("cutSupported"));

        Map<?, ?> wave = success(call("audioEditWaveform", args("volId", 1, "filePath", "/song.wav", "opId", 7)));
        byte[] peaks = (byte[]) wave.get("peaks");
        assertEquals(100.0, wave.get("peaksPerSecond"));
        assertEquals(true, wave.get("complete"));
        assertEquals(200, peaks.length);
        int quietMax = 0, loudMin = 255;
        for (int i = 0; i < 99; i++) quietMax = Math.max(quietMax, peaks[i] & 255);
        for (int i = 101; i < 200; i++) loudMin = Math.min(loudMin, peaks[i] & 255);
        assertTrue(quietMax + " < " + loudMin, quietMax < 40 && loudMin > 180);
        List<String> events = new java.util.ArrayList<>();
        synchronized (Launcher.toDart) {
            for (MethodCall c : Launcher.toDart) events.add(c.method + ((Map<?, ?>) c.arguments).get("opId"));
        }
        assertTrue(events.contains("onAudioEditProgress7") && events.contains("onAudioWaveformChunk7"));

        // Two spans that cut inside the AIFF's 100 ms packets, merged into one WAV in the vault.
        success(call("audioEditExport", args("volId", 1, "filePath", "/song.aiff", "opId", 8, "merge", true,
                "segments", List.of(List.of(250_000, 730_000), List.of(1_100_000L, 1_400_000L)),
                "outputPaths", List.of("/cut.wav"))));
        byte[] cut = Files.readAllBytes(new File(vault, "cut.wav").toPath());
        short[] expected = new short[(5840 - 2000) + (11200 - 8800)];
        System.arraycopy(tone, 2000, expected, 0, 3840);
        System.arraycopy(tone, 8800, expected, 3840, 2400);
        assertArrayEquals(wav(8000, 2, expected), cut);

        // A file in an SAF tree, its tree path resolved by name to its document.
        File local = new File(tmp.newFolder("saf", "Music"), "tone.wav");
        Files.write(local.toPath(), wav(8000, 1, tone));
        Robolectric.setupContentProvider(TreeProvider.class, "test.docs");
        TreeProvider.root = new File(tmp.getRoot(), "saf");
        assertEquals(1, success(call("audioEditProbe", args("volId", 0, "isLocalStorage", true,
                "filePath", "content://test.docs/tree/top/Music/tone.wav"))).get("channels"));

        // Local storage, no merge: one file per segment.
        File a = new File(tmp.getRoot(), "out/a.wav"), b = new File(tmp.getRoot(), "out/b.wav");
        success(call("audioEditExport", args("volId", 0, "filePath", local.getPath(), "isLocalStorage", true,
                "opId", 9, "segments", List.of(List.of(0, 500_000), List.of(1_000_000, 2_000_000)),
                "outputPaths", List.of(a.getPath(), b.getPath()))));
        assertArrayEquals(wav(8000, 1, Arrays.copyOfRange(tone, 0, 4000)), Files.readAllBytes(a.toPath()));
        assertArrayEquals(wav(8000, 1, Arrays.copyOfRange(tone, 8000, 16000)), Files.readAllBytes(b.toPath()));

        Launcher.Reply reversed = call("audioEditExport", args("volId", 1, "filePath", "/song.wav",
                "segments", List.of(List.of(500_000, 100_000)), "outputPaths", List.of("/x.wav")));
        Launcher.Reply paths = call("audioEditExport", args("volId", 1, "filePath", "/song.wav",
                "segments", List.of(List.of(0, 100_000), List.of(200_000, 300_000)), "outputPaths", List.of("/x.wav")));
        assertEquals("INVALID_ARGS", reversed.code);
        assertEquals("INVALID_ARGS", paths.code);
        assertFalse(new File(vault, "x.wav").exists());
    }

    @Test(timeout = 60_000)
    public void cancelStopsTheRunAndRollsBackItsOutputs() throws Exception {
        File src = tmp.newFile("song.wav");
        Files.write(src.toPath(), wav(8000, 1, tone(8000, 2)));
        // The second output can't be written (its parent is a file): the first one is removed.
        File a = new File(tmp.getRoot(), "out/a.wav"), b = new File(tmp.newFile("blocker"), "b.wav");
        Map<String, Object> export = args("volId", 0, "filePath", src.getPath(), "isLocalStorage", true,
                "opId", 21, "segments", List.of(List.of(0, 500_000), List.of(1_000_000, 2_000_000)),
                "outputPaths", List.of(a.getPath(), b.getPath()));
        assertEquals("EXPORT_FAILED", call("audioEditExport", export).code);
        Map<String, Object> firstSaved = args("opId", 21, "outputIndex", 0, "outputCount", 2, "phase", "saving",
                "fraction", 1.0);
        synchronized (Launcher.toDart) {
            assertTrue(Launcher.toDart.stream().anyMatch(c -> firstSaved.equals(c.arguments)));
        }
        assertFalse(a.exists());

        // Cancelled before it starts: nothing is written. (Another opId: the failed run clears 21's
        // flag after its reply.)
        b = new File(tmp.getRoot(), "out/b.wav");
        export.put("outputPaths", List.of(a.getPath(), b.getPath()));
        export.put("opId", 23);
        call("audioEditCancel", args("opId", 23));
        assertEquals("CANCELLED", call("audioEditExport", export).code);
        assertFalse(a.exists() || b.exists());
        assertEquals(0, activity.getCacheDir().list((d, n) -> n.startsWith("vx_vid_aud_cut_")).length);

        // A cancel flag lasts for one operation only.
        call("audioEditCancel", args("opId", 22));
        assertEquals("CANCELLED", call("audioEditWaveform", args("volId", 0, "isLocalStorage", true,
                "filePath", src.getPath(), "opId", 22)).code);
        assertEquals("success", call("audioEditWaveform", args("volId", 0, "isLocalStorage", true,
                "filePath", src.getPath(), "opId", 22)).kind);
    }

    /** A document tree over a folder: document ids are "top" and paths under it. */
    public static class TreeProvider extends ContentProvider {
        static File root;

        private static File file(Uri uri) {
            return new File(root, uri.getPathSegments().get(3).replaceFirst("^top/?", ""));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String parent = uri.getPathSegments().get(3);
            for (String name : file(uri).list()) cursor.addRow(new Object[]{parent + "/" + name, name});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String sel, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String sel, String[] args) {
            return 0;
        }
    }

    private Launcher.Reply call(String method, Object args) {
        return Launcher.call(activity, CH, method, args);
    }

    private static Map<?, ?> success(Launcher.Reply reply) {
        assertEquals(reply.toString(), "success", reply.kind);
        return (Map<?, ?>) reply.value;
    }

    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    /** A 440 Hz tone, quiet (0.1) in its first half and loud (0.8) in its second. */
    static short[] tone(int rate, int seconds) {
        short[] s = new short[rate * seconds];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) ((i < s.length / 2 ? 0.1 : 0.8) * 32767 * Math.sin(2 * Math.PI * 440 * i / rate));
        }
        return s;
    }

    /** 16-bit little-endian WAV, every channel carrying the same samples. */
    static byte[] wav(int rate, int channels, short[] s) {
        ByteBuffer b = ByteBuffer.allocate(44 + s.length * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + s.length * channels * 2).put("WAVEfmt ".getBytes()).putInt(16);
        b.putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2);
        b.putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(s.length * channels * 2);
        for (short v : s) for (int c = 0; c < channels; c++) b.putShort(v);
        return b.array();
    }

    /** 16-bit big-endian AIFF. */
    static byte[] aiff(int rate, int channels, short[] s) {
        int data = s.length * channels * 2;
        ByteBuffer b = ByteBuffer.allocate(12 + 26 + 16 + data).order(ByteOrder.BIG_ENDIAN);
        b.put("FORM".getBytes()).putInt(4 + 26 + 16 + data).put("AIFF".getBytes());
        int exp = 31 - Integer.numberOfLeadingZeros(rate);
        b.put("COMM".getBytes()).putInt(18).putShort((short) channels).putInt(s.length).putShort((short) 16);
        b.putShort((short) (16383 + exp)).putLong((long) rate << (63 - exp));
        b.put("SSND".getBytes()).putInt(8 + data).putInt(0).putInt(0);
        for (short v : s) for (int c = 0; c < channels; c++) b.putShort(v);
        return b.array();
    }
}

/*
 * Tests writing into vault 1, a folder under the temporary root that setUp opens through
 * ContainerFileSystem before each test. SegmentedVaultWriter copies recording parts into the vault
 * under numbered names, skipping numbers already taken, and deletes each source whether or not the
 * write succeeded. The import channel's cancelImport marks an operation id so that a
 * TrackedChunkSink with that id refuses writes. An uncancelled sink writes its chunks and reports
 * progress to Dart through Launcher's recorded calls.
 */
package com.calsavel.vaultexplorer.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.calsavel.vaultexplorer.Launcher;
import com.calsavel.vaultexplorer.MainActivity;
import com.calsavel.vaultexplorer.container.ContainerFileSystem;

import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VaultWriteTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File vaults;

    @Before
    public void setUp() throws Exception {
        vaults = tmp.newFolder("vaults");
        System.setProperty("vaultexplorer.vaults", vaults.getPath());
        // Volume 1 must be open before anything can be written into it.
        assertTrue(ContainerFileSystem.INSTANCE.openVolume(1));
    }

    @After
    public void tearDown() {
        System.clearProperty("vaultexplorer.vaults");
    }

    private File source(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Every byte is the size cast to byte, so each file's content depends only on its size.
        Arrays.fill(bytes, (byte) size);
        return Files.write(tmp.getRoot().toPath().resolve(name), bytes).toFile();
    }

    @Test
    public void segmentedWriterSavesNumberedPartsAroundExistingNames() throws Exception {
        File rec = new File(vaults, "1/rec");
        rec.mkdirs();
        // An existing part001 forces the writer to start numbering at part002.
        Files.write(new File(rec, "clip_part001.mp4").toPath(), new byte[1]);
        SegmentedVaultWriter writer = new SegmentedVaultWriter(1, "rec/clip.mp4");
        File a = source("a.mp4", 70_000);
        File b = source("b.mp4", 10);
        byte[] aBytes = Files.readAllBytes(a.toPath());
        assertTrue(writer.save(a));
        assertTrue(writer.save(b));
        assertArrayEquals(aBytes, Files.readAllBytes(new File(rec, "clip_part002.mp4").toPath()));
        assertEquals(10, new File(rec, "clip_part003.mp4").length());
        assertEquals(1, new File(rec, "clip_part001.mp4").length());
        assertFalse(a.exists() || b.exists()); // sources are wiped once saved
        assertEquals(2, writer.getSavedCount());

        // A locked vault refuses the part: counted as failed, the source is wiped anyway.
        ContainerFileSystem.INSTANCE.closeVolume(1);
        File c = source("c.mp4", 10);
        assertFalse(writer.save(c));
        assertFalse(c.exists());
        assertEquals(1, writer.getFailedCount());
        assertTrue(ContainerFileSystem.INSTANCE.openVolume(1));
        assertFalse(new File(rec, "clip_part004.mp4").exists());
    }

    @Test
    public void partNamesKeepTheExtensionAndPadToThreeDigits() {
        SegmentedVaultWriter.Companion c = SegmentedVaultWriter.Companion;
        // The part suffix goes before the extension and is padded to three digits. Larger numbers
        // such as 1234 keep all their digits.
        assertEquals("a/clip_part007.mp4", c.partPath("a/clip.mp4", 7));
        assertEquals("clip_part1234.mp4", c.partPath("clip.mp4", 1234));
        // A leading dot is not treated as an extension, and a dot in a directory name is ignored;
        // in both cases the suffix is appended at the end.
        assertEquals("a/.hidden_part007", c.partPath("a/.hidden", 7));
        assertEquals("dir.v/clip_part012", c.partPath("dir.v/clip", 12));
    }

    @Test
    public void importChannelCancelsTrackedWritesAndReportsAcceptedChunks() {
        Activity activity = Launcher.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // After cancelImport for id 7, a sink tracking id 7 refuses its first write and reports
        // itself cancelled, so x.bin is never created.
        Launcher.Reply r = Launcher.call(activity, "com.calsavel.vaultexplorer/import", "cancelImport",
                Collections.singletonMap("opId", 7));
        assertEquals("success", r.kind);
        TrackedChunkSink cancelled = new TrackedChunkSink(new VaultChunkWriter(1, "in/x.bin"), 7);
        assertFalse(cancelled.write(new byte[5]));
        assertTrue(cancelled.getCancelled());

        // Clearing the recorded Dart calls leaves only those made by sink 8.
        Launcher.toDart.clear();
        Launcher.toDartChannels.clear();
        TrackedChunkSink sink = new TrackedChunkSink(new VaultChunkWriter(1, "in/y.bin"), 8);
        assertTrue(sink.write(new byte[5]));
        assertTrue(sink.write(new byte[3]));
        assertTrue(sink.finish());
        // Runs the calls posted to the main looper so they reach the recorder.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, new File(vaults, "1/in/y.bin").length());
        assertFalse(new File(vaults, "1/in/x.bin").exists());
        assertEquals(2, Launcher.toDart.size());
        MethodCall progress = Launcher.toDart.get(1);
        assertEquals("onImportProgress", progress.method);
        // The two writes of 5 and 3 bytes give an 8-byte file and two calls to Dart. The second
        // call reports bytes 3, the last chunk's size rather than the running total of 8.
        assertEquals(Map.of("opId", 8, "bytes", 3), progress.arguments);
        assertEquals("com.calsavel.vaultexplorer/import", Launcher.toDartChannels.get(1));
    }
}

/*
 * Drives the automation path end to end under Robolectric, the way another app would. The test
 * broadcasts intents at VaultAutomationReceiver, lets WorkManager run the queued work, and reads
 * the ACTION_RESULT broadcast that comes back. Vaults live under a temporary folder named by the
 * vaultexplorer.vaults system property, and the API token must be set through the automation
 * channel before any action succeeds. Smaller tests cover the stored payload round trip, parsing
 * of segment minutes, progress notification text and the battery-optimisation hint.
 */
package com.calsavel.vaultexplorer.automation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;

import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.calsavel.vaultexplorer.Launcher;
import com.calsavel.vaultexplorer.MainActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class VaultAutomationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the result receiver and polled by await. Each await takes only the entry that
     * arrives after the count it saw.
     */
    private final List<Intent> results = Collections.synchronizedList(new ArrayList<>());

    @After
    public void forgetVaults() {
        // The vault root is a JVM-wide property, so it is cleared after each test to keep one
        // test's folder from leaking into the next.
        System.clearProperty("vaultexplorer.vaults");
    }

    @Test
    public void automationIntentsRunAsWorkAndAnswer() throws Exception {
        File vaults = tmp.newFolder("vaults");
        assertTrue(new File(vaults, "1").mkdirs());
        System.setProperty("vaultexplorer.vaults", vaults.getPath());
        String vaultUri = "file://" + new File(vaults, "1").getPath();

        // The user sets the token in the app; WorkManager starts as the app's startup provider starts it.
        Activity activity = Launcher.start(new Intent(app, MainActivity.class));
        // Without this token every automation intent is refused, as the wrong and missing token
        // cases below show.
        assertEquals("success", Launcher.call(activity, "com.calsavel.vaultexplorer/automation", "setApiToken",
                Map.of("token", "s3cret")).kind);
        // Starts the androidx startup provider, which initialises WorkManager, so the receiver's
        // queued work can run.
        Robolectric.setupContentProvider(InitializationProvider.class);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(VaultAutomationReceiver.ACTION_RESULT), Context.RECEIVER_EXPORTED);

        File src = tmp.newFolder("src");
        // Sizes double as random seeds and make the byte totals checkable. With a 300000 and b
        // 1000, a non-recursive "*.jpg" takes a.jpg and B.JPG (so matching ignores case) for
        // 301000 bytes, skips c.txt, and leaves sub/d.jpg alone.
        byte[] a = write(new File(src, "a.jpg"), 300_000);
        byte[] b = write(new File(src, "B.JPG"), 1_000);
        write(new File(src, "c.txt"), 10);
        byte[] d = write(new File(src, "sub/d.jpg"), 5_000);

        Intent imported = send(importIntent("s3cret", src, vaultUri).putExtra("pattern", "*.jpg"));
        assertResult(imported, "OK", "Imported 2 file(s) (301000 bytes) into /photos");
        File photos = new File(vaults, "1/photos");
        assertArrayEquals(a, Files.readAllBytes(new File(photos, "a.jpg").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(photos, "B.JPG").toPath()));
        assertFalse(new File(photos, "c.txt").exists());
        assertFalse(new File(photos, "sub").exists());
        // After the run, the shared notification still shows the title and the final file count.
        Notification progress = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(VaultAutomationNotification.NOTIFICATION_ID);
        assertEquals("Importing files into the vault", progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 file(s) processed", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Excluding "b*" drops B.JPG despite the case difference, and recursion adds sub/d.jpg.
        // That gives 300000 + 5000 = 305000 bytes. Only the two imported sources are deleted;
        // B.JPG and c.txt stay.
        Intent moved = send(importIntent("s3cret", src, vaultUri).putExtra("pattern", "*.jpg")
                .putExtra("exclude_pattern", "b*").putExtra("recursive", true).putExtra("delete_source", true));
        assertResult(moved, "OK", "Imported 2 file(s) (305000 bytes) into /photos and deleted the sources");
        assertArrayEquals(d, Files.readAllBytes(new File(photos, "sub/d.jpg").toPath()));
        assertFalse(new File(src, "a.jpg").exists());
        assertFalse(new File(src, "sub/d.jpg").exists());
        assertTrue(new File(src, "B.JPG").exists() && new File(src, "c.txt").exists());

        File out = new File(tmp.getRoot(), "out");
        Intent exported = send(new Intent(VaultAutomationReceiver.ACTION_EXPORT_FILES).putExtra("api_token", "s3cret")
                .putExtra("vault_uri", vaultUri).putExtra("vault_path", "/photos").putExtra("dest_path", out.getPath()));
        // /photos now holds a.jpg, B.JPG and sub/d.jpg: 300000 + 1000 + 5000 = 306000 bytes, with
        // the subfolder kept in the output.
        assertResult(exported, "OK", "Exported 3 file(s) (306000 bytes) from /photos to " + out.getPath());
        assertArrayEquals(a, Files.readAllBytes(new File(out, "a.jpg").toPath()));
        assertArrayEquals(d, Files.readAllBytes(new File(out, "sub/d.jpg").toPath()));

        // Refused actions change nothing.
        Map<String, Long> before = tree(tmp.getRoot());
        assertResult(send(importIntent("wrong", src, vaultUri)), "ERROR", "The api_token is missing or wrong");
        assertResult(send(importIntent(null, src, vaultUri)), "ERROR", "The api_token is missing or wrong");
        assertResult(send(importIntent("s3cret", new File(src, "gone"), vaultUri)), "ERROR",
                "Source not found: " + new File(src, "gone").getPath());
        assertResult(send(new Intent("com.calsavel.vaultexplorer.action.LOCK_VAULT").putExtra("api_token", "s3cret")),
                "ERROR", "Unknown automation action: com.calsavel.vaultexplorer.action.LOCK_VAULT");
        assertEquals(before, tree(tmp.getRoot()));

        // A queued payload that is gone by the time the work runs.
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(VaultAutomationWorker.class)
                .setInputData(new Data.Builder().putString(VaultAutomationWorker.KEY_ACTION,
                        VaultAutomationReceiver.ACTION_IMPORT_FILES)
                        .putString(VaultAutomationWorker.KEY_PAYLOAD_ID, "no-such-payload").build()).build());
        assertResult(await(), "ERROR", "Queued automation data could not be read");
    }

    @Test
    public void payloadRoundTripKeepsOnlyTypedKeysOnce() {
        // "tier" is sent as a string and "password" as an int, the wrong types for those keys, and
        // "unknown" is not a known key. None of them survive, while "segment_minutes" arrives as
        // "15" and comes back as the int 15.
        Intent sent = new Intent(VaultAutomationReceiver.ACTION_IMPORT_FILES)
                .putExtra("source_path", "/sdcard/x").putExtra("pim", 5).putExtra("recursive", true)
                .putExtra("tier", "2").putExtra("password", 7).putExtra("segment_minutes", "15")
                .putExtra("unknown", "dropped");
        String id = VaultAutomationActionPayload.INSTANCE.persist(app, sent);
        Intent back = VaultAutomationActionPayload.INSTANCE.consume(app, id);
        assertEquals(VaultAutomationReceiver.ACTION_IMPORT_FILES, back.getAction());
        assertEquals("/sdcard/x", back.getStringExtra("source_path"));
        assertEquals(5, back.getIntExtra("pim", 0));
        assertTrue(back.getBooleanExtra("recursive", false));
        assertEquals(15, back.getIntExtra("segment_minutes", 0));
        assertFalse(back.hasExtra("tier") || back.hasExtra("password") || back.hasExtra("unknown"));
        // consume hands a payload out once; a second consume of the same id gets null.
        assertNull(VaultAutomationActionPayload.INSTANCE.consume(app, id));

        // A payload that is cleared before anyone consumes it cannot be read afterwards either.
        String cleared = VaultAutomationActionPayload.INSTANCE.persist(app, sent);
        VaultAutomationActionPayload.INSTANCE.clear(app, cleared);
        assertNull(VaultAutomationActionPayload.INSTANCE.consume(app, cleared));
    }

    @Test
    public void segmentMinutesComeFromNumbersAndNumericStrings() {
        VaultAutomationReceiver.Companion c = VaultAutomationReceiver.Companion;
        // Numbers pass through, numeric strings are trimmed and parsed, and any other text yields
        // 0.
        assertEquals(30, c.parseSegmentMinutes$app_release(30));
        assertEquals(12, c.parseSegmentMinutes$app_release(" 12 "));
        assertEquals(0, c.parseSegmentMinutes$app_release("soon"));
    }

    @Test
    public void progressIsCapped() throws Exception {
        VaultAutomationProgress progress = VaultAutomationProgress.INSTANCE;
        int op = progress.begin(app, "Copying");
        // The notification shows only the file name after the last slash, with a percentage of the
        // given size.
        progress.beginFile(op, "dir/clip.mp4", 1000);
        assertEquals("clip.mp4 · 0%", shownText());
        Thread.sleep(150);
        // 5000 bytes reported against a 1000-byte file would be 500%; the text stops at 100%.
        progress.reportBytes(op, 5000);
        assertEquals("clip.mp4 · 100%", shownText()); // capped at the file size
        progress.finishFile(op);
        assertEquals("1 file(s) processed", shownText());
        progress.finish(op);
    }

    @Test
    public void blockedForegroundWorkAddsTheBatteryHintOnlyWhenRestricted() {
        BackgroundStartAdvice advice = BackgroundStartAdvice.INSTANCE;
        String base = "Android refused to start foreground work for this action while the app was in the background";
        // With battery optimisation ignored only the base message is returned. With it in force
        // the message gains a sentence about the app's battery usage setting.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals(base, advice.foregroundWorkBlockedMessage(app));
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        assertTrue(advice.foregroundWorkBlockedMessage(app).startsWith(base + ". Set VaultExplorer's battery usage"));
    }

    /**
     * Reads the text of the single automation notification, which each progress step replaces.
     */
    private String shownText() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(VaultAutomationNotification.NOTIFICATION_ID);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * A null token leaves the api_token extra out entirely, which the receiver must treat like a
     * wrong token.
     */
    private Intent importIntent(String token, File source, String vaultUri) {
        Intent intent = new Intent(VaultAutomationReceiver.ACTION_IMPORT_FILES).putExtra("vault_uri", vaultUri)
                .putExtra("source_path", source.getPath()).putExtra("vault_path", "/photos");
        return token == null ? intent : intent.putExtra("api_token", token);
    }

    /** Sends [intent] to the receiver as another app would and waits for its result broadcast. */
    private Intent send(Intent intent) {
        // Setting the class name makes the broadcast explicit, so only VaultAutomationReceiver
        // gets it.
        app.sendBroadcast(intent.setClassName(app.getPackageName(), VaultAutomationReceiver.class.getName()));
        return await();
    }

    /**
     * Records how many results exist, then pumps the main looper and sleeps 10 ms until one more
     * arrives or 30 seconds pass. The assertion then demands exactly one new result, so a missing
     * or duplicate answer fails here.
     */
    private Intent await() {
        int seen = results.size();
        long deadline = System.currentTimeMillis() + 30_000;
        while (results.size() == seen && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals("one result", seen + 1, results.size());
        return results.get(seen);
    }

    private static void assertResult(Intent result, String status, String message) {
        assertEquals(message, result.getStringExtra("message"));
        assertEquals(status, result.getStringExtra("status"));
    }

    private static byte[] write(File file, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes each file's content repeatable, while different sizes still
        // give different bytes.
        new Random(size).nextBytes(bytes);
        // Creates the parent folder so paths like "sub/d.jpg" can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    /**
     * Maps every path below dir to its length, with -1 for a directory, walking subfolders
     * recursively. An unreadable or missing dir gives an empty map.
     */
    private static Map<String, Long> tree(File dir) {
        Map<String, Long> files = new TreeMap<>();
        File[] children = dir.listFiles();
        if (children == null) return files;
        for (File child : children) {
            files.put(child.getPath(), child.isDirectory() ? -1L : child.length());
            if (child.isDirectory()) files.putAll(tree(child));
        }
        return files;
    }
}

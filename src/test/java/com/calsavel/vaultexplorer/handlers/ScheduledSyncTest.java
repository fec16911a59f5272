/*
 * Tests scheduled vault syncs under Robolectric, from saving a schedule over the platform channel
 * to the copied files. Saving arms one wake-up alarm, and system broadcasts arm it again. Firing
 * it copies a local folder into a vault folder while a notification is shown, then arms the next
 * run one interval later. Each test points the app at a temporary vault directory through a system
 * property, which the After method clears. The await helpers poll the main looper until background
 * work shows up. The other tests check the next-run arithmetic and that a cancelled schedule
 * neither arms nor runs.
 */
package com.calsavel.vaultexplorer.handlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.calsavel.vaultexplorer.Launcher;
import com.calsavel.vaultexplorer.MainActivity;
import com.calsavel.vaultexplorer.automation.ScheduledSyncNotification;
import com.calsavel.vaultexplorer.automation.ScheduledVaultSyncRescheduleReceiver;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ScheduledSyncTest {
    /**
     * One hour in milliseconds, which matches the intervalMinutes of 60 saved in the first test.
     */
    private static final long HOUR = 3_600_000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @After
    public void forgetVaults() {
        // Clearing the property keeps one test's temporary vault directory from leaking into the
        // next test.
        System.clearProperty("vaultexplorer.vaults");
    }

    @Test
    public void savedScheduleSyncsOnItsAlarmAndComesBackAfterSystemChanges() throws Exception {
        File vaults = tmp.newFolder("vaults");
        // The assertions show where copies land: volId 2 resolves to the folder "2" under vaults,
        // and vaultPath "/backup" to its backup subfolder.
        File backup = new File(vaults, "2/backup");
        assertTrue(new File(vaults, "2").mkdirs());
        System.setProperty("vaultexplorer.vaults", vaults.getPath());
        File local = tmp.newFolder("camera");
        byte[] x = write(new File(local, "x.txt"), "first photo");
        byte[] y = write(new File(local, "sub/y.txt"), "second photo");
        // A pipe holds the run at its last file, so the notification can be seen while it runs.
        File pipe = new File(local, "z.pipe");
        // Exit code 0 means the mkfifo command created the pipe; reading a FIFO blocks until a
        // writer opens it.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());

        // Exact alarms are allowed here so the first alarm gets an exact window; the loop below
        // revokes this before the last broadcast.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Every reschedule below must bring back this same trigger time.
        long at = System.currentTimeMillis() + 60_000;
        Activity activity = Launcher.start(new Intent(app, MainActivity.class));
        assertEquals("success", Launcher.call(activity, ScheduledSyncHandlers.CHANNEL, "saveSchedule",
                Map.of("id", "s1", "nextRunAt", at, "intervalMinutes", 60, "localPath", local.getPath(),
                        "volId", 2, "vaultPath", "/backup")).kind);
        ScheduledAlarm alarm = awaitAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(at, alarm.getTriggerAtMs());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());

        // The alarms come back after each of these system broadcasts (alarms cleared first); others are ignored.
        alarms.cancel(alarm.operation);
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED)
                .setClassName(app, ScheduledVaultSyncRescheduleReceiver.class.getName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Sleeping gives any background reschedule time to appear, so the empty check afterwards
        // is meaningful.
        Thread.sleep(300); // time for a reschedule that must not come
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        for (String action : List.of(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED,
                AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)) {
            if (action.equals(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)) {
                // Revoking the permission before the last broadcast makes the alarm armed again
                // inexact, which the check after the loop expects.
                ShadowAlarmManager.setCanScheduleExactAlarms(false);
            }
            // Cancelling first leaves no old alarm behind, so awaitAlarm's one-alarm check sees
            // only the alarm armed again.
            alarms.cancel(alarm.operation);
            app.sendBroadcast(new Intent(action));
            alarm = awaitAlarm();
            assertEquals(action, at, alarm.getTriggerAtMs());
        }
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.getWindowLengthMs());

        // The alarm fires: the files go into the vault under the sync notification, then the next run is armed.
        shadowOf(alarms).fireAlarm(alarm);
        // The run blocks on reading the pipe, so the notification stays posted until the writer
        // thread below feeds it.
        await(() -> shadowOf(notifications).getNotification(ScheduledSyncNotification.NOTIFICATION_ID) != null);
        Notification shown = shadowOf(notifications).getNotification(ScheduledSyncNotification.NOTIFICATION_ID);
        assertEquals("Syncing vault…", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        byte[] z = "from the pipe".getBytes();
        Thread writer = new Thread(() -> {
            try {
                Files.write(pipe.toPath(), z);
            } catch (Exception ignored) {
            }
        });
        // As a daemon thread, a write that never finds a reader cannot keep the JVM alive.
        writer.setDaemon(true);
        writer.start();
        // The next alarm only appears after the run ends, at at plus 3,600,000 ms for the
        // 60-minute interval.
        assertEquals(at + HOUR, awaitAlarm().getTriggerAtMs());
        // By the time the next run is armed, the sync notification has been removed.
        assertNull(shadowOf(notifications).getNotification(ScheduledSyncNotification.NOTIFICATION_ID));
        assertArrayEquals(x, Files.readAllBytes(new File(backup, "x.txt").toPath()));
        assertArrayEquals(y, Files.readAllBytes(new File(backup, "sub/y.txt").toPath()));
        assertArrayEquals(z, Files.readAllBytes(new File(backup, "z.pipe").toPath()));

        // The next run copies only what is new: a file the vault holds at the same size stays as it is.
        assertTrue(pipe.delete());
        // "FIRST PHOTO" is 11 bytes like "first photo", so the size matches but the bytes differ,
        // and the old copy must survive.
        byte[] marked = write(new File(backup, "x.txt"), "FIRST PHOTO");
        byte[] w = write(new File(local, "w.txt"), "third photo");
        // Fires the alarm for at + HOUR; the run should then arm at + 2 * HOUR.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).getScheduledAlarms().get(0));
        assertEquals(at + 2 * HOUR, awaitAlarm().getTriggerAtMs());
        assertArrayEquals(w, Files.readAllBytes(new File(backup, "w.txt").toPath()));
        assertArrayEquals(marked, Files.readAllBytes(new File(backup, "x.txt").toPath()));
    }

    @Test
    public void nextRunSkipsMissedRuns() {
        ScheduledSyncHandlers.Companion c = ScheduledSyncHandlers.Companion;
        // The result is the first run time strictly after now: one millisecond before 1,000 + HOUR
        // gives 1,000 + HOUR.
        assertEquals(1_000 + HOUR, c.nextRunAfter$app_release(1_000, HOUR, 1_000 + HOUR - 1));
        // A now exactly on a run time is not after it, so the answer moves on to 1,000 + 2 * HOUR.
        assertEquals(1_000 + 2 * HOUR, c.nextRunAfter$app_release(1_000, HOUR, 1_000 + HOUR));
        // Runs at +2H and +3H have passed by 5 ms, so they are skipped and +4H comes next.
        assertEquals(1_000 + 4 * HOUR, c.nextRunAfter$app_release(1_000, HOUR, 1_000 + 3 * HOUR + 5));
    }

    @Test
    public void cancelledScheduleSetsNoAlarmAndDoesNotRun() throws Exception {
        File vaults = tmp.newFolder("vaults");
        assertTrue(new File(vaults, "1").mkdirs());
        System.setProperty("vaultexplorer.vaults", vaults.getPath());
        File local = tmp.newFolder("docs");
        write(new File(local, "a.txt"), "a");
        Activity activity = Launcher.start(new Intent(app, MainActivity.class));
        Map<String, Object> schedule = Map.of("id", "gone", "nextRunAt", System.currentTimeMillis() + HOUR,
                "intervalMinutes", 30, "localPath", local.getPath(), "volId", 1, "vaultPath", "/docs");
        assertEquals("success", Launcher.call(activity, ScheduledSyncHandlers.CHANNEL, "saveSchedule", schedule).kind);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals("success", Launcher.call(activity, ScheduledSyncHandlers.CHANNEL, "cancelSchedule",
                Map.of("id", "gone")).kind);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // Calling the companion directly checks that rescheduling everything, or running the
        // removed id, does nothing for a cancelled schedule.
        ScheduledSyncHandlers.Companion.rescheduleAll(app);
        ScheduledSyncHandlers.Companion.runSchedule$app_release(app, "gone");
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // No copy was made, so not even the vault's target folder exists.
        assertTrue(!new File(vaults, "1/docs").exists());

        // An interval of 0 minutes is rejected with the code "bad_args", and no alarm is set.
        assertEquals("bad_args", Launcher.call(activity, ScheduledSyncHandlers.CHANNEL, "saveSchedule",
                Map.of("id", "no-interval", "nextRunAt", 1L, "intervalMinutes", 0, "localPath", "/x",
                        "volId", 1, "vaultPath", "/")).code);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    /**
     * Besides waiting, awaitAlarm also asserts that exactly one alarm is scheduled.
     */
    private ScheduledAlarm awaitAlarm() {
        await(() -> !shadowOf(alarms).getScheduledAlarms().isEmpty());
        List<ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, set.size());
        return set.get(0);
    }

    /**
     * Each poll idles the main looper so posted work runs, then sleeps 10 ms for background
     * threads. The loop fails after 20 seconds, and an interrupt becomes a test failure.
     */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static byte[] write(File file, String text) throws Exception {
        // Parent folders are created first so nested paths such as sub/y.txt work; the returned
        // bytes are what assertions compare against.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return text.getBytes();
    }
}

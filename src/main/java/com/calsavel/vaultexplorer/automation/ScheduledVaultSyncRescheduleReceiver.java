/*
 * Restores scheduled sync alarms after events that can drop or shift them: device boot, app
 * update, clock or time zone changes, and a change in exact-alarm permission. Matching broadcasts
 * are handed to one background thread, and goAsync holds each broadcast open until its reschedule
 * ends.
 */
package com.calsavel.vaultexplorer.automation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calsavel.vaultexplorer.handlers.ScheduledSyncHandlers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public final class ScheduledVaultSyncRescheduleReceiver extends BroadcastReceiver {
    public static final Companion Companion = new Companion();
    /**
     * A single thread runs reschedules one at a time, so broadcasts arriving close together never
     * restore alarms concurrently.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (CollectionsKt.contains(
                SetsKt.setOf(new String[]{
                        "android.intent.action.BOOT_COMPLETED",
                        "android.intent.action.MY_PACKAGE_REPLACED",
                        "android.intent.action.TIME_SET",
                        "android.intent.action.TIMEZONE_CHANGED",
                        "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED"}),
                intent.getAction())) {
            PendingResult result = goAsync();
            executor.execute(() -> rescheduleAllSync(context, result));
        }
    }

    private static final void rescheduleAllSync(Context context, PendingResult result) {
        try {
            ScheduledSyncHandlers.Companion.rescheduleAll(context);
        } catch (Exception error) {
            Log.e("ScheduledVaultSync", "Could not restore scheduled sync alarms", error);
        } finally {
            // Finishing in finally releases the held broadcast even when rescheduling throws;
            // otherwise the system keeps waiting on it until its timeout.
            result.finish();
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}

/*
 * Builds the low-importance, ongoing notification shown while a scheduled vault sync runs,
 * registering its channel first so the builder's channel ID resolves. The notification ID is
 * public so callers can post or replace the notice under one fixed number.
 */
package com.calsavel.vaultexplorer.automation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.calsavel.vaultexplorer.R;

import androidx.core.app.NotificationCompat;

public final class ScheduledSyncNotification {
    public static final int NOTIFICATION_ID = 71024;
    private static final String CHANNEL_ID = "scheduled_vault_sync";

    public static final ScheduledSyncNotification INSTANCE = new ScheduledSyncNotification();

    private ScheduledSyncNotification() {
    }

    /**
     * Registering the channel on each call is harmless, because creating a channel whose ID
     * already exists does not add a second one.
     */
    public final Notification create(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.scheduled_sync_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(context.getString(R.string.scheduled_sync_channel_description));
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_notification_vault);
        builder.setContentText(
                context.getString(R.string.syncing_vault_notification));
        // Ongoing keeps the user from swiping the notice away during the sync, and alert-once
        // keeps later updates posted under the same ID silent.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        // PRIORITY_LOW matches IMPORTANCE_LOW where channels are ignored.
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        return builder.build();
    }
}

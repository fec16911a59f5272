package com.calsavel.vaultexplorer.automation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.calsavel.vaultexplorer.R;

import unnamed.NotificationBuilder;

public final class ScheduledSyncNotification {
    public static final int NOTIFICATION_ID = 71024;
    private static final String CHANNEL_ID = "scheduled_vault_sync";

    public static final ScheduledSyncNotification INSTANCE = new ScheduledSyncNotification();

    private ScheduledSyncNotification() {
    }

    public final Notification create(Context context) {
        Object notificationService = context.getSystemService("notification");
        NotificationManager manager = (NotificationManager) notificationService;

        // Creating an existing channel ID again does not duplicate it, so calling this on every
        // create is harmless. Android does not apply a changed importance to an existing channel.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.scheduled_sync_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(context.getString(R.string.scheduled_sync_channel_description));
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);

        NotificationBuilder builder = new NotificationBuilder(context, CHANNEL_ID);
        builder.notification.icon = R.drawable.ic_notification_vault;
        builder.contentText = NotificationBuilder.toCharSequence(
                context.getString(R.string.syncing_vault_notification));
        // Ongoing keeps the notification from being swiped away. Alert-once keeps reposts under
        // NOTIFICATION_ID from sounding again.
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        builder.category = "service";
        // -1 is Notification.PRIORITY_LOW. It matches IMPORTANCE_LOW where channels are ignored.
        builder.priority = -1;
        Notification notification = builder.build();
        return notification;
    }
}

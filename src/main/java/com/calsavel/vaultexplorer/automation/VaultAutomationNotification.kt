package com.calsavel.vaultexplorer.automation

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat

import com.calsavel.vaultexplorer.R

/** The automation worker's notification: its foreground card, and the progress card without the keep-alive service. */
object VaultAutomationNotification {
    private const val CHANNEL_ID = "vault_automation"

    /** The worker's ForegroundInfo id: the fallback progress updates that same card. */
    const val NOTIFICATION_ID = 4202

    fun build(
        context: Context,
        title: String,
        text: String,
        indeterminate: Boolean,
        progress: Int? = null,
        progressMax: Int = 1000
    ): Notification {
        // Creating an existing channel again changes nothing, so it is made on every build.
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.automation_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply { setShowBadge(false) }
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_vault)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        if (indeterminate || progress != null) builder.setProgress(progressMax, progress ?: 0, indeterminate)
        return builder.build()
    }

    fun notify(context: Context, title: String, text: String, progress: Int?, progressMax: Int, indeterminate: Boolean) {
        context.getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, build(context, title, text, indeterminate, progress, progressMax))
    }
}

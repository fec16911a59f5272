package com.calsavel.vaultexplorer.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.calsavel.vaultexplorer.R
import com.calsavel.vaultexplorer.VeLog
import com.calsavel.vaultexplorer.container.ContainerSessionRegistry

/**
 * Keeps the app alive in the foreground while vaults are unlocked, so Android does not stop it and
 * re-lock them. Its notification mirrors the automation operation on display, if any.
 */
class VaultKeepAliveService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start from startForegroundService must promote the service promptly.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            buildNotification(this),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    private class DisplayedOperation(
        val title: String?,
        val text: String?,
        val progress: Int?,
        val progressMax: Int,
        val indeterminate: Boolean
    )

    companion object {
        private const val TAG = "VaultKeepAliveService"
        private const val CHANNEL_ID = "vault_keep_alive"
        private const val NOTIFICATION_ID = 4203

        @Volatile
        private var instance: VaultKeepAliveService? = null

        /** The operation the notification shows; null when none is active. */
        @Volatile
        private var operation: DisplayedOperation? = null

        /**
         * Mirrors the displayed operation into the notification. While vaults are unlocked and the
         * service isn't running, an active operation starts it.
         */
        fun updateOperationProgress(
            context: Context,
            active: Boolean,
            title: String?,
            text: String?,
            progress: Int?,
            progressMax: Int = 1000,
            indeterminate: Boolean,
        ) {
            operation = if (active) DisplayedOperation(title, text, progress, progressMax, indeterminate) else null
            if (instance != null) {
                refreshNotification()
            } else if (active && ContainerSessionRegistry.hasAnyActiveSessions()) {
                try {
                    ContextCompat.startForegroundService(context, Intent(context, VaultKeepAliveService::class.java))
                } catch (e: Exception) {
                    // Android may refuse a start from the background; the progress then shows in
                    // the automation notification instead.
                    if (VeLog.enabled) Log.w(TAG, "Could not start the keep-alive service", e)
                }
            }
        }

        /** Re-posts the notification; no-op when the service isn't running. */
        fun refreshNotification() {
            val service = instance ?: return
            service.getSystemService(NotificationManager::class.java)
                .notify(NOTIFICATION_ID, buildNotification(service))
        }

        fun isRunning(): Boolean = instance != null

        private fun buildNotification(context: Context): Notification {
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.keep_alive_channel_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply { setShowBadge(false) }
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)

            val op = operation
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_vault)
                .setContentTitle(op?.title ?: context.getString(R.string.keep_alive_notification_title))
                .setContentText(op?.text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
            if (op != null && (op.indeterminate || op.progress != null)) {
                builder.setProgress(op.progressMax, op.progress ?: 0, op.indeterminate)
            }
            return builder.build()
        }
    }
}

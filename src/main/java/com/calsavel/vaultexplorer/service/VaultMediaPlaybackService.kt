package com.calsavel.vaultexplorer.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.media3.session.MediaStyleNotificationHelper
import com.calsavel.vaultexplorer.MainActivity
import com.calsavel.vaultexplorer.R
import com.calsavel.vaultexplorer.VeLog
import com.calsavel.vaultexplorer.engine.VaultPlaybackSession
import com.calsavel.vaultexplorer.handlers.DisguiseModeHandlers
import com.calsavel.vaultexplorer.util.NotificationLocale

/**
 * Owns the media-playback foreground notification for Vault-managed playback.
 *
 * The service is not the source of truth for playback — [VaultPlaybackSession] owns the queue and
 * the transport. This service only (a) renders a notification from the session's snapshot, and
 * (b) turns its Previous/Play-Pause/Next/Stop actions into calls back into that singleton.
 *
 * ## The FGS lifetime window
 *
 * A pause does not drop the service out of foreground right away: the service stays foreground for
 * [FOREGROUND_LINGER_MS]; only if the pause is still in effect when that window lapses does the
 * service drop to background with the notification still posted ([detachFromForeground]).
 * Press play inside the window and the service's foreground state does not change.
 *
 * ## Lifecycle
 *
 * [show]/[refresh] re-render the notification for the current session; [shutdown] (via [stop])
 * cancels the notification and stops the service.
 */
class VaultMediaPlaybackService : Service() {

    /**
     * The detach timer runs on the main thread, the same thread as the service lifecycle
     * callbacks.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var detachRunnable: Runnable? = null
    private var isForeground = false
    private var stopped = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        // Set first so that refreshes or timer callbacks arriving during destruction do nothing.
        stopped = true
        cancelDetach()
        if (instance === this) instance = null
        // Covers destruction by the system, where shutdown was never called.
        getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        val session = VaultPlaybackSession.INSTANCE
        val snapshot = session.snapshot()

        // A bare start (the service being brought up by show()) only needs to promote itself to
        // foreground with the current session's notification; with no session it ends at once.
        if (action == null) {
            // A bare start comes from startForegroundService, which obliges the service to call
            // startForeground promptly. It is therefore promoted even with no session, and only
            // then torn down.
            promoteToForeground(snapshot)
            if (snapshot == null) {
                // The flag is set before teardown so later refreshes and shutdown calls are
                // no-ops.
                stopped = true
                teardown()
            }
            return START_NOT_STICKY
        }

        // An action with no live session just ends the service.
        if (snapshot == null) {
            shutdown()
            return START_NOT_STICKY
        }

        when (action) {
            ACTION_TOGGLE -> session.togglePlayPause()
            ACTION_NEXT -> session.skipToNext()
            ACTION_PREVIOUS -> session.skipToPrevious()
            ACTION_STOP -> session.stopByUser()
            // Swipe-away of the notification.
            ACTION_DISMISS -> session.dismissedByUser()
        }
        // Re-render so the card reflects the action just applied.
        refreshNotification()
        return START_NOT_STICKY
    }

    /**
     * Re-render the notification for the current snapshot and reconcile the foreground state with
     * its playing flag: a playing session is promoted/kept foreground (and any pending detach is
     * cancelled); a paused one is shown but scheduled to lose foreground status if the pause lasts.
     */
    fun refreshNotification() {
        // A call from another thread (a playback thread) is handed to the main thread, where the
        // detach timer and the lifecycle callbacks run, so the flags and the timer never race.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { refreshNotification() }
            return
        }
        // After shutdown, a late refresh must not re-post the notification that teardown
        // cancelled.
        if (stopped) return
        val snapshot = VaultPlaybackSession.INSTANCE.snapshot() ?: return
        val notification = buildNotification(snapshot)
        val manager = getSystemService(NotificationManager::class.java)
        if (snapshot.playing) {
            // A resume cancels any pending detach, so a stale timer cannot drop foreground while
            // playing.
            cancelDetach()
            if (!isForeground) {
                promoteToForeground(snapshot, notification)
            } else {
                manager.notify(NOTIFICATION_ID, notification)
            }
        } else {
            // Paused: keep the card visible, and give up the foreground state only once the pause
            // survives the linger window.
            manager.notify(NOTIFICATION_ID, notification)
            // The timer is scheduled only while foreground. After a refused startForeground there
            // is no foreground state to give up.
            if (isForeground) scheduleDetach()
        }
    }

    /**
     * End the service: cancel the notification, drop foreground with removal, and stop. Idempotent.
     */
    fun shutdown() {
        // Off the main thread it is handed over, as in refreshNotification.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { shutdown() }
            return
        }
        if (stopped) return
        stopped = true
        teardown()
    }

    private fun teardown() {
        cancelDetach()
        // The static handle is cleared only if it still points here, so a newer instance is never
        // unset.
        if (instance === this) instance = null
        try {
            // A throw here is caught so that the notification cancel and stopSelf below still run.
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (e: Exception) {
            if (VeLog.enabled) Log.w(TAG, "stopForeground failed during shutdown", e)
        }
        isForeground = false
        // The explicit cancel also covers a card posted plainly after a refused promotion, or one
        // left posted by a detach.
        getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        stopSelf()
    }

    // ── Foreground promotion ───────────────────────────────────────────────────────────────────

    /**
     * Promote to foreground with [prebuilt] (or a fresh build for [snapshot] when none is given),
     * with the media-playback FGS type. A refusal degrades to a plain notification instead of
     * crashing the process.
     */
    private fun promoteToForeground(snapshot: VaultPlaybackSession.Snapshot?, prebuilt: Notification? = null) {
        val notification = prebuilt ?: buildNotification(snapshot)
        try {
            ServiceCompat.startForeground(
                this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
            // The flag becomes true only when startForeground succeeded. Detach scheduling and
            // promotion depend on it.
            isForeground = true
        } catch (e: Exception) {
            // Don't crash the app for it; playback keeps working.
            if (VeLog.enabled) Log.w(TAG, "startForeground refused; posting a plain notification", e)
            isForeground = false
            // Same ID as the foreground card, so later notify and cancel calls still find it.
            getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification)
        }
    }

    // ── Pause linger ───────────────────────────────────────────────────────────────────────────

    private fun scheduleDetach() {
        // At most one timer is pending. Repeated paused refreshes do not extend the window, so it
        // runs from the first pause seen while foreground.
        if (detachRunnable != null) return
        val runnable = Runnable {
            // Clear the handle first so a later pause can schedule a fresh window.
            detachRunnable = null
            detachFromForeground()
        }
        detachRunnable = runnable
        mainHandler.postDelayed(runnable, FOREGROUND_LINGER_MS)
    }

    private fun cancelDetach() {
        detachRunnable?.let { mainHandler.removeCallbacks(it) }
        detachRunnable = null
    }

    /**
     * The linger window elapsed with the pause still in effect: relinquish the foreground claim but
     * leave the notification posted. Guards re-check current state — a resume that raced the timer
     * must win, not a stale timer callback.
     */
    private fun detachFromForeground() {
        // Re-checked when the timer fires, because a resume, a shutdown or the end of the session
        // may have happened during the window.
        if (stopped || !isForeground) return
        val snapshot = VaultPlaybackSession.INSTANCE.snapshot() ?: return
        if (snapshot.playing) return
        // DETACH keeps the card posted. It is then re-posted from the current snapshot so it
        // matches the state at detach time.
        stopForeground(STOP_FOREGROUND_DETACH)
        isForeground = false
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, buildNotification(snapshot))
    }

    // ── Notification building ──────────────────────────────────────────────────────────────────

    private fun buildNotification(snapshot: VaultPlaybackSession.Snapshot?): Notification {
        // createNotificationChannel on an existing ID updates its name and description. Calling it
        // on every build lets the channel name follow decoy mode and the in-app language.
        ensureChannel()
        // Localize explicitly against the user's in-app language choice.
        val loc = NotificationLocale.wrap(this)
        val iconRes =
            if (DisguiseModeHandlers.isDecoyActive(this)) R.drawable.ic_notification_folder
            else R.drawable.ic_notification_vault
        val genericTitle = VaultPlaybackSession.INSTANCE.genericTitle(this)

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(iconRes)
            .setContentTitle(snapshot?.title ?: genericTitle)
            .setContentText(snapshot?.playlistPosition)
            .setContentIntent(contentIntent())
            .setDeleteIntent(actionIntent(ACTION_DISMISS))
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            // Ongoing only while something is actually playing: a paused card can be swiped away.
            .setOngoing(snapshot?.playing == true)

        // When file names are visible, the lock screen gets a generic public version instead.
        if (VaultPlaybackSession.INSTANCE.areFileNamesVisible()) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            builder.setPublicVersion(
                NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(iconRes)
                    .setContentTitle(genericTitle)
                    .build()
            )
        } else {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        }

        // Without a session there are no transport actions and no MediaStyle, since the style
        // needs snapshot.session.
        if (snapshot == null) return builder.build()

        // Compact-view slots track which actions were actually added so show-in-compact indices
        // never point at a missing action.
        val compact = ArrayList<Int>(3)
        var index = 0
        if (snapshot.hasPrevious) {
            builder.addAction(
                R.drawable.ic_vault_media_previous, loc.getString(R.string.vault_media_action_previous),
                actionIntent(ACTION_PREVIOUS)
            )
            compact += index++
        }
        // The play/pause toggle is always present, so compact always has at least one entry.
        builder.addAction(
            if (snapshot.showsPause) R.drawable.ic_vault_media_pause else R.drawable.ic_vault_media_play,
            loc.getString(if (snapshot.showsPause) R.string.vault_media_action_pause else R.string.vault_media_action_play),
            actionIntent(ACTION_TOGGLE)
        )
        compact += index++
        if (snapshot.hasNext) {
            builder.addAction(
                R.drawable.ic_vault_media_next, loc.getString(R.string.vault_media_action_next),
                actionIntent(ACTION_NEXT)
            )
            compact += index++
        }
        builder.addAction(
            R.drawable.ic_vault_media_stop, loc.getString(R.string.vault_media_action_stop),
            actionIntent(ACTION_STOP)
        )

        builder.setStyle(
            MediaStyleNotificationHelper.MediaStyle(snapshot.session)
                .setShowActionsInCompactView(*compact.toIntArray())
        )
        return builder.build()
    }

    private fun contentIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Every action intent uses request code 0. They still yield distinct PendingIntents because
     * their actions differ, and FLAG_UPDATE_CURRENT does not let one action overwrite another.
     */
    private fun actionIntent(action: String): PendingIntent {
        val intent = Intent(this, VaultMediaPlaybackService::class.java).setAction(action)
        return PendingIntent.getService(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun ensureChannel() {
        val loc = NotificationLocale.wrap(this)
        val name = if (DisguiseModeHandlers.isDecoyActive(this)) loc.getString(R.string.decoy_app_name)
        else loc.getString(R.string.app_name)
        // Low importance keeps the card from making sound or peeking, in line with setSilent on
        // the notification.
        val channel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW).apply {
            description = loc.getString(R.string.vault_media_channel_description)
            setShowBadge(false)
            lockscreenVisibility = if (VaultPlaybackSession.INSTANCE.areFileNamesVisible())
                NotificationCompat.VISIBILITY_PRIVATE else NotificationCompat.VISIBILITY_PUBLIC
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    companion object {
        private const val TAG = "VaultMediaPlaybackService"
        private const val CHANNEL_ID = "vault_media_playback"

        /**
         * Fixed ID: startForeground, notify and cancel all target the same card.
         */
        private const val NOTIFICATION_ID = 4204

        /**
         * How long a pause keeps the service in the foreground before it drops to
         * background-but-notified.
         */
        private const val FOREGROUND_LINGER_MS = 8_000L

        private const val ACTION_TOGGLE = "com.calsavel.vaultexplorer.action.MEDIA_TOGGLE"
        private const val ACTION_NEXT = "com.calsavel.vaultexplorer.action.MEDIA_NEXT"
        private const val ACTION_PREVIOUS = "com.calsavel.vaultexplorer.action.MEDIA_PREVIOUS"
        private const val ACTION_STOP = "com.calsavel.vaultexplorer.action.MEDIA_STOP"
        private const val ACTION_DISMISS = "com.calsavel.vaultexplorer.action.MEDIA_DISMISS"

        /**
         * Volatile because the companion functions may run off the main thread.
         */
        @Volatile
        private var instance: VaultMediaPlaybackService? = null

        /**
         * Bring the service up for a live session. No-op beyond a notification refresh when the
         * service is already alive. Never throws.
         */
        fun show(context: Context) {
            // Read once into a local so the null check and the call use the same instance.
            val running = instance
            if (running != null) {
                running.refreshNotification()
                return
            }
            try {
                context.startForegroundService(Intent(context, VaultMediaPlaybackService::class.java))
            } catch (e: Exception) {
                // A failed start must never take playback down with it.
                if (VeLog.enabled) Log.w(TAG, "Could not start the media playback service", e)
            }
        }

        /** Re-render the live notification; no-op when the service isn't running. */
        fun refresh() {
            instance?.refreshNotification()
        }

        /** Dismiss the service and its notification. Safe to call repeatedly or when absent. */
        fun stop() {
            instance?.shutdown()
        }
    }
}

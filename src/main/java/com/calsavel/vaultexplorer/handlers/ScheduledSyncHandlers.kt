package com.calsavel.vaultexplorer.handlers

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.util.Log

import com.calsavel.vaultexplorer.VeLog
import com.calsavel.vaultexplorer.automation.ScheduledSyncNotification
import com.calsavel.vaultexplorer.automation.ScheduledVaultSyncReceiver
import com.calsavel.vaultexplorer.automation.VaultAutomationFolderOps

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.json.JSONObject

import java.io.File

/**
 * Scheduled vault syncs: each schedule copies the new files of a local folder into a vault folder
 * every interval. Dart saves and cancels schedules on [CHANNEL]; each saved schedule has one alarm,
 * whose run ([runSchedule]) arms the next one.
 */
class ScheduledSyncHandlers(private val context: Context) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // {id, nextRunAt (ms since the epoch), intervalMinutes, localPath, volId, vaultPath}
            "saveSchedule" -> {
                val schedule = try {
                    Schedule(
                        id = call.argument<String>("id")!!,
                        nextRunAt = call.argument<Number>("nextRunAt")!!.toLong(),
                        intervalMinutes = call.argument<Number>("intervalMinutes")!!.toLong(),
                        localPath = call.argument<String>("localPath")!!,
                        volId = call.argument<Number>("volId")!!.toInt(),
                        vaultPath = call.argument<String>("vaultPath")!!
                    )
                } catch (e: RuntimeException) {
                    return result.error("bad_args", "id, nextRunAt, intervalMinutes, localPath, volId and vaultPath are required", null)
                }
                if (schedule.intervalMinutes < 1) return result.error("bad_args", "intervalMinutes must be at least 1", null)
                save(context, schedule)
                setAlarm(context, schedule)
                result.success(null)
            }
            "cancelSchedule" -> {
                val id = call.argument<String>("id") ?: return result.error("bad_args", "id is required", null)
                prefs(context).edit().remove(id).commit()
                alarmManager(context).cancel(alarmIntent(context, id))
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private data class Schedule(
        val id: String,
        val nextRunAt: Long,
        val intervalMinutes: Long,
        val localPath: String,
        val volId: Int,
        val vaultPath: String
    ) {
        fun toJson(): String = JSONObject()
            .put("id", id).put("nextRunAt", nextRunAt).put("intervalMinutes", intervalMinutes)
            .put("localPath", localPath).put("volId", volId).put("vaultPath", vaultPath)
            .toString()
    }

    companion object {
        const val CHANNEL = "com.calsavel.vaultexplorer/scheduled_sync"
        private const val PREFS_NAME = "scheduled_vault_sync"
        private const val TAG = "ScheduledVaultSync"

        /** Sets the alarm of every saved schedule again (after a reboot, clock or permission change). */
        fun rescheduleAll(context: Context) {
            for (schedule in loadAll(context)) setAlarm(context, schedule)
        }

        /**
         * The run an alarm starts: copies the schedule's new local files into its vault folder
         * under the sync notification, then arms the next run. A cancelled schedule does nothing.
         */
        internal fun runSchedule(context: Context, id: String) {
            val schedule = load(context, id) ?: return
            val notifications = context.getSystemService(NotificationManager::class.java)
            notifications.notify(ScheduledSyncNotification.NOTIFICATION_ID, ScheduledSyncNotification.INSTANCE.create(context))
            try {
                VaultAutomationFolderOps.copyIntoVault(
                    schedule.volId,
                    File(schedule.localPath),
                    schedule.vaultPath,
                    recursive = true,
                    onlyNew = true
                )
            } catch (e: Exception) {
                // A failed run is tried again at the next one.
                if (VeLog.enabled) Log.e(TAG, "Scheduled sync $id failed", e)
            } finally {
                notifications.cancel(ScheduledSyncNotification.NOTIFICATION_ID)
            }
            // Cancelled while it ran: no next run.
            val current = load(context, id) ?: return
            val next = current.copy(
                nextRunAt = nextRunAfter(current.nextRunAt, current.intervalMinutes * 60_000L, System.currentTimeMillis())
            )
            save(context, next)
            setAlarm(context, next)
        }

        /** The first of [ranAt] + k * [intervalMs] (k >= 1) after [now]: missed runs are skipped, not caught up. */
        internal fun nextRunAfter(ranAt: Long, intervalMs: Long, now: Long): Long {
            val next = ranAt + intervalMs
            return if (next > now) next else next + ((now - next) / intervalMs + 1) * intervalMs
        }

        private fun setAlarm(context: Context, schedule: Schedule) {
            val alarms = alarmManager(context)
            val operation = alarmIntent(context, schedule.id)
            // Exact alarms need the user's permission from Android 12; without it the run is inexact.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()) {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, schedule.nextRunAt, operation)
            } else {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, schedule.nextRunAt, operation)
            }
        }

        /** One PendingIntent per schedule: the id is the intent's data. */
        private fun alarmIntent(context: Context, id: String): PendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, ScheduledVaultSyncReceiver::class.java)
                .setAction(ScheduledVaultSyncReceiver.ACTION_RUN)
                .setData(Uri.fromParts(ScheduledVaultSyncReceiver.SCHEME, id, null)),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        private fun alarmManager(context: Context): AlarmManager = context.getSystemService(AlarmManager::class.java)

        private fun prefs(context: Context): SharedPreferences =
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        private fun save(context: Context, schedule: Schedule) {
            prefs(context).edit().putString(schedule.id, schedule.toJson()).commit()
        }

        private fun load(context: Context, id: String): Schedule? = prefs(context).getString(id, null)?.let(::parse)

        private fun loadAll(context: Context): List<Schedule> =
            prefs(context).all.values.mapNotNull { (it as? String)?.let(::parse) }

        private fun parse(json: String): Schedule = JSONObject(json).let {
            Schedule(
                it.getString("id"), it.getLong("nextRunAt"), it.getLong("intervalMinutes"),
                it.getString("localPath"), it.getInt("volId"), it.getString("vaultPath")
            )
        }
    }
}

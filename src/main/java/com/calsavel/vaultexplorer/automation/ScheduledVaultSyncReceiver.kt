package com.calsavel.vaultexplorer.automation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.calsavel.vaultexplorer.handlers.ScheduledSyncHandlers

import java.util.concurrent.Executors

/** The alarm of a scheduled vault sync: runs that schedule off the main thread. */
class ScheduledVaultSyncReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_RUN) return
        val id = intent.data?.schemeSpecificPart ?: return
        // goAsync keeps the broadcast alive until the run ends.
        val result = goAsync()
        executor.execute {
            try {
                ScheduledSyncHandlers.runSchedule(context.applicationContext, id)
            } catch (e: Exception) {
                Log.e("ScheduledVaultSync", "Scheduled sync $id could not run", e)
            } finally {
                result.finish()
            }
        }
    }

    companion object {
        const val ACTION_RUN = "com.calsavel.vaultexplorer.action.RUN_SCHEDULED_SYNC"
        const val SCHEME = "vaultsync"

        /** Runs one at a time, in the order the alarms fire. */
        private val executor = Executors.newSingleThreadExecutor()
    }
}

package com.calsavel.vaultexplorer.handlers

import android.content.Context

class ScheduledSyncHandlers {
    companion object {
        fun rescheduleAll(context: Context): Unit = TODO("Scheduled vault sync: saved schedules come back after a reboot or clock change, and each run syncs under its notification")
    }
}

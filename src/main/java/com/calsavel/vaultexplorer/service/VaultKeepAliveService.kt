package com.calsavel.vaultexplorer.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class VaultKeepAliveService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun updateOperationProgress(
            context: Context,
            active: Boolean,
            title: String?,
            text: String?,
            progress: Int?,
            progressMax: Int = 1000,
            indeterminate: Boolean,
        ): Unit = TODO("Automation: an automation app's intent runs as foreground work through VaultAutomationWorker and gets a result back")
        fun refreshNotification(): Unit = TODO("Automation: an automation app's intent runs as foreground work through VaultAutomationWorker and gets a result back")
        fun isRunning(): Boolean = TODO("Automation: an automation app's intent runs as foreground work through VaultAutomationWorker and gets a result back")
    }
}

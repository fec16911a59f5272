package com.calsavel.vaultexplorer.automation

import android.app.Notification
import android.content.Context

object VaultAutomationNotification {
    fun build(context: Context, title: String, text: String, indeterminate: Boolean): Notification = TODO("Automation: an automation app's intent runs as foreground work through VaultAutomationWorker and gets a result back")
    fun notify(context: Context, title: String, text: String, progress: Int?, progressMax: Int, indeterminate: Boolean): Unit = TODO("Automation: an automation app's intent runs as foreground work through VaultAutomationWorker and gets a result back")
}

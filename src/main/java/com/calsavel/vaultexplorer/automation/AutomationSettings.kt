package com.calsavel.vaultexplorer.automation

import android.content.Context

object AutomationSettings {
    fun storePendingActionPayload(context: Context, payloadId: String, json: String): Boolean = TODO("Automation: an automation app's intent runs as foreground work through VaultAutomationWorker and gets a result back")
    fun consumePendingActionPayload(context: Context, payloadId: String): String? = TODO("Automation: an automation app's intent runs as foreground work through VaultAutomationWorker and gets a result back")
    fun clearPendingActionPayload(context: Context, payloadId: String): Unit = TODO("Automation: an automation app's intent runs as foreground work through VaultAutomationWorker and gets a result back")
}

package com.calsavel.vaultexplorer.automation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class VaultAutomationReceiver : BroadcastReceiver() {
    class Outcome(val status: String, val message: String)

    override fun onReceive(context: Context, intent: Intent): Unit = TODO("Automation: an automation app's intent runs as foreground work through VaultAutomationWorker and gets a result back")
    fun progressTitleForAction(context: Context, action: String): String? = TODO("Automation: an automation app's intent runs as foreground work through VaultAutomationWorker and gets a result back")
    suspend fun handleAction(context: Context, action: String, payload: Intent, operationId: Int): Unit = TODO("Automation: an automation app's intent runs as foreground work through VaultAutomationWorker and gets a result back")

    companion object {
        fun sendResult(context: Context, action: String, outcome: Outcome): Unit = TODO("Automation: an automation app's intent runs as foreground work through VaultAutomationWorker and gets a result back")
        internal fun parseSegmentMinutes(value: Any?): Int = TODO("Automation: an automation app's intent runs as foreground work through VaultAutomationWorker and gets a result back")
    }
}

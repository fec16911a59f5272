package com.calsavel.vaultexplorer.automation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.calsavel.vaultexplorer.R
import com.calsavel.vaultexplorer.VeLog
import com.calsavel.vaultexplorer.container.ContainerFileSystem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File
import java.security.MessageDigest

/**
 * Takes automation intents from other apps (Tasker and the like): the payload is queued and
 * VaultAutomationWorker runs the action as foreground work, one action after another. Every
 * action that runs answers with an [ACTION_RESULT] broadcast carrying the action, a status (OK or
 * ERROR) and a message; actions already queued behind one that fails are failed by WorkManager
 * without running and send none.
 */
class VaultAutomationReceiver : BroadcastReceiver() {
    class Outcome(val status: String, val message: String)

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (progressTitleForAction(context, action) == null) {
            sendResult(context, action, Outcome("ERROR", "Unknown automation action: $action"))
            return
        }
        var payloadId: String? = null
        try {
            payloadId = VaultAutomationActionPayload.INSTANCE.persist(context, intent)
                ?: throw IllegalStateException("the action could not be stored")
            val request = OneTimeWorkRequest.Builder(VaultAutomationWorker::class.java)
                .setInputData(
                    Data.Builder()
                        .putString(VaultAutomationWorker.KEY_ACTION, action)
                        .putString(VaultAutomationWorker.KEY_PAYLOAD_ID, payloadId)
                        .build()
                )
                .addTag(VaultAutomationWorker.TAG)
                .build()
            // Actions run one at a time in arrival order. When one fails, WorkManager fails those already
            // queued behind it without running them (no result broadcast); a later action starts a new chain.
            WorkManager.getInstance(context).enqueueUniqueWork(
                VaultAutomationWorker.UNIQUE_WORK_NAME,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request
            )
        } catch (e: Exception) {
            if (VeLog.enabled) Log.e(LOG_TAG, "Could not queue automation action $action", e)
            payloadId?.let { VaultAutomationActionPayload.INSTANCE.clear(context, it) }
            sendResult(context, action, Outcome("ERROR", "Could not queue the automation action: ${e.message}"))
        }
    }

    /** The notification title of each action this receiver runs; null for any other action. */
    fun progressTitleForAction(context: Context, action: String): String? = when (action) {
        ACTION_IMPORT_FILES -> context.getString(R.string.automation_import_title)
        ACTION_EXPORT_FILES -> context.getString(R.string.automation_export_title)
        else -> null
    }

    /** Runs [action] with its [payload] and sends its OK result; throws with the message of an ERROR result. */
    suspend fun handleAction(context: Context, action: String, payload: Intent, operationId: Int) {
        checkApiToken(context, payload.getStringExtra("api_token"))
        val outcome = withContext(Dispatchers.IO) {
            when (action) {
                ACTION_IMPORT_FILES -> importFiles(payload, operationId)
                ACTION_EXPORT_FILES -> exportFiles(payload, operationId)
                else -> throw IllegalArgumentException("Unknown automation action: $action")
            }
        }
        sendResult(context, action, outcome)
    }

    private fun checkApiToken(context: Context, given: String?) {
        val expected = AutomationSettings.getApiToken(context)
            ?: throw SecurityException("Automation is off: set an API token in VaultExplorer first")
        if (given == null || !MessageDigest.isEqual(given.toByteArray(), expected.toByteArray())) {
            throw SecurityException("The api_token is missing or wrong")
        }
    }

    private fun importFiles(payload: Intent, operationId: Int): Outcome {
        val volId = openVolume(payload)
        val source = File(requireExtra(payload, "source_path"))
        val vaultPath = requireExtra(payload, "vault_path")
        if (!source.exists()) throw IllegalArgumentException("Source not found: ${source.path}")
        val deleteSource = payload.getBooleanExtra("delete_source", false)
        val result = VaultAutomationFolderOps.copyIntoVault(
            volId,
            source,
            vaultPath,
            pattern = payload.getStringExtra("pattern"),
            excludePattern = payload.getStringExtra("exclude_pattern"),
            recursive = payload.getBooleanExtra("recursive", false),
            deleteSource = deleteSource,
            operationId = operationId
        )
        return Outcome(
            "OK",
            "Imported ${result.files} file(s) (${result.bytes} bytes) into $vaultPath" +
                if (deleteSource) " and deleted the sources" else ""
        )
    }

    private fun exportFiles(payload: Intent, operationId: Int): Outcome {
        val volId = openVolume(payload)
        val vaultPath = requireExtra(payload, "vault_path")
        val dest = File(requireExtra(payload, "dest_path"))
        val result = VaultAutomationFolderOps.copyOutOfVault(volId, vaultPath, dest, operationId)
        return Outcome("OK", "Exported ${result.files} file(s) (${result.bytes} bytes) from $vaultPath to ${dest.path}")
    }

    /** The unlocked vault the payload's vault_uri names. */
    private fun openVolume(payload: Intent): Int {
        val vaultUri = requireExtra(payload, "vault_uri")
        return ContainerFileSystem.volumeForUri(vaultUri)
            ?: throw IllegalStateException("The vault is not unlocked: $vaultUri")
    }

    private fun requireExtra(payload: Intent, key: String): String =
        payload.getStringExtra(key)?.takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("$key is missing")

    companion object {
        const val ACTION_IMPORT_FILES = "com.calsavel.vaultexplorer.action.IMPORT_FILES"
        const val ACTION_EXPORT_FILES = "com.calsavel.vaultexplorer.action.EXPORT_FILES"

        /** The result broadcast: extras action, status (OK or ERROR) and message. */
        const val ACTION_RESULT = "com.calsavel.vaultexplorer.action.AUTOMATION_RESULT"

        private const val LOG_TAG = "VaultExplorer_Automation"

        fun sendResult(context: Context, action: String, outcome: Outcome) {
            context.sendBroadcast(
                Intent(ACTION_RESULT)
                    .putExtra("action", action)
                    .putExtra("status", outcome.status)
                    .putExtra("message", outcome.message)
            )
        }

        /** Minutes from a number or a numeric string; 0 when there are none. */
        internal fun parseSegmentMinutes(value: Any?): Int = when (value) {
            is Number -> value.toInt()
            is String -> value.trim().let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() } ?: 0
            else -> 0
        }
    }
}

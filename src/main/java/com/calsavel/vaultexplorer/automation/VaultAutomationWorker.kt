/*
 * Runs one queued automation action as WorkManager work. It reads the action name and a payload id
 * from its input data, promotes itself to the foreground, and only then consumes the stored
 * payload. It runs the action through VaultAutomationReceiver.handleAction inside a
 * VaultAutomationProgress operation. Every failure after the title is resolved is reported through
 * sendResult before returning failure.
 */
package com.calsavel.vaultexplorer.automation

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import com.calsavel.vaultexplorer.R
import com.calsavel.vaultexplorer.VeLog

class VaultAutomationWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // If either input key is missing, the worker fails without sending a result.
        val action = inputData.getString(KEY_ACTION) ?: return Result.failure()
        val payloadId = inputData.getString(KEY_PAYLOAD_ID) ?: return Result.failure()
        val receiver = VaultAutomationReceiver()
        // A null title is treated as an action the receiver does not recognise.
        val progressTitle = receiver.progressTitleForAction(applicationContext, action)
            ?: return Result.failure()

        try {
            // If the worker cannot become a foreground task, it deletes the payload without
            // running it and sends advice text as the error.
            setForeground(foregroundInfo(progressTitle))
        } catch (e: Exception) {
            VaultAutomationActionPayload.INSTANCE.clear(applicationContext, payloadId)
            if (VeLog.enabled) Log.e(LOG_TAG, "WorkManager could not start foreground automation for $action", e)
            val message = BackgroundStartAdvice.INSTANCE.foregroundWorkBlockedMessage(applicationContext)
            VaultAutomationReceiver.sendResult(applicationContext, action, VaultAutomationReceiver.Outcome("ERROR", message))
            return Result.failure()
        }

        // Runs after the foreground step, so the payload is read only once the work can actually
        // run; a null result is reported as unreadable data.
        val payload = VaultAutomationActionPayload.INSTANCE.consume(applicationContext, payloadId)
            ?: run {
                VaultAutomationReceiver.sendResult(
                    applicationContext,
                    action,
                    VaultAutomationReceiver.Outcome("ERROR", "Queued automation data could not be read")
                )
                return Result.failure()
            }

        // The finally block always ends this operation, so the display falls back or the service
        // is cleaned up even when handleAction throws.
        val operationId = VaultAutomationProgress.begin(applicationContext, progressTitle)
        return try {
            receiver.handleAction(applicationContext, action, payload, operationId)
            Result.success()
        } catch (e: Exception) {
            if (VeLog.enabled) Log.e(LOG_TAG, "Automation worker failed for $action", e)
            VaultAutomationReceiver.sendResult(
                applicationContext,
                action,
                VaultAutomationReceiver.Outcome("ERROR", e.message ?: "Automation action failed")
            )
            Result.failure()
        } finally {
            VaultAutomationProgress.finish(operationId)
        }
    }

    private fun foregroundInfo(title: String): ForegroundInfo {
        // The first notification shows indeterminate "starting" text until the progress updates
        // take over.
        val notification = VaultAutomationNotification.build(
            applicationContext,
            title,
            applicationContext.getString(R.string.automation_progress_starting),
            indeterminate = true
        )
        // From Android 10 (Q), ForegroundInfo is given the data sync foreground service type;
        // older versions pass only the id and the notification.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                VaultAutomationNotification.NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            ForegroundInfo(VaultAutomationNotification.NOTIFICATION_ID, notification)
        }
    }

    companion object {
        const val TAG = "vault-automation-action"
        const val UNIQUE_WORK_NAME = "vault-automation-actions"

        /**
         * Whoever enqueues this work must set both of these input keys.
         */
        const val KEY_ACTION = "automationAction"
        const val KEY_PAYLOAD_ID = "automationPayloadId"

        private const val LOG_TAG = "VaultExplorer_AutomationWorker"
    }
}

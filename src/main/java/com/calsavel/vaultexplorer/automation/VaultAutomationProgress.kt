/*
 * Tracks the progress of automation operations, each keyed by an int id, and sends the currently
 * displayed one to the keep-alive service notification. When that service is not running, it also
 * posts a separate automation notification. Callers start with begin, then either bracket each
 * file with beginFile/finishFile while reporting bytes, or set a status line with updateProgress,
 * and end with finish. The fields of each Operation change only while that operation's monitor is
 * held; publish copies them under the lock and sends them after releasing it. The most recently
 * begun operation takes over the display; finish hands it to the highest remaining id, or, when
 * none remain, clears the progress and stops the service unless container sessions are active.
 */
package com.calsavel.vaultexplorer.automation

import android.content.Context
import android.content.Intent

import com.calsavel.vaultexplorer.container.ContainerSessionRegistry
import com.calsavel.vaultexplorer.service.VaultKeepAliveService

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object VaultAutomationProgress {
    private const val PUBLISH_INTERVAL_MS = 120L

    /**
     * Once statusText is non-null, publish shows the status fields and ignores the per-file
     * fields.
     */
    data class Operation(
        val context: Context,
        val title: String,
        var currentName: String? = null,
        var fileSize: Long = 0L,
        var bytesDone: Long = 0L,
        var filesProcessed: Int = 0,
        var statusText: String? = null,
        var statusProgress: Int? = null,
        var statusProgressMax: Int = 1000,
        var statusIndeterminate: Boolean = true,
        var lastPublishedAt: Long = 0L
    )

    /**
     * Ids only increase from here, so the largest remaining key in finish belongs to the most
     * recently begun operation.
     */
    private val nextId = AtomicInteger(1_000_000)
    private val operations = ConcurrentHashMap<Int, Operation>()

    /**
     * Volatile because begin, finish and publish read and write it from different threads without
     * a shared lock.
     */
    @Volatile
    private var displayedOperationId: Int? = null

    fun begin(context: Context, title: String): Int {
        val id = nextId.incrementAndGet()
        val op = Operation(context.applicationContext, title)
        operations[id] = op
        // The new operation replaces any earlier one on the display, and the forced publish skips
        // the throttle.
        displayedOperationId = id
        publish(id, force = true)
        return id
    }

    fun beginFile(operationId: Int, name: String, size: Long) {
        val op = operations[operationId] ?: return
        synchronized(op) {
            // Keeps only the last path segment, splitting on either separator, so "dir/sub\\x.bin"
            // becomes "x.bin"; a negative size becomes 0, which publish treats as unknown and
            // shows as indeterminate.
            op.currentName = name.substringAfterLast('/').substringAfterLast('\\')
            op.fileSize = size.coerceAtLeast(0L)
            op.bytesDone = 0L
        }
        publish(operationId, force = true)
    }

    fun finishFile(operationId: Int) {
        val op = operations[operationId] ?: return
        synchronized(op) {
            op.filesProcessed += 1
            op.currentName = null
            op.fileSize = 0L
            op.bytesDone = 0L
        }
        publish(operationId, force = true)
    }

    fun reportBytes(operationId: Int, delta: Long) {
        if (delta <= 0L) return
        val op = operations[operationId] ?: return
        synchronized(op) {
            val updated = safeAdd(op.bytesDone, delta)
            val cap = if (op.fileSize > 0L) op.fileSize else Long.MAX_VALUE
            // The sum saturates instead of wrapping and is capped at a known file size: size 100,
            // done 90, delta 30 gives 100.
            op.bytesDone = if (updated > cap) cap else updated
        }
        publish(operationId)
    }

    fun reportAbsoluteBytes(operationId: Int, total: Long) {
        if (total < 0L) return
        val op = operations[operationId] ?: return
        synchronized(op) {
            val cap = if (op.fileSize > 0L) op.fileSize else Long.MAX_VALUE
            // Replaces the count rather than adding to it, with the same cap; negative totals are
            // ignored.
            op.bytesDone = if (total > cap) cap else total
        }
        publish(operationId)
    }

    fun updateProgress(
        operationId: Int,
        status: String,
        progress: Int?,
        progressMax: Int = 1000,
        indeterminate: Boolean = progress == null
    ) {
        val op = operations[operationId] ?: return
        synchronized(op) {
            op.statusText = status
            // The progress is clamped to 0..max(progressMax, 1): 1500 with max 1000 gives 1000,
            // and a max of 0 becomes 1.
            op.statusProgress = progress?.coerceIn(0, progressMax.coerceAtLeast(1))
            op.statusProgressMax = progressMax.coerceAtLeast(1)
            op.statusIndeterminate = indeterminate
        }
        publish(operationId)
    }

    fun finish(operationId: Int) {
        // The operation is removed first, so maxOrNull picks only from the operations still
        // running.
        val op = operations.remove(operationId) ?: return
        if (displayedOperationId == operationId) {
            displayedOperationId = operations.keys.maxOrNull()
        }
        val activeId = displayedOperationId
        if (activeId != null) {
            publish(activeId, force = true)
        } else {
            VaultKeepAliveService.updateOperationProgress(
                op.context,
                active = false,
                title = null,
                text = null,
                progress = null,
                indeterminate = false
            )
            // Active container sessions keep the service alive; only its notification is
            // refreshed.
            if (!ContainerSessionRegistry.hasAnyActiveSessions()) {
                op.context.stopService(Intent(op.context, VaultKeepAliveService::class.java))
            } else {
                VaultKeepAliveService.refreshNotification()
            }
        }
    }

    // Only the displayed operation is published; unforced updates are throttled.
    private fun publish(operationId: Int, force: Boolean = false) {
        if (displayedOperationId != operationId) return
        val op = operations[operationId] ?: return
        val now = System.currentTimeMillis()
        val title: String
        val text: String
        val progress: Int?
        val progressMax: Int
        val indeterminate: Boolean
        synchronized(op) {
            // Unforced updates within 120 ms of the last publish are dropped: after a publish at
            // t=1000, an update at 1100 is skipped and one at 1120 is sent.
            if (!force && now - op.lastPublishedAt < PUBLISH_INTERVAL_MS) return
            op.lastPublishedAt = now
            val statusText = op.statusText
            if (statusText != null) {
                title = op.title
                text = statusText
                progress = op.statusProgress
                progressMax = op.statusProgressMax
                indeterminate = op.statusIndeterminate
            } else {
                val currentName = op.currentName
                val size = op.fileSize
                val done = op.bytesDone
                title = op.title
                text = if (currentName != null) {
                    if (size > 0L) {
                        "$currentName · ${((done.toDouble() / size.toDouble()) * 100.0).toInt().coerceIn(0, 100)}%"
                    } else {
                        currentName
                    }
                } else {
                    "${op.filesProcessed} file(s) processed"
                }
                indeterminate = currentName == null || size <= 0L
                // The bytes are scaled to 0..1000, with done capped at size: 250/1000 gives 250.
                progress = if (indeterminate) null else ((done.coerceAtMost(size).toDouble() / size.toDouble()) * 1000.0).toInt()
                progressMax = 1000
            }
        }

        VaultKeepAliveService.updateOperationProgress(
            context = op.context,
            active = true,
            title = title,
            text = text,
            progress = progress,
            progressMax = progressMax,
            indeterminate = indeterminate
        )

        // Without the service, the separate automation notification shows the same values.
        if (!VaultKeepAliveService.isRunning()) {
            VaultAutomationNotification.notify(
                op.context,
                title,
                text,
                progress,
                progressMax,
                indeterminate
            )
        }
    }

    /**
     * Saturates at Long.MAX_VALUE instead of overflowing, as long as both inputs are non-negative.
     */
    private fun safeAdd(current: Long, delta: Long): Long =
        if (Long.MAX_VALUE - current < delta) Long.MAX_VALUE else current + delta
}

package com.calsavel.vaultexplorer.bridge

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel

/**
 * Forwards import progress over the channel set here (`onImportProgress {opId, bytes}`, the bytes of
 * one accepted chunk), posting each call on the main thread. Without a channel, reports are dropped.
 */
object ImportProgressBridge {
    @Volatile
    var channel: MethodChannel? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun reportChunk(opId: Int, bytes: Int) {
        val ch = channel ?: return
        mainHandler.post { ch.invokeMethod("onImportProgress", mapOf("opId" to opId, "bytes" to bytes), null) }
    }
}

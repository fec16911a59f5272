package com.calsavel.vaultexplorer.bridge

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel

/**
 * Hands files shared into the app as local paths (file: URIs, each with the share's type) to Dart over the
 * channel MainActivity sets, posting the call on the main thread. Items wait here until there is a
 * channel; once handed over they are forgotten.
 */
object LocalIncomingShareBridge {
    @Volatile
    var channel: MethodChannel? = null

    private val pending = ArrayList<Map<String, Any?>>()

    /** Queues [items] for the next [deliver]. */
    fun add(items: List<Map<String, Any?>>) {
        synchronized(pending) { pending.addAll(items) }
    }

    /** Sends the pending items as one "onLocalSharedItems" call; without a channel they stay pending. */
    @JvmStatic
    fun deliver() {
        val ch = channel ?: return
        val items = synchronized(pending) { pending.toList().also { pending.clear() } }
        if (items.isEmpty()) return
        Handler(Looper.getMainLooper()).post { ch.invokeMethod("onLocalSharedItems", items, null) }
    }

    @JvmStatic
    fun clear() {
        synchronized(pending) { pending.clear() }
    }
}

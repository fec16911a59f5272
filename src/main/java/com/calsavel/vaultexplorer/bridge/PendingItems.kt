package com.calsavel.vaultexplorer.bridge

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel

/**
 * Items waiting for Dart: handed over as one [method] call on [channel], posted on the main thread.
 * Items wait here until there is a channel; once handed over they are forgotten.
 */
class PendingItems(private val method: String) {
    @Volatile
    var channel: MethodChannel? = null

    private val pending = ArrayList<Map<String, Any?>>()

    /** Queues [items] for the next [deliver]. */
    fun add(items: List<Map<String, Any?>>) {
        synchronized(pending) { pending.addAll(items) }
    }

    /** Sends the pending items as one [method] call; without a channel they stay pending. */
    fun deliver() {
        val ch = channel ?: return
        val items = synchronized(pending) { pending.toList().also { pending.clear() } }
        if (items.isEmpty()) return
        Handler(Looper.getMainLooper()).post { ch.invokeMethod(method, items, null) }
    }

    fun clear() {
        synchronized(pending) { pending.clear() }
    }
}

package com.calsavel.vaultexplorer.bridge

import io.flutter.plugin.common.MethodChannel

/**
 * Hands items shared into the app (content URIs and text, each with the share's type) to Dart as one
 * "onSharedItems" call over the channel MainActivity sets (see [PendingItems]).
 */
object IncomingShareBridge {
    private val items = PendingItems("onSharedItems")

    var channel: MethodChannel? by items::channel

    /** Queues [items] for the next [deliver]. */
    fun add(items: List<Map<String, Any?>>) = this.items.add(items)

    @JvmStatic
    fun deliver() = items.deliver()

    @JvmStatic
    fun clear() = items.clear()
}

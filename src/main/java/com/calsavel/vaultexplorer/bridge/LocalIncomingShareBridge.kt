package com.calsavel.vaultexplorer.bridge

import io.flutter.plugin.common.MethodChannel

/**
 * Hands files shared into the app as local paths (file: URIs, each with the share's type) to Dart as one
 * "onLocalSharedItems" call over the channel MainActivity sets (see [PendingItems]).
 */
object LocalIncomingShareBridge {
    private val items = PendingItems("onLocalSharedItems")

    var channel: MethodChannel? by items::channel

    /** Queues [items] for the next [deliver]. */
    fun add(items: List<Map<String, Any?>>) = this.items.add(items)

    @JvmStatic
    fun deliver() = items.deliver()

    @JvmStatic
    fun clear() = items.clear()
}

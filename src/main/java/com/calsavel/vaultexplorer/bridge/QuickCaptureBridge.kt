package com.calsavel.vaultexplorer.bridge

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel

/**
 * Hands a quick-capture launch (its intent's action and extras) to Dart over the channel MainActivity
 * sets, posting the call on the main thread. The request waits here until there is a channel; once
 * handed over it is forgotten.
 */
object QuickCaptureBridge {
    @Volatile
    var channel: MethodChannel? = null

    @Volatile
    private var pending: Map<String, Any?>? = null

    /** Makes [request] the one for the next [deliver]; a newer launch replaces an older one. */
    fun setPending(request: Map<String, Any?>) {
        pending = request
    }

    /** Sends the pending request as an "onQuickCapture" call; without a channel it stays pending. */
    @JvmStatic
    fun deliver() {
        val ch = channel ?: return
        val request = synchronized(this) { pending.also { pending = null } } ?: return
        Handler(Looper.getMainLooper()).post { ch.invokeMethod("onQuickCapture", request, null) }
    }

    @JvmStatic
    fun clear() {
        pending = null
    }
}

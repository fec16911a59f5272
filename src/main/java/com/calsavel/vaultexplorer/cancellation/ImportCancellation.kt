package com.calsavel.vaultexplorer.cancellation

import java.util.concurrent.ConcurrentHashMap

/** Import operations Dart has cancelled (`cancelImport` on the import channel), by operation id. */
object ImportCancellation {
    private val cancelled = ConcurrentHashMap.newKeySet<Int>()

    @JvmStatic
    fun isCancelled(opId: Int): Boolean = opId in cancelled

    fun cancel(opId: Int) {
        cancelled.add(opId)
    }
}

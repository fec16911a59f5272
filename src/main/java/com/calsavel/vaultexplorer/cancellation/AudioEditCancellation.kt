package com.calsavel.vaultexplorer.cancellation

import java.util.concurrent.ConcurrentHashMap

/** Cancel flags of the running audio-edit operations, by operation id. */
object AudioEditCancellation {
    private val cancelled: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    fun isCancelled(opId: Int): Boolean = opId in cancelled

    fun clear(opId: Int) {
        cancelled.remove(opId)
    }

    fun cancel(opId: Int) {
        cancelled.add(opId)
    }
}

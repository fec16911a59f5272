/*
 * Volume ids sit in a concurrent set, so a duplicate add keeps one entry; listeners sit in a
 * copy-on-write list that can be walked while another thread registers.
 */
package com.calsavel.vaultexplorer.container

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The open vault volumes; listeners hear when one goes away (is locked). */
object ContainerSessionRegistry {
    private val sessions = ConcurrentHashMap.newKeySet<Int>()
    private val removedListeners = CopyOnWriteArrayList<(Int) -> Unit>()

    fun addSession(volId: Int) {
        sessions.add(volId)
    }

    fun removeSession(volId: Int) {
        // Listeners run on the caller's thread, and only when the id was present, so a second
        // removal notifies no one.
        if (sessions.remove(volId)) removedListeners.forEach { it(volId) }
    }

    fun hasAnyActiveSessions(): Boolean = sessions.isNotEmpty()

    fun addSessionRemovedListener(listener: (Int) -> Unit) {
        removedListeners.add(listener)
    }
}

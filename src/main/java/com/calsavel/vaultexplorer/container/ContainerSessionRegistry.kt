package com.calsavel.vaultexplorer.container

object ContainerSessionRegistry {
    fun hasAnyActiveSessions(): Boolean = TODO("Vault stand-in and audio notes: the audio_capture channel records, splits, saves into a vault, discards and trims")
    fun addSessionRemovedListener(listener: (Int) -> Unit): Unit = TODO("Vault stand-in and audio notes: the audio_capture channel records, splits, saves into a vault, discards and trims")
}

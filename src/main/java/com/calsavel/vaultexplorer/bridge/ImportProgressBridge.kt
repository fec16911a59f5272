package com.calsavel.vaultexplorer.bridge

object ImportProgressBridge {
    @JvmStatic
    fun reportChunk(opId: Int, bytes: Int): Unit = TODO("Vault stand-in and audio notes: the audio_capture channel records, splits, saves into a vault, discards and trims")
}

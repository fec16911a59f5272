package com.calsavel.vaultexplorer.cancellation

object ImportCancellation {
    @JvmStatic
    fun isCancelled(opId: Int): Boolean = TODO("Vault stand-in and audio notes: the audio_capture channel records, splits, saves into a vault, discards and trims")
}

package com.calsavel.vaultexplorer.camera

class VaultChunkWriter(private val volId: Int, private val virtualPath: String) : ChunkSink {
    override fun write(chunk: ByteArray): Boolean = TODO("Vault stand-in and audio notes: the audio_capture channel records, splits, saves into a vault, discards and trims")
    override fun finish(): Boolean = TODO("Vault stand-in and audio notes: the audio_capture channel records, splits, saves into a vault, discards and trims")
}

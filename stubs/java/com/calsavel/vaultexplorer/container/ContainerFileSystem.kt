// Stand-in for the vault container engine (an encrypted-container filesystem): TODO(Vault stand-in and audio notes:
// the audio_capture channel records, splits, saves into a vault, discards and trims).
package com.calsavel.vaultexplorer.container

object ContainerFileSystem {
    fun listDirectory(volId: Int, dir: String): Array<String>? = TODO("Vault stand-in and audio notes: the audio_capture channel records, splits, saves into a vault, discards and trims")
    fun finishWrite(volId: Int, path: String): Boolean = TODO("Vault stand-in and audio notes: the audio_capture channel records, splits, saves into a vault, discards and trims")
    fun deleteFile(volId: Int, path: String): Boolean = TODO("Vault stand-in and audio notes: the audio_capture channel records, splits, saves into a vault, discards and trims")
    fun getFileSize(volId: Int, path: String): Long = TODO("Vault stand-in and audio notes: the audio_capture channel records, splits, saves into a vault, discards and trims")
    fun getSpaceInfo(volId: Int): LongArray? = TODO("Vault stand-in and audio notes: the audio_capture channel records, splits, saves into a vault, discards and trims")
    fun writeBackFile(volId: Int, target: String, localPath: String): Boolean = TODO("Vault stand-in and audio notes: the audio_capture channel records, splits, saves into a vault, discards and trims")
}

package com.calsavel.vaultexplorer.camera

import java.io.File

class VaultVideoRecorder {
    companion object {
        internal fun secureDeleteFile(file: File): Boolean = TODO("Vault stand-in and audio notes: the audio_capture channel records, splits, saves into a vault, discards and trims")
        fun trimVideo(path: String, startMs: Long, endMs: Long): String = TODO("Vault stand-in and audio notes: the audio_capture channel records, splits, saves into a vault, discards and trims")
        fun streamFileToSinkAndWipe(file: File, sink: ChunkSink): Boolean = TODO("Vault stand-in and audio notes: the audio_capture channel records, splits, saves into a vault, discards and trims")
    }
}

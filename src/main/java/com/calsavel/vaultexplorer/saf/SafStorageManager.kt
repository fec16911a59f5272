package com.calsavel.vaultexplorer.saf

import android.content.Context
import android.net.Uri

class SafStorageManager(private val context: Context) {
    fun resolveDocumentUriFromTreePath(path: String): Uri? = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
}

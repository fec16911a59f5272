package com.calsavel.vaultexplorer.container

import android.content.Context
import android.media.MediaDataSource

class ContainerMediaDataSource(context: Context, path: String, displayPath: String, private val volId: Int) : MediaDataSource() {
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
    override fun getSize(): Long = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
    override fun close() {}
}

package com.calsavel.vaultexplorer.cancellation

object AudioEditCancellation {
    fun isCancelled(opId: Int): Boolean = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
    fun clear(opId: Int): Unit = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
    fun cancel(opId: Int): Unit = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
}

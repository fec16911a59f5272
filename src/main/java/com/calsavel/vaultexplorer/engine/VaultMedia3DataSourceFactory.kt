package com.calsavel.vaultexplorer.engine

import androidx.media3.datasource.DataSource

class VaultMedia3DataSourceFactory(private val volId: Int, private val filePath: String) : DataSource.Factory {
    override fun createDataSource(): DataSource = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
}

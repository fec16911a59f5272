package com.calsavel.vaultexplorer.camera

import com.calsavel.vaultexplorer.container.ContainerFileSystem

/**
 * Writes one vault file chunk by chunk. The write begins with the first chunk; [finish] commits it
 * (an empty file when no chunk came). A refused begin or chunk answers false.
 */
class VaultChunkWriter(private val volId: Int, private val virtualPath: String) : ChunkSink {
    private var begun = false

    private fun begin(): Boolean {
        if (!begun) begun = ContainerFileSystem.beginWrite(volId, virtualPath)
        return begun
    }

    override fun write(chunk: ByteArray): Boolean =
        begin() && ContainerFileSystem.appendChunk(volId, virtualPath, chunk, chunk.size)

    override fun finish(): Boolean = begin() && ContainerFileSystem.finishWrite(volId, virtualPath)
}

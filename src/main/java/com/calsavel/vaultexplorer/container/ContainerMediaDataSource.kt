/*
 * Each read and size query goes straight to the container filesystem for this file's volume;
 * nothing is buffered.
 */
package com.calsavel.vaultexplorer.container

import android.content.Context
import android.media.MediaDataSource

/** A vault file as a [MediaDataSource] for the platform extractor. */
class ContainerMediaDataSource(
    context: Context,
    private val path: String,
    private val displayPath: String,
    private val volId: Int,
) : MediaDataSource() {
    /**
     * A zero-size read answers 0 without touching the filesystem; any other count the filesystem
     * gives is returned as is.
     */
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int =
        if (size == 0) 0 else ContainerFileSystem.readFile(volId, path, position, buffer, offset, size)

    override fun getSize(): Long = ContainerFileSystem.getFileSize(volId, path)

    override fun close() {}
}

/*
 * Every source reads the volId and filePath fixed in the factory; the DataSpec's URI is only kept
 * for getUri. open sizes the file and sets the read window, read advances position and remaining
 * through the container filesystem, and close ends the transfer only if open got past the size
 * check.
 */
package com.calsavel.vaultexplorer.engine

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import com.calsavel.vaultexplorer.container.ContainerFileSystem
import java.io.IOException

/** Media3 reads of one vault file (`vault://volId/path`) through the container filesystem. */
class VaultMedia3DataSourceFactory(private val volId: Int, private val filePath: String) : DataSource.Factory {
    override fun createDataSource(): DataSource = object : BaseDataSource(false) {
        private var uri: Uri? = null
        private var position = 0L
        private var remaining = 0L

        override fun open(dataSpec: DataSpec): Long {
            transferInitializing(dataSpec)
            val size = ContainerFileSystem.getFileSize(volId, filePath)
            if (size < 0) throw IOException("No such vault file: $filePath")
            uri = dataSpec.uri
            position = dataSpec.position
            // An unset length means read to the end: a 1000-byte file opened at 400 leaves 600.
            remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else size - position
            transferStarted(dataSpec)
            return remaining
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            if (remaining <= 0) return C.RESULT_END_OF_INPUT
            // Capped at what remains, so reads stop at the length open returned; a negative answer
            // from the filesystem ends input.
            val n = ContainerFileSystem.readFile(volId, filePath, position, buffer, offset, minOf(length.toLong(), remaining).toInt())
            if (n < 0) return C.RESULT_END_OF_INPUT
            position += n
            remaining -= n
            bytesTransferred(n)
            return n
        }

        override fun getUri(): Uri? = uri

        override fun close() {
            if (uri != null) {
                uri = null
                transferEnded()
            }
        }
    }
}

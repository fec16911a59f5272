package com.calsavel.vaultexplorer.share

import com.calsavel.vaultexplorer.DirEntryWire
import com.calsavel.vaultexplorer.container.FolderZipWriter
import java.io.File
import java.io.RandomAccessFile

/** A plain directory, read straight off the filesystem; paths are absolute. */
class RawFolderSource : FolderZipWriter.Source {

    override fun openFile(path: String): FolderZipWriter.FileReader {
        val file = RandomAccessFile(path, "r")
        return object : FolderZipWriter.FileReader {
            private val size = file.length()

            override fun read(pos: Long, buf: ByteArray, length: Int): Int {
                file.seek(pos)
                val read = file.read(buf, 0, length)
                return if (read < 0) 0 else read
            }

            override fun getSize(): Long = size

            override fun close() = file.close()
        }
    }

    /** Every child of the directory, or null when it can't be read. A filesystem listing is never cut short. */
    override fun list(path: String): Array<String>? {
        val children = File(path).listFiles() ?: return null
        return Array(children.size) { i ->
            val child = children[i]
            val isDir = child.isDirectory
            DirEntryWire.encode(child.name, isDir, if (isDir) 0L else child.length(), child.lastModified() / 1000)
        }
    }
}

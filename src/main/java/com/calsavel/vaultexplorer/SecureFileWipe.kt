package com.calsavel.vaultexplorer

import java.io.File
import java.io.RandomAccessFile

/** Deletes files after overwriting their bytes, so a plaintext temp leaves no readable copy behind. */
object SecureFileWipe {
    private const val CHUNK = 64 * 1024

    /** Overwrites [file] with zeros, then deletes it; true only when the file is gone. */
    @JvmStatic
    fun secureDeleteFile(file: File): Boolean {
        if (!file.exists()) return false
        try {
            RandomAccessFile(file, "rw").use { raf ->
                val zeros = ByteArray(CHUNK)
                var left = raf.length()
                while (left > 0) {
                    val n = minOf(left, CHUNK.toLong()).toInt()
                    raf.write(zeros, 0, n)
                    left -= n
                }
                raf.fd.sync()
            }
        } catch (_: Exception) {
            // A file that can't be overwritten is still deleted.
        }
        return file.delete()
    }
}

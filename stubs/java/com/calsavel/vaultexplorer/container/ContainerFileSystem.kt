// Stand-in for the vault container engine. The app's engine keeps each volume in an encrypted container; here
// volume N is a plain folder N under a root given by the system property `vaultexplorer.vaults`, or else
// `vaults/` in the app's files dir. A volume whose folder exists counts as open (a session in
// ContainerSessionRegistry) until closeVolume. Writes go to a pending file that finishWrite commits.
package com.calsavel.vaultexplorer.container

import android.app.Application
import com.calsavel.vaultexplorer.DirEntryWire
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap

object ContainerFileSystem {
    private val closed = ConcurrentHashMap.newKeySet<Int>()

    private fun root(): File = System.getProperty("vaultexplorer.vaults")?.let(::File)
        ?: File((Class.forName("android.app.ActivityThread").getMethod("currentApplication")
            .invoke(null) as Application).filesDir, "vaults")

    /** The folder of an open volume; null when the volume does not exist. */
    private fun volume(volId: Int): File? {
        val dir = File(root(), volId.toString())
        if (!dir.isDirectory || volId in closed) return null
        ContainerSessionRegistry.addSession(volId)
        return dir
    }

    private fun file(volId: Int, path: String): File? {
        val dir = volume(volId) ?: return null
        val parts = path.split('/').filter { it.isNotEmpty() }
        if (parts.any { it == "." || it == ".." }) return null
        return if (parts.isEmpty()) dir else File(dir, parts.joinToString("/"))
    }

    private fun pending(volId: Int, path: String): File? = file(volId, path)?.let {
        File(File(root(), ".pending-$volId").apply { mkdirs() }, path.split('/').filter { it.isNotEmpty() }.joinToString("\u0001"))
    }

    /** Opens (creating) volume [volId]. */
    fun openVolume(volId: Int): Boolean = File(root(), volId.toString()).let { it.mkdirs() || it.isDirectory } &&
        closed.remove(volId).let { volume(volId) != null }

    /** The open volume of the vault container [vaultUri] names (here a file URI or path of volume N's folder), else null. */
    fun volumeForUri(vaultUri: String): Int? {
        val dir = File(android.net.Uri.parse(vaultUri).path ?: return null)
        val volId = dir.name.toIntOrNull() ?: return null
        if (dir.canonicalFile != File(root(), dir.name).canonicalFile) return null
        return volId.takeIf { volume(it) != null }
    }

    /** Locks volume [volId]: its session ends and it is out of reach until openVolume; the folder stays. */
    fun closeVolume(volId: Int) {
        closed.add(volId)
        ContainerSessionRegistry.removeSession(volId)
    }

    fun listDirectory(volId: Int, dir: String): Array<String>? {
        val children = file(volId, dir)?.listFiles() ?: return null
        return children.map { DirEntryWire.encode(it.name, it.isDirectory, if (it.isDirectory) 0 else it.length(), it.lastModified() / 1000) }
            .toTypedArray()
    }

    fun createDirectory(volId: Int, path: String): Boolean = file(volId, path)?.let { it.mkdirs() || it.isDirectory } == true

    fun getFileSize(volId: Int, path: String): Long = file(volId, path)?.takeIf { it.isFile }?.length() ?: -1L

    /** Total and free bytes of the volume. */
    fun getSpaceInfo(volId: Int): LongArray? = volume(volId)?.let { longArrayOf(it.totalSpace, it.usableSpace) }

    fun deleteFile(volId: Int, path: String): Boolean {
        pending(volId, path)?.delete()
        val f = file(volId, path) ?: return false
        return f.exists() && (if (f.isDirectory) f.deleteRecursively() else f.delete())
    }

    /** Reads up to [size] bytes at [position]; -1 at the end of the file. */
    @Throws(IOException::class)
    fun readFile(volId: Int, path: String, position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        val f = file(volId, path)?.takeIf { it.isFile } ?: throw IOException("No such vault file: $path")
        RandomAccessFile(f, "r").use { raf ->
            if (position >= raf.length()) return -1
            raf.seek(position)
            return raf.read(buffer, offset, size)
        }
    }

    /** Starts (or restarts) a write of [path]; chunks then go to appendChunk. */
    fun beginWrite(volId: Int, path: String): Boolean =
        pending(volId, path)?.let { it.delete(); it.createNewFile() } == true

    fun appendChunk(volId: Int, path: String, chunk: ByteArray, length: Int): Boolean {
        val p = pending(volId, path)?.takeIf { it.isFile } ?: return false
        return try {
            java.io.FileOutputStream(p, true).use { it.write(chunk, 0, length) }
            true
        } catch (_: IOException) {
            false
        }
    }

    /** Copies a local file into the pending write of [target]. */
    fun writeBackFile(volId: Int, target: String, localPath: String): Boolean {
        val p = pending(volId, target) ?: return false
        return try {
            File(localPath).copyTo(p, overwrite = true)
            true
        } catch (_: IOException) {
            false
        }
    }

    /** Commits the pending write of [path]; true when the file is in place, false when no write is pending. */
    fun finishWrite(volId: Int, path: String): Boolean {
        val dest = file(volId, path) ?: return false
        val p = pending(volId, path)?.takeIf { it.isFile } ?: return false
        dest.parentFile?.mkdirs()
        if (!p.renameTo(dest)) return false
        return dest.isFile
    }
}

package com.calsavel.vaultexplorer.automation

import com.calsavel.vaultexplorer.DirEntryWire
import com.calsavel.vaultexplorer.container.ContainerFileSystem

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/** Folder walking for automation actions over the vault's listings. */
object VaultAutomationFolderOps {
    private const val CHUNK_SIZE = 256 * 1024

    /** What a copy did: files copied and their bytes. */
    class CopyResult(val files: Int, val bytes: Long)

    /** One line of `ContainerFileSystem.listDirectory`, in [DirEntryWire]'s format. */
    fun parseDirEntry(line: String): DirEntryWire.Entry? = DirEntryWire.parse(line)

    /**
     * Copies [source] (a file, or the files of a folder) into the vault folder [vaultPath] of volume
     * [volId], file by file. File names must match [pattern] and not [excludePattern] (globs with
     * `*` and `?`, case-insensitive); with [recursive], subfolders go into vault subfolders of the
     * same name. With [deleteSource], each file is deleted once it is in the vault. With [onlyNew],
     * files the vault already holds at the same size are skipped. Progress goes to the automation
     * operation [operationId] when one is given.
     */
    fun copyIntoVault(
        volId: Int,
        source: File,
        vaultPath: String,
        pattern: String? = null,
        excludePattern: String? = null,
        recursive: Boolean = false,
        deleteSource: Boolean = false,
        onlyNew: Boolean = false,
        operationId: Int? = null
    ): CopyResult {
        val include = pattern?.takeIf { it.isNotBlank() }?.let(::globRegex)
        val exclude = excludePattern?.takeIf { it.isNotBlank() }?.let(::globRegex)
        var files = 0
        var bytes = 0L
        val madeFolders = HashSet<String>()

        fun copyFile(file: File, folder: String) {
            if (include?.matches(file.name) == false || exclude?.matches(file.name) == true) return
            val target = childPath(folder, file.name)
            if (onlyNew && ContainerFileSystem.getFileSize(volId, target) == file.length()) return
            // A vault folder is made only once a file goes into it.
            if (madeFolders.add(folder) && !ContainerFileSystem.createDirectory(volId, folder)) {
                throw IOException("Could not create vault folder $folder")
            }
            bytes += copyFileIn(volId, file, target, operationId)
            files++
            if (deleteSource) file.delete()
        }

        fun copyFolder(dir: File, folder: String) {
            val children = dir.listFiles() ?: throw IOException("Could not read ${dir.path}")
            for (child in children.sortedBy { it.name }) {
                if (!child.isDirectory) copyFile(child, folder)
                else if (recursive) copyFolder(child, childPath(folder, child.name))
            }
        }

        if (source.isDirectory) copyFolder(source, vaultPath) else copyFile(source, vaultPath)
        return CopyResult(files, bytes)
    }

    /** Copies the vault folder [vaultPath] of volume [volId], with its subfolders, into the local folder [dest]. */
    fun copyOutOfVault(volId: Int, vaultPath: String, dest: File, operationId: Int? = null): CopyResult {
        var files = 0
        var bytes = 0L

        fun copyFolder(folder: String, out: File) {
            val lines = ContainerFileSystem.listDirectory(volId, folder)
                ?: throw IOException("Vault folder not found: $folder")
            if (!out.isDirectory && !out.mkdirs()) throw IOException("Could not create ${out.path}")
            for (line in lines.sorted()) {
                // A name that would leave or break the local path is skipped.
                val entry = parseDirEntry(line)
                    ?.takeIf { it.name.isNotEmpty() && it.name != "." && it.name != ".." && '/' !in it.name } ?: continue
                val path = childPath(folder, entry.name)
                if (entry.isDir) {
                    copyFolder(path, File(out, entry.name))
                } else {
                    bytes += copyFileOut(volId, path, entry.size, File(out, entry.name), operationId)
                    files++
                }
            }
        }

        copyFolder(vaultPath, dest)
        return CopyResult(files, bytes)
    }

    private fun copyFileIn(volId: Int, file: File, target: String, operationId: Int?): Long {
        operationId?.let { VaultAutomationProgress.beginFile(it, file.name, file.length()) }
        if (!ContainerFileSystem.beginWrite(volId, target)) throw IOException("Could not write $target")
        var total = 0L
        FileInputStream(file).use { input ->
            val buffer = ByteArray(CHUNK_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (!ContainerFileSystem.appendChunk(volId, target, buffer, read)) {
                    throw IOException("Could not write $target")
                }
                total += read
                operationId?.let { VaultAutomationProgress.reportBytes(it, read.toLong()) }
            }
        }
        if (!ContainerFileSystem.finishWrite(volId, target)) throw IOException("Could not save $target")
        operationId?.let { VaultAutomationProgress.finishFile(it) }
        return total
    }

    private fun copyFileOut(volId: Int, path: String, size: Long, dest: File, operationId: Int?): Long {
        operationId?.let { VaultAutomationProgress.beginFile(it, path, size) }
        var position = 0L
        FileOutputStream(dest).use { output ->
            val buffer = ByteArray(CHUNK_SIZE)
            while (true) {
                val read = ContainerFileSystem.readFile(volId, path, position, buffer, 0, buffer.size)
                if (read <= 0) break
                output.write(buffer, 0, read)
                position += read
                operationId?.let { VaultAutomationProgress.reportBytes(it, read.toLong()) }
            }
        }
        operationId?.let { VaultAutomationProgress.finishFile(it) }
        return position
    }

    private fun childPath(folder: String, name: String): String = folder.trimEnd('/') + "/" + name

    /** A glob (`*` any run, `?` one character) as a whole-name, case-insensitive regex. */
    private fun globRegex(glob: String): Regex =
        Regex(glob.split('*').joinToString(".*") { part ->
            part.split('?').joinToString(".") { Regex.escape(it) }
        }, RegexOption.IGNORE_CASE)
}

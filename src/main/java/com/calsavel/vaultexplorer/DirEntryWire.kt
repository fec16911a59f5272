package com.calsavel.vaultexplorer

/**
 * One directory entry per line, as the vault's listings and folder sources hand them over:
 * `d|f <TAB> size <TAB> mtime in Unix seconds <TAB> name`. The name is last, so it may hold tabs.
 */
object DirEntryWire {
    class Entry(val name: String, val isDir: Boolean, val size: Long, val mtimeUnixSecs: Long)

    fun encode(name: String, isDir: Boolean, size: Long, mtimeUnixSecs: Long): String =
        "${if (isDir) 'd' else 'f'}\t$size\t$mtimeUnixSecs\t$name"

    /** Null for a line that is not an entry. */
    fun parse(encoded: String): Entry? {
        val parts = encoded.split('\t', limit = 4)
        if (parts.size != 4) return null
        val isDir = when (parts[0]) { "d" -> true; "f" -> false; else -> return null }
        val size = parts[1].toLongOrNull() ?: return null
        val mtime = parts[2].toLongOrNull() ?: return null
        return Entry(parts[3], isDir, size, mtime)
    }
}

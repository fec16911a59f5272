package com.calsavel.vaultexplorer.saf

/**
 * A single item in a SAF tree — either a folder or a regular file.
 *
 * @param docId The child's document id within the SAF tree.
 */
data class SafEntry(
    val name: String,
    val isDir: Boolean,
    val size: Long,
    val lastModified: Long,
    val docId: String,       // document id of this child within the tree
    val mimeType: String
)

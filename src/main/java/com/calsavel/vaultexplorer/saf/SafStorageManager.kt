package com.calsavel.vaultexplorer.saf

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

/** Access to folders the user granted through the Storage Access Framework. */
class SafStorageManager(private val context: Context) {
    /**
     * The document URI of a tree path: a tree URI (`content://<authority>/tree/<treeDocId>`)
     * followed by `/name/name...` inside that tree. Each name is looked up among its parent's
     * children. Null when the path is not a tree path or a name is not found.
     */
    fun resolveDocumentUriFromTreePath(path: String): Uri? {
        val uri = Uri.parse(path)
        val segments = uri.pathSegments
        val authority = uri.authority
        if (uri.scheme != "content" || authority == null || segments.size < 2 || segments[0] != "tree") return null
        val treeUri = DocumentsContract.buildTreeDocumentUri(authority, segments[1])
        // Already a document inside the tree.
        if (segments.size >= 4 && segments[2] == "document") return uri
        var docId = segments[1]
        for (name in segments.drop(2)) {
            docId = childId(treeUri, docId, name) ?: return null
        }
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)
    }

    private fun childId(treeUri: Uri, parentId: String, name: String): String? {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentId)
        val columns = arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME)
        return try {
            context.contentResolver.query(children, columns, null, null, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    if (cursor.getString(1) == name) return@use cursor.getString(0)
                }
                null
            }
        } catch (_: SecurityException) {
            // The tree's grant is missing or was revoked: not found, as for an unknown name.
            null
        }
    }
}

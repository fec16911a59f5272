package com.calsavel.vaultexplorer.share

import android.content.ClipDescription
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.util.Log

import com.calsavel.vaultexplorer.VeLog
import com.calsavel.vaultexplorer.container.FolderZipWriter

import java.io.File


/**
 * Hands a **directory** to share targets as a single zip archive, built on the fly over a content-URI
 * pipe so nothing is ever spooled to a temporary file.
 *
 * Two target kinds, both archived by [FolderZipWriter] through [FolderZipPipe], differing only in the
 * folder source:
 *  - `local`: a plaintext directory, read straight off the filesystem.
 *  - `saf`: an SAF directory, read through the folder's tree URI.
 *
 * URI shape. The trailing `displayName` is the folder's leaf name plus ".zip":
 * ```
 * content://<authority>/local/<encoded path>/<name>.zip
 * content://<authority>/saf/<encoded tree uri>/<rootDocId>/<encoded relative path>/<name>.zip
 * ```
 * The tree URI, the root document ID and the relative path are each carried as their own encoded
 * segment and come back decoded through [Uri.getPathSegments].
 *
 * Read-only: inserts, updates and deletes do nothing.
 */
class StorageFolderShareProvider : ContentProvider() {

    override fun onCreate(): Boolean

    {

        return true
    }

    /** Each open builds a fresh archive stream of the folder. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor?

    {

        val accessMode = try { ParcelFileDescriptor.parseMode(mode) } catch (_: IllegalArgumentException) {

            return error("Invalid mode: $mode")
        }

        // Read-only: the pipe is one-directional, and nothing the OS sends can touch the folder.
        if (accessMode != ParcelFileDescriptor.MODE_READ_ONLY) throw SecurityException("StorageFolderShareProvider is read-only")

        val app = context ?: return error("No context")

        val target = parse(uri)

        val writer: FolderZipWriter

        val entryName: String

        when (target) {

            is Target.Local -> {

                if (!File(target.path).isDirectory) return error("Folder no longer exists")

                writer = FolderZipWriter(RawFolderSource())

                entryName = target.path
            }

            is Target.Saf -> {

                // Normalised once, here, and given to both the folder source and the archive.
                val folderRelative = target.relativePath.trimStart('/')

                if (folderRelative.isEmpty()) return error("Cannot archive a storage root")

                writer = FolderZipWriter(
                    SafFolderSource(
                        context = app,
                        treeUri = target.treeUri,
                        folderRelative = folderRelative,
                        rootDocId = target.rootDocId,
                    )
                )

                entryName = folderRelative
            }
        }

        if (VeLog.enabled) Log.d(TAG, "Opening folder zip for $uri")

        return FolderZipPipe.open(writer, entryName, "ve_share_zip_${System.nanoTime()}")
    }

    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor?

    {

        return AssetFileDescriptor(openFile(uri, mode), 0L, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    /** Reports the archive's display name and type; the size is left unknown. */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor

    {

        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)

        val cursor = MatrixCursor(columns)

        val target = try { parse(uri) } catch (e: Exception) { return cursor }

        val row = cursor.newRow()

        columns.forEach { column ->

            when (column) {

                OpenableColumns.DISPLAY_NAME -> row.add(target.displayName)

                // The size is unknown until the archive has been written.
                OpenableColumns.SIZE -> row.add(null)

                "mime_type" -> row.add("application/zip")

                else -> row.add(null)
            }
        }

        return cursor
    }

    override fun getType(uri: Uri): String

    {

        return "application/zip"
    }

    /** Only a zip stream is offered, and only when the filter matches it. */
    override fun getStreamTypes(uri: Uri, mimeTypeFilter: String): Array<String>?

    {

        return if (ClipDescription.compareMimeTypes("application/zip", mimeTypeFilter)) arrayOf("application/zip") else null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri?

    {

        return null
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int

    {

        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int

    {

        return 0
    }

    private fun parse(uri: Uri): Target

    {

        val segments = uri.pathSegments

        return when {

            segments.size == 3 && segments[0] == KIND_LOCAL -> Target.Local(segments[1], segments[2])

            segments.size == 5 && segments[0] == KIND_SAF ->

                Target.Saf(Uri.parse(segments[1]), segments[2], segments[3], segments[4])

            else -> error("Malformed folder share URI")
        }
    }

    /** The folder a share URI names, with the display name it carries. */
    sealed class Target {

        abstract val displayName: String

        data class Local(val path: String, override val displayName: String) : Target()

        data class Saf(
            val treeUri: Uri,
            val rootDocId: String,
            val relativePath: String,
            override val displayName: String,
        ) : Target()
    }

    companion object {

        private const val TAG = "StorageFolderShare"

        private const val KIND_LOCAL = "local"

        private const val KIND_SAF = "saf"

        fun authority(context: Context): String = "${context.packageName}.foldershare"

        /** The last segment of [path], or null when nothing is left once the slashes are trimmed. */
        private fun leafName(path: String): String?

        {

            val trimmed = path.trim('/')

            val lastSlash = trimmed.lastIndexOf('/')

            val leaf = trimmed.substring(lastSlash + 1)

            return if (leaf.isEmpty()) null else leaf
        }

        /**
         * URI for a plaintext directory at [absolutePath] ("/storage/emulated/0/Photos"). The whole path
         * travels as one encoded segment, which [Uri.getPathSegments] hands back decoded.
         */
        fun buildLocalUri(context: Context, absolutePath: String): Uri?

        {

            val name = leafName(absolutePath) ?: return null

            return Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority(context))
                .appendPath(KIND_LOCAL)
                .appendPath(absolutePath)
                .appendPath("$name.zip")
                .build()
        }

        /**
         * URI for the folder at [relativePath] inside the SAF tree [treeUri] whose root document is
         * [rootDocId]: the tree URI's string, the root document ID, the path inside the tree and the
         * display name, each kept as one encoded segment.
         */
        fun buildSafUri(
            context: Context,
            treeUri: Uri,
            rootDocId: String,
            relativePath: String,
        ): Uri? {

            val name = leafName(relativePath) ?: return null

            val folderRelative = relativePath.trimStart('/')

            return Uri.Builder()

                .scheme(ContentResolver.SCHEME_CONTENT)

                .authority(authority(context))

                .appendPath(KIND_SAF)

                .appendPath(treeUri.toString())

                .appendPath(rootDocId)

                .appendPath(folderRelative)

                .appendPath("$name.zip")

                .build()

        }

    }
}

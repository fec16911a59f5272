package com.calsavel.vaultexplorer.share

import android.os.ParcelFileDescriptor
import android.util.Log

import com.calsavel.vaultexplorer.VeLog
import com.calsavel.vaultexplorer.container.FolderZipWriter

import java.io.IOException


/**
 * Zips a folder without spooling it through a temporary file: the archive is written on a background
 * thread into a pipe whose reading end is handed back as a [ParcelFileDescriptor].
 */
object FolderZipPipe {

    private const val TAG = "FolderZipPipe"

    /**
     * Opens a pipe, runs [writer] on a background thread to zip [entryName] into it, and returns the
     * reading end. Fails with an exception when the pipe or the thread cannot be set up. [done] runs once
     * the archive has finished or failed, and also when setup fails.
     */
    fun open(
        writer: FolderZipWriter,
        entryName: String,
        threadName: String,
        done: () -> Unit = {},
    ): ParcelFileDescriptor {

        val pipe = try {

            ParcelFileDescriptor.createReliablePipe()

        } catch (e: IOException) {

            done()
            return error("Could not create a pipe for the folder archive")
        }

        val reader = pipe[0]
        val writerFd = pipe[1]

        val writerThread = Thread({

            try {

                // Closed explicitly only on success; on failure the write end is closed with an error below.
                val out = ParcelFileDescriptor.AutoCloseOutputStream(writerFd)

                writer.write(entryName, out)

                out.close()

            } catch (e: FolderZipWriter.AbortedException) {

                if (VeLog.enabled) Log.d(TAG, "Folder share aborted")

                try {

                    writerFd.closeWithError("Folder share aborted")

                } catch (ignored: Exception) { }

            } catch (t: Exception) {

                if (VeLog.enabled) Log.e(TAG, "Folder archive failed: ${t.message}", t)

                try {

                    writerFd.closeWithError(t.message ?: "Folder archive failed")

                } catch (ignored: Exception) { }

            } finally {

                done()

            }
        }, threadName)

        writerThread.isDaemon = true  // never block process death on an archive in flight

        try {

            writerThread.start()

        } catch (t: Throwable) {

            // The thread never ran; close both ends so nothing leaks.
            try {

                writerFd.close()

            } catch (ignored: Exception) { }

            try {

                reader.close()

            } catch (ignored: Exception) { }

            done()

            return error("Could not start the folder archive")
        }

        return reader
    }

}

/*
 * Holds a capture's output file together with its length in milliseconds.
 */
package com.calsavel.vaultexplorer.audiocapture

import java.io.File

data class AudioRecordingResult(
    val file: File,
    val durationMs: Long,
)

package com.calsavel.vaultexplorer.camera

/**
 * A single recorded video segment: its file path and duration in milliseconds.
 */
data class VideoSegment(
    val path: String,
    val durationMs: Long
)

package com.calsavel.vaultexplorer.camera

import java.io.IOException

/** Receives the parts [SegmentPartRouter] cuts; sample timestamps are relative to the part's first PTS. */
interface PartSink<T> {
    @Throws(IOException::class)
    fun openPart(partIndex: Int, startUs: Long)

    fun write(sample: RoutedSample<T>, relativePtsUs: Long)

    fun closePart(durationUs: Long, isLast: Boolean)
}

package com.calsavel.vaultexplorer.camera

/** An abstract sample for [SegmentPartRouter]: its track, PTS, key-frame flag and opaque payload. */
class RoutedSample<T>(val track: SampleTrack, val ptsUs: Long, val isKeyFrame: Boolean, val payload: T)

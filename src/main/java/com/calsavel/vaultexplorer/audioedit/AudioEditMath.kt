package com.calsavel.vaultexplorer.audioedit

object AudioEditMath {
    val AIFF_EXTENSIONS: Set<String> = setOf("aif", "aiff", "aifc")
    fun overviewWindowCount(durationUs: Long): Int = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
    fun overviewSpacingUs(durationUs: Long, windows: Int): Long = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
    fun overviewWindowStartUs(window: Int, spacingUs: Long): Long = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
    fun strideFor(sampleRate: Int, bucketsPerSecond: Double): Int = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
    fun chunkBuckets(bucketsPerSecond: Double): Int = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
    fun bucketStartUs(bucket: Int, bucketsPerSecond: Double): Long = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
    fun frameAtUs(timeUs: Long, sampleRate: Int): Long = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
    fun bytesPerSample(encoding: Int?): Int? = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
    fun isBigEndian(encoding: Int?): Boolean = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
    fun littleEndianOf(encoding: Int): Int = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
    fun isFloat(encoding: Int?): Boolean = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
    fun reencodeIssue(sampleRate: Int?, channels: Int?): String? = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
    fun planOutput(mime: String?, fileName: String, sdkInt: Int, requestsPcm: Boolean): AudioCutPlan = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
    fun usToFrame(us: Long, sampleRate: Int): Long = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
    fun pcmSlice(firstFrame: Long, size: Int, blockAlign: Int, startFrame: Long, endFrame: Long): Pair<Int, Int>? = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
    fun swapSampleBytes(buf: ByteArray, size: Int, bytesPerSample: Int): Unit = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
    fun wavHeader(sampleRate: Int, channels: Int, bytesPerSample: Int, isFloat: Boolean, dataLength: Long): ByteArray = TODO("Audio editor: probe, waveform, export and cancel work through the audio edit channel, with progress events")
}

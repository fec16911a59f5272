package com.calsavel.vaultexplorer

import android.hardware.camera2.CameraCharacteristics
import com.calsavel.vaultexplorer.camera.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class CameraUnitsTest {
    private fun lens(facing: Int?): CameraCharacteristics = ShadowCameraCharacteristics.newCameraCharacteristics().also {
        if (facing != null) Shadow.extract<ShadowCameraCharacteristics>(it).set(CameraCharacteristics.LENS_FACING, facing)
    }

    @Test
    fun flashQuirksFollowModelAndLensFacing() {
        val q = CameraFlashQuirks.INSTANCE
        val back = lens(CameraCharacteristics.LENS_FACING_BACK)
        val front = lens(CameraCharacteristics.LENS_FACING_FRONT)
        val none = lens(null)
        // Each row: model, torch-as-flash for back, front, unknown facing, back ultra-wide; AE precapture;
        // avoid auto-flash for back, front.
        for ((model, want) in listOf(
            "Pixel 4a" to "TFFT F FF", // slow-flash prefix, back only (upper-cased model)
            "itel W6004" to "TTTT F FF", // flash never fires, any facing
            "SM-J700F" to "FTFF F FT", // front-only lists
            "SM-G930V" to "TFFT F FF", // washed out, back only
            "SM-S921B" to "FFFT T FF", // ultra-wide prefix, back ultra-wide only
            "SM-A300F" to "FFFF F TT", // auto-flash crash list, every lens
            "SM-G991B" to "FFFF F FF",
        )) {
            ShadowBuild.setModel(model)
            fun t(vararg b: Boolean) = b.joinToString("") { if (it) "T" else "F" }
            val got = t(q.shouldUseTorchAsFlash(back, false), q.shouldUseTorchAsFlash(front, false), q.shouldUseTorchAsFlash(none, false),
                q.shouldUseTorchAsFlash(back, true)) + " " + t(q.torchAsFlashAllowsAePrecapture()) + " " +
                t(q.shouldAvoidAutoFlashAeMode(back), q.shouldAvoidAutoFlashAeMode(front))
            assertEquals(model, want, got)
        }
    }

    @Test
    fun photoResolutionTiersRiseInDeclarationOrder() {
        assertEquals(listOf(1280, 1920, 2560, 4500), VaultPhotoResolution.getEntries().map { it.targetLongEdge })
        assertEquals("Full (Max)", VaultPhotoResolution.MAX.label)
    }

    @Test
    fun clockMathDetectsTheFrameClock() {
        val m = CameraClockMath.INSTANCE
        // Booted 9 s ago, asleep 5 s of it: elapsedRealtime 9 s, uptime 4 s.
        fun frame(ts: Long) = m.detect(ts, 9_000_000, 4_000_000).let {
            Triple(it, m.bootToCameraOffsetUs(it, ts, 9_000_000, 4_000_000), m.lagUs(it, ts, 9_000_000, 4_000_000))
        }
        assertEquals(Triple(CameraClock.MONOTONIC, 5_000_000L, 10_000L), frame(3_990_000))
        assertEquals(Triple(CameraClock.BOOTTIME, 0L, 50_000L), frame(8_950_000))
        assertEquals(Triple(CameraClock.BOOTTIME, 0L, 0L), frame(9_100_000)) // ahead of the clock: no lag
        // A tie goes to BOOTTIME; 5 s away still matches, beyond that neither clock does.
        assertEquals(CameraClock.BOOTTIME, frame(6_500_000).first)
        assertEquals(CameraClock.BOOTTIME, frame(14_000_000).first)
        assertEquals(Triple(CameraClock.UNKNOWN, 8_900_000L + 1_000_001, 0L), frame(-1_000_001))
    }

    private class Parts : PartSink<Int> {
        val opens = mutableListOf<Pair<Int, Long>>()
        val closes = mutableListOf<Pair<Long, Boolean>>()
        val writes = mutableListOf<Triple<Int, RoutedSample<Int>, Long>>()
        override fun openPart(partIndex: Int, startUs: Long) { opens += partIndex to startUs }
        override fun write(sample: RoutedSample<Int>, relativePtsUs: Long) { writes += Triple(opens.size, sample, relativePtsUs) }
        override fun closePart(durationUs: Long, isLast: Boolean) { closes += durationUs to isLast }
    }

    private fun video(pts: Long, key: Boolean) = RoutedSample(SampleTrack.VIDEO, pts, key, 0)
    private fun audio(pts: Long) = RoutedSample(SampleTrack.AUDIO, pts, false, 0)

    @Test
    fun routerCutsPartsOnRequestedKeyFramesWithAudioAlongside() {
        val f = 33_333L
        val sink = Parts()
        var requested = 0
        var keyPending = false
        val router = SegmentPartRouter(1_000_000L, f, sink, { requested++; keyPending = true })
        // 30 fps video whose encoder starts two frames before its first key frame and then gives key
        // frames on request; 1024-sample AAC frames at 48 kHz running up to 40 ms ahead of the video.
        val audioPts = (0 until 120).map { it * 21_333L }
        var a = 0
        for (i in 0..75) {
            while (a < audioPts.size && audioPts[a] <= i * f + 40_000) router.onAudio(audio(audioPts[a++]))
            val key = i == 2 || keyPending
            keyPending = false
            router.onVideo(video(i * f, key))
        }
        router.finish()
        assertEquals(listOf(1 to 2 * f, 2 to 32 * f, 3 to 62 * f), sink.opens)
        assertEquals(listOf(30 * f to false, 30 * f to false, 14 * f to true), sink.closes)
        assertEquals(listOf(2, 2, 4), listOf(requested, router.skippedVideo, router.droppedAudio)) // 4 audio before the first key
        val starts = sink.opens.map { it.second } + Long.MAX_VALUE
        for ((part, s, rel) in sink.writes) {
            assertEquals(s.ptsUs - starts[part - 1], rel)
            assertTrue("${s.ptsUs} in part $part", s.ptsUs >= starts[part - 1] && s.ptsUs < starts[part])
        }
        val (audioOut, videoOut) = sink.writes.map { it.second }.partition { it.track == SampleTrack.AUDIO }
        assertEquals(audioPts.filter { it >= 2 * f }, audioOut.map { it.ptsUs })
        assertEquals((2..75).map { it * f }, videoOut.map { it.ptsUs })
    }

    @Test
    fun routerPauseResumeAndBounds() {
        val sink = Parts()
        var requested = 0
        val router = SegmentPartRouter(2_000_000L, 33_333L, sink, { requested++ }, maxPendingAudio = 2)
        router.onAudio(audio(0)); router.onAudio(audio(1_000)); router.onAudio(audio(10_000)) // the oldest drops
        router.onVideo(video(5_000, true)) // opens; audio before it drops, audio after it waits for video
        router.onVideo(video(38_333, false))
        router.onAudio(audio(60_000))
        router.pause() // flushes all pending audio, closes at the end of the last frame
        router.onVideo(video(71_666, true)); router.onAudio(audio(80_000))
        assertEquals(listOf(1 to 5_000L), sink.opens)
        assertEquals(listOf(66_666L to false), sink.closes)
        assertEquals(listOf(0L, 5_000L, 33_333L, 55_000L), sink.writes.map { it.third }.sorted())
        assertEquals(3, router.droppedAudio); assertEquals(1, router.skippedVideo)
        router.resume()
        assertEquals(1, requested) // resume asks for a key frame at once
        router.onVideo(video(1_005_000, false)) // not a key frame: nothing opens
        router.onVideo(video(1_038_333, true))
        router.onAudio(audio(1_100_000))
        router.finish() // pending audio beyond the last frame still goes into the last part
        assertEquals(listOf(1 to 5_000L, 2 to 1_038_333L), sink.opens)
        assertEquals(66_666L to false, sink.closes[0]); assertEquals(33_333L to true, sink.closes[1])
        assertEquals(61_667L, sink.writes.last().third)
        assertEquals(2, router.skippedVideo); assertEquals(2, router.partsClosed)
        // The encode lag (clamped to 0.5 s) brings the key-frame request forward, and only one is made.
        val lagged = SegmentPartRouter(2_000_000L, 33_333L, Parts(), { requested++ })
        lagged.onVideo(video(0, true))
        lagged.onVideo(video(1_433_333, false), 10_000_000)
        assertEquals(1, requested)
        lagged.onVideo(video(1_433_334, false), 10_000_000); lagged.onVideo(video(1_466_667, false), 10_000_000)
        assertEquals(2, requested)
    }
}

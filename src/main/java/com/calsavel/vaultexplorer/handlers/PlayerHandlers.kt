package com.calsavel.vaultexplorer.handlers

import android.content.Context
import android.net.Uri
import android.view.SurfaceView

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory

import com.calsavel.vaultexplorer.MainActivity
import com.calsavel.vaultexplorer.engine.AiffAwareExtractorsFactory
import com.calsavel.vaultexplorer.engine.AudioEqualizerProcessor
import com.calsavel.vaultexplorer.engine.EqualizerSettings
import com.calsavel.vaultexplorer.engine.VaultMedia3DataSourceFactory
import com.calsavel.vaultexplorer.engine.VaultPlaybackSession
import com.calsavel.vaultexplorer.util.NotificationLocale

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File

/**
 * The viewer's player, on channel com.calsavel.vaultexplorer/player: a vault or local file played
 * by one Media3 player with the app's extractors and the equalizer in its audio sink. Playback
 * feeds [VaultPlaybackSession], which calls back here; what only the viewer can do (close, skip,
 * stop for a locked vault) goes on to Dart.
 */
class PlayerHandlers(
    private val activity: MainActivity,
    messenger: BinaryMessenger,
) : VaultPlaybackSession.Host, MethodChannel.MethodCallHandler {
    companion object {
        const val CHANNEL = "com.calsavel.vaultexplorer/player"
    }

    private val channel = MethodChannel(messenger, CHANNEL).also { it.setMethodCallHandler(this) }
    private val session = VaultPlaybackSession.INSTANCE
    private var player: ExoPlayer? = null
    // Typed, so that Kotlin reads the Java field Companion rather than the nested class of that name.
    private val equalizerSettings: EqualizerSettings.Companion = EqualizerSettings.Companion
    private var equalizer: EqualizerSettings = equalizerSettings.getDISABLED()
    private var processor: AudioEqualizerProcessor? = null

    /** The item being played, as given to open. */
    private var volId = -1
    private var filePath = ""
    private var isLocalStorage = false

    /** The reply to the last open, answered once the item is ready or has failed. */
    private var pendingOpen: MethodChannel.Result? = null

    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Every start hands the live player to the session: the first creates the session, a
            // later one (after a pause, or once the session ended) refreshes or recreates it.
            val current = player ?: return
            if (isPlaying) session.onPlaying(activity, current, this@PlayerHandlers, volId, filePath, isLocalStorage)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            val current = player ?: return
            if (playbackState == Player.STATE_READY) {
                pendingOpen?.success(mapOf("durationMs" to current.duration))
                pendingOpen = null
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            pendingOpen?.error("OPEN_FAILED", error.cause?.message ?: error.message, null)
            pendingOpen = null
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "open" -> open(call, result)
            "release" -> {
                release()
                result.success(null)
            }
            "setNavigation" -> {
                session.setNavigation(
                    call.argument<Boolean>("hasPrevious") == true,
                    call.argument<Boolean>("hasNext") == true,
                    call.argument<Number>("position")?.toInt() ?: 0,
                    call.argument<Number>("count")?.toInt() ?: 0,
                )
                result.success(null)
            }
            "setShowFileNames" -> {
                session.setShowFileNames(call.argument<Boolean>("show") == true)
                result.success(null)
            }
            "setEqualizer" -> {
                equalizer = equalizerSettings.fromMap(call.arguments as? Map<*, *>)
                processor?.update(equalizer)
                result.success(null)
            }
            "setDecoyMode" -> {
                DisguiseModeHandlers.setDecoyActive(activity, call.argument<Boolean>("active") == true)
                result.success(null)
            }
            "setLanguage" -> {
                NotificationLocale.setLanguage(activity, call.argument<String>("languageTag"))
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /** Plays `{volId, filePath, isLocalStorage?}`; replies `{durationMs}` once it is ready. */
    private fun open(call: MethodCall, result: MethodChannel.Result) {
        val filePath = call.argument<String>("filePath")
        if (filePath.isNullOrEmpty()) {
            result.error("INVALID_ARGS", "filePath is required", null)
            return
        }
        volId = call.argument<Number>("volId")?.toInt() ?: -1
        this.filePath = filePath
        isLocalStorage = call.argument<Boolean>("isLocalStorage") ?: false
        val existing = player
        val player = existing ?: buildPlayer()
        pendingOpen?.error("CANCELLED", "Another file was opened", null)
        pendingOpen = result
        player.setMediaSource(mediaSource())
        player.prepare()
        player.play()
        // A new item on the same player: the session keeps it and only updates the title.
        if (existing != null) session.onMediaChanged(volId, filePath, isLocalStorage)
    }

    private fun buildPlayer(): ExoPlayer {
        val processor = AudioEqualizerProcessor().also { it.update(equalizer) }
        val renderers = object : DefaultRenderersFactory(activity) {
            override fun buildAudioSink(
                context: Context,
                enableFloatOutput: Boolean,
                enableAudioTrackPlaybackParams: Boolean,
            ): AudioSink = DefaultAudioSink.Builder(context).setAudioProcessors(arrayOf(processor)).build()
        }
        this.processor = processor
        return ExoPlayer.Builder(activity, renderers).build().also {
            it.addListener(listener)
            player = it
        }
    }

    private fun mediaSource(): ProgressiveMediaSource {
        val dataSourceFactory: DataSource.Factory = if (isLocalStorage) {
            DefaultDataSource.Factory(activity)
        } else {
            VaultMedia3DataSourceFactory(volId, filePath)
        }
        val uri = if (!isLocalStorage) {
            Uri.parse("vault://$volId/$filePath")
        } else if (filePath.startsWith("content://")) {
            activity.safStorageManager.resolveDocumentUriFromTreePath(filePath) ?: Uri.parse(filePath)
        } else {
            Uri.fromFile(File(filePath))
        }
        return ProgressiveMediaSource.Factory(dataSourceFactory, AiffAwareExtractorsFactory(DefaultExtractorsFactory()))
            .createMediaSource(MediaItem.fromUri(uri))
    }

    /** Tells the session first, so it keeps its notification for the grace period, then releases. */
    private fun release() {
        val current = player ?: return
        session.onPlayerReleasing(current)
        player = null
        processor = null
        pendingOpen?.error("CANCELLED", "The player was released", null)
        pendingOpen = null
        current.release()
    }

    /** Shows the video in [view] (the picture-in-picture window); false when nothing is playing. */
    fun attachSurface(view: SurfaceView): Boolean {
        val current = player ?: return false
        current.setVideoSurfaceView(view)
        return true
    }

    fun detachSurface(view: SurfaceView) {
        player?.clearVideoSurfaceView(view)
    }

    fun dispose() {
        release()
        channel.setMethodCallHandler(null)
    }

    override fun pause() {
        player?.pause()
    }

    override fun play() {
        val current = player ?: return
        // An ended item starts over and a stopped one is prepared again, so play always plays.
        if (current.playbackState == Player.STATE_IDLE) current.prepare()
        if (current.playbackState == Player.STATE_ENDED) current.seekToDefaultPosition()
        current.play()
    }

    override fun closeViewer() = channel.invokeMethod("closeViewer", null)

    override fun skipToNext() = channel.invokeMethod("skipToNext", null)

    override fun skipToPrevious() = channel.invokeMethod("skipToPrevious", null)

    override fun stopForLock() {
        player?.stop()
        channel.invokeMethod("stopForLock", null)
    }
}

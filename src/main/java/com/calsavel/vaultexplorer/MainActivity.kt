package com.calsavel.vaultexplorer

import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.SurfaceView
import android.view.WindowManager

import com.calsavel.vaultexplorer.audiocapture.VaultAudioCapturePlugin
import com.calsavel.vaultexplorer.audiocapture.VaultAudioCapturePluginKt
import com.calsavel.vaultexplorer.bridge.AudioEditProgressBridge
import com.calsavel.vaultexplorer.camera.DocumentScanPlugin
import com.calsavel.vaultexplorer.handlers.AudioEditHandlers
import com.calsavel.vaultexplorer.handlers.PlayerHandlers
import com.calsavel.vaultexplorer.pip.PictureInPictureController
import com.calsavel.vaultexplorer.saf.SafStorageManager

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The Flutter host activity: registers the app's native channels on the engine's messenger and
 * forwards the activity callbacks they need (permission results, picture in picture, teardown).
 */
open class MainActivity : FlutterFragmentActivity() {
    private companion object {
        const val AUDIO_EDIT_CHANNEL = "com.calsavel.vaultexplorer/audio_edit"
    }

    private val pipController = PictureInPictureController(this)
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var audioCapturePlugin: VaultAudioCapturePlugin? = null
    private var documentScanPlugin: DocumentScanPlugin? = null
    private var audioEditChannel: MethodChannel? = null
    private var playerHandlers: PlayerHandlers? = null

    val safStorageManager: SafStorageManager by lazy { SafStorageManager(this) }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        audioCapturePlugin = VaultAudioCapturePlugin(this, messenger)
        documentScanPlugin = DocumentScanPlugin(messenger)
        pipController.attach(messenger)
        playerHandlers = PlayerHandlers(this, messenger)

        val audioEdit = AudioEditHandlers(this, ioExecutor)
        audioEditChannel = MethodChannel(messenger, AUDIO_EDIT_CHANNEL).also { channel ->
            channel.setMethodCallHandler { call, result ->
                when (call.method) {
                    "audioEditProbe" -> audioEdit.handleProbe(call, result)
                    "audioEditWaveform" -> audioEdit.handleWaveform(call, result)
                    "audioEditExport" -> audioEdit.handleExport(call, result)
                    "audioEditCancel" -> audioEdit.handleCancel(call, result)
                    else -> result.notImplemented()
                }
            }
            AudioEditProgressBridge.INSTANCE.channel = channel
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == VaultAudioCapturePluginKt.AUDIO_CAPTURE_PERMISSION_REQUEST_CODE) {
            audioCapturePlugin?.onPermissionResult(
                grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            )
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        pipController.onModeChanged(isInPictureInPictureMode)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        pipController.onUserLeaveHint()
    }

    override fun onResume() {
        super.onResume()
        pipController.onResume()
    }

    override fun onStop() {
        super.onStop()
        pipController.onStop()
    }

    override fun onDestroy() {
        pipController.onDestroy()
        audioCapturePlugin?.dispose()
        documentScanPlugin?.dispose()
        playerHandlers?.dispose()
        audioEditChannel?.setMethodCallHandler(null)
        if (AudioEditProgressBridge.INSTANCE.channel === audioEditChannel) AudioEditProgressBridge.INSTANCE.channel = null
        ioExecutor.shutdown()
        super.onDestroy()
    }

    /** The separate picture-in-picture window is secure when this activity's own window is. */
    fun pipWindowWantsSecureFlag(): Boolean =
        (window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0

    /** Hands the picture-in-picture window's surface to the playing player; false when nothing plays. */
    fun attachPipSurface(view: SurfaceView): Boolean = playerHandlers?.attachSurface(view) == true

    fun detachPipSurface(view: SurfaceView) {
        playerHandlers?.detachSurface(view)
    }
}

/*
 * Hosts the Flutter engine and wires the app's native side to it. configureFlutterEngine creates
 * the plugins and method channels once per engine, and the activity callbacks are then forwarded
 * to them. Share and quick-capture launches arrive through onCreate (first creation only) and
 * onNewIntent, which turn the intent into pending items on the share bridges. The bridge objects
 * are shared with any other MainActivity instance. So onResume points them back at this instance's
 * channels before asking them to deliver, and onDestroy clears only the ones still pointing here.
 */
package com.calsavel.vaultexplorer

import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.SurfaceView
import android.view.WindowManager

import com.calsavel.vaultexplorer.audiocapture.VaultAudioCapturePlugin
import com.calsavel.vaultexplorer.audiocapture.VaultAudioCapturePluginKt
import com.calsavel.vaultexplorer.audiocapture.VaultAudioRecorder
import com.calsavel.vaultexplorer.automation.AutomationSettings
import com.calsavel.vaultexplorer.bridge.AudioEditProgressBridge
import com.calsavel.vaultexplorer.bridge.ImportProgressBridge
import com.calsavel.vaultexplorer.bridge.IncomingShareBridge
import com.calsavel.vaultexplorer.bridge.LocalIncomingShareBridge
import com.calsavel.vaultexplorer.bridge.QuickCaptureBridge
import com.calsavel.vaultexplorer.camera.DocumentScanPlugin
import com.calsavel.vaultexplorer.cancellation.ImportCancellation
import com.calsavel.vaultexplorer.handlers.AudioEditHandlers
import com.calsavel.vaultexplorer.handlers.ScheduledSyncHandlers
import com.calsavel.vaultexplorer.handlers.PlayerHandlers
import com.calsavel.vaultexplorer.pip.PictureInPictureController
import com.calsavel.vaultexplorer.saf.SafStorageManager

import androidx.core.content.IntentCompat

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
    /**
     * Channel names the Dart side must match exactly. The automation and scheduled-sync channels
     * take their names inline and from ScheduledSyncHandlers.
     */
    private companion object {
        const val AUDIO_EDIT_CHANNEL = "com.calsavel.vaultexplorer/audio_edit"
        const val IMPORT_CHANNEL = "com.calsavel.vaultexplorer/import"
        const val INCOMING_SHARE_CHANNEL = "com.calsavel.vaultexplorer/incoming_share"
        const val LOCAL_INCOMING_SHARE_CHANNEL = "com.calsavel.vaultexplorer/local_incoming_share"
        const val QUICK_CAPTURE_CHANNEL = "com.calsavel.vaultexplorer/quick_capture"

        /** Recording temps a killed process left behind are wiped once per process, before any capture starts. */
        var orphanedTempsSwept = false
    }

    /**
     * Created together with the activity, before any engine exists; it receives the messenger
     * later, in configureFlutterEngine.
     */
    private val pipController = PictureInPictureController(this)
    /**
     * One background thread handed to the audio-edit handlers. shutdown in onDestroy lets queued
     * work finish but rejects new tasks.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var audioCapturePlugin: VaultAudioCapturePlugin? = null
    private var documentScanPlugin: DocumentScanPlugin? = null
    private var audioEditChannel: MethodChannel? = null
    private var importChannel: MethodChannel? = null
    private var playerHandlers: PlayerHandlers? = null
    /**
     * Starts as a no-op, so an onResume before configureFlutterEngine changes no bridge.
     * configureFlutterEngine replaces it with a closure over this instance's channels.
     */
    private var takeBridges: () -> Unit = {}

    /**
     * Created on first access and then reused for the rest of the activity's life.
     */
    val safStorageManager: SafStorageManager by lazy { SafStorageManager(this) }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // The flag lives in the companion object, so it outlives activity recreation and later
        // engines in the same process. The sweep runs before the capture plugin below is created,
        // so no capture of this process has started yet.
        if (!orphanedTempsSwept) {
            orphanedTempsSwept = true
            VaultAudioRecorder.sweepOrphanedTempFiles(cacheDir)
        }
        audioCapturePlugin = VaultAudioCapturePlugin(this, messenger)
        documentScanPlugin = DocumentScanPlugin(messenger)
        pipController.attach(messenger)
        playerHandlers = PlayerHandlers(this, messenger)

        // Every audio-edit call is handed to one AudioEditHandlers that shares ioExecutor. Unknown
        // method names get notImplemented, which Dart sees as a MissingPluginException.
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
        }

        // Import progress goes to Dart on this channel; Dart cancels an import on it.
        importChannel = MethodChannel(messenger, IMPORT_CHANNEL).also { channel ->
            channel.setMethodCallHandler { call, result ->
                if (call.method == "cancelImport") {
                    // Dart may send the id as any Number, so it is narrowed to Int. A missing opId
                    // is ignored, and the call still succeeds.
                    call.argument<Number>("opId")?.let { ImportCancellation.cancel(it.toInt()) }
                    result.success(null)
                } else {
                    result.notImplemented()
                }
            }
        }

        // The API token automation intents must carry (null or empty turns automation off).
        MethodChannel(messenger, "com.calsavel.vaultexplorer/automation").setMethodCallHandler { call, result ->
            if (call.method != "setApiToken") return@setMethodCallHandler result.notImplemented()
            AutomationSettings.setApiToken(this, call.argument<String>("token"))
            result.success(null)
        }
        // Given the application context, not the activity, so these handlers hold no reference to
        // this screen.
        MethodChannel(messenger, ScheduledSyncHandlers.CHANNEL).setMethodCallHandler(ScheduledSyncHandlers(applicationContext))
        // These three channels are kept only in locals captured by takeBridges. Unlike the
        // audio-edit and import channels, onDestroy does not clear them from their bridges.
        val share = MethodChannel(messenger, INCOMING_SHARE_CHANNEL)
        val localShare = MethodChannel(messenger, LOCAL_INCOMING_SHARE_CHANNEL)
        val quickCapture = MethodChannel(messenger, QUICK_CAPTURE_CHANNEL)
        // The bridges are app-wide: a share or quick-capture screen (a MainActivity too) points them at its
        // own channels, so this screen takes them back whenever it comes to the front.
        takeBridges = {
            AudioEditProgressBridge.INSTANCE.channel = audioEditChannel
            ImportProgressBridge.channel = importChannel
            IncomingShareBridge.channel = share
            LocalIncomingShareBridge.channel = localShare
            QuickCaptureBridge.channel = quickCapture
        }
        // Claims the bridges as soon as the channels exist, without waiting for the next onResume.
        takeBridges()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity (rotation, restore) handed its launch intent over the first time.
        if (savedInstanceState == null) handleLaunchIntent(intent)
    }

    /**
     * setIntent makes getIntent() return the new launch. Unlike onCreate there is no saved-state
     * check, so every new intent is handled.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleLaunchIntent(intent)
    }

    /**
     * A share (SEND/SEND_MULTIPLE) becomes pending items, handed to Dart at once: content URIs and text
     * on IncomingShareBridge, file: URIs on LocalIncomingShareBridge. A URI given both as an extra and
     * in the clip data counts once. A quick-capture launch becomes the pending capture request, which
     * VaultQuickCaptureActivity hands over itself.
     */
    @Suppress("DEPRECATION")
    private fun handleLaunchIntent(intent: Intent?) {
        if (intent == null) return
        // A quick-capture screen records the raw action and extras instead of shares. Only String,
        // Boolean and Number extras are kept, so parcelables and arrays are dropped. Delivery is
        // not asked for here; onResume asks QuickCaptureBridge to deliver.
        if (this is VaultQuickCaptureActivity) {
            val values = intent.extras?.let { extras -> extras.keySet().associateWith { extras.get(it) } }.orEmpty()
            QuickCaptureBridge.setPending(
                mapOf("action" to intent.action, "extras" to values.filterValues { it is String || it is Boolean || it is Number })
            )
            return
        }
        // Insertion-ordered set: a URI present both in EXTRA_STREAM and in the clip data is kept
        // once, at its first position.
        val uris = LinkedHashSet<Uri>()
        // Any action other than the two sends returns here, before clip data or text is read.
        when (intent.action) {
            Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)?.let { uris.add(it) }
            Intent.ACTION_SEND_MULTIPLE ->
                IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)?.let { uris.addAll(it) }
            else -> return
        }
        // Clip data is read for both send actions, and only items carrying a URI are added;
        // text-only clip items add nothing.
        intent.clipData?.let { clip -> for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let { uris.add(it) } }
        // One MIME type covers the whole share: every item, the text included, gets the intent's
        // type, which may be null.
        val type = intent.type
        // file: URIs go to the local bridge as paths. Every other scheme, content: included, stays
        // a URI string.
        val (files, others) = uris.partition { it.scheme == ContentResolver.SCHEME_FILE }
        val items = others.map { mapOf("uri" to it.toString(), "type" to type) }.toMutableList()
        // EXTRA_TEXT becomes one more item after the URIs, so a share of two images plus text
        // yields three items.
        intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.let { items.add(mapOf("text" to it.toString(), "type" to type)) }
        IncomingShareBridge.add(items)
        LocalIncomingShareBridge.add(files.map { mapOf("path" to it.path, "type" to type) })
        // Both bridges are asked to deliver right away, whatever they just received; onResume asks
        // again.
        IncomingShareBridge.deliver()
        LocalIncomingShareBridge.deliver()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result decides: a request counts as granted when its first permission was
        // granted. An empty result, as for a cancelled request, counts as denied.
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

    /**
     * onUserLeaveHint fires when the user leaves on their own, for example with Home, and not for
     * an incoming call; the controller gets that signal.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        pipController.onUserLeaveHint()
    }

    override fun onResume() {
        super.onResume()
        // The bridges are taken back before delivering, so items queued while another MainActivity
        // held them reach this screen's Dart side.
        takeBridges()
        IncomingShareBridge.deliver()
        LocalIncomingShareBridge.deliver()
        QuickCaptureBridge.deliver()
        pipController.onResume()
    }

    override fun onStop() {
        super.onStop()
        pipController.onStop()
    }

    override fun onDestroy() {
        // Plugins and channel handlers are let go before super.onDestroy runs.
        pipController.onDestroy()
        audioCapturePlugin?.dispose()
        documentScanPlugin?.dispose()
        playerHandlers?.dispose()
        audioEditChannel?.setMethodCallHandler(null)
        // Cleared only if the bridge still holds this instance's channel. A newer MainActivity may
        // have taken it, and clearing it would cut that one off.
        if (AudioEditProgressBridge.INSTANCE.channel === audioEditChannel) AudioEditProgressBridge.INSTANCE.channel = null
        importChannel?.setMethodCallHandler(null)
        if (ImportProgressBridge.channel === importChannel) ImportProgressBridge.channel = null
        ioExecutor.shutdown()
        super.onDestroy()
    }

    /** The separate picture-in-picture window is secure when this activity's own window is. */
    fun pipWindowWantsSecureFlag(): Boolean =
        (window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0

    /** Hands the picture-in-picture window's surface to the playing player; false when nothing plays. */
    fun attachPipSurface(view: SurfaceView): Boolean = playerHandlers?.attachSurface(view) == true

    /**
     * Does nothing before configureFlutterEngine has created the player handlers.
     */
    fun detachPipSurface(view: SurfaceView) {
        playerHandlers?.detachSurface(view)
    }
}

/*
 * Robolectric tests that launch share and quick-capture intents the way the system would and check
 * what reaches Dart over method channels, which URI grants are persisted, and that leaving the
 * screen removes its task. Calls to Dart are recorded in Launcher's static lists toDart and
 * toDartChannels by the listener that channel() installs. reset() empties those lists before each
 * test, and received() runs the main looper, then drains them. That is why each assertion on
 * received() sees only the calls made since the previous one. The two shadows let the host refuse
 * a grant and count task removals.
 */
package com.calsavel.vaultexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Looper;

import androidx.activity.ComponentActivity;

import com.calsavel.vaultexplorer.bridge.IncomingShareBridge;
import com.calsavel.vaultexplorer.bridge.LocalIncomingShareBridge;
import com.calsavel.vaultexplorer.bridge.QuickCaptureBridge;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Shares and quick-capture launches, started as another app or a shortcut would, reach Dart once. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {IncomingShareTest.DenyingResolver.class, IncomingShareTest.TaskShadow.class})
public class IncomingShareTest {
    // route() resolves intents through the manifest, so this has to match an action a manifest
    // filter declares, or resolveActivity finds nothing.
    static final String QUICK_CAPTURE = "com.calsavel.vaultexplorer.action.QUICK_CAPTURE";
    // Used both in the expected strings and by channel(), so the recorded calls carry this name.
    static final String SHARE_CHANNEL = "com.calsavel.vaultexplorer/incoming_share";

    private final Context app = RuntimeEnvironment.getApplication();

    /** The host refuses to persist a grant for URIs of the "denied" authority. */
    @Implements(ContentResolver.class)
    public static class DenyingResolver extends ShadowContentResolver {
        /**
         * Throwing before super means no grant is stored for a denied URI. Other URIs reach the
         * shadow's store, which persisted() reads.
         */
        @Implementation
        @Override
        protected void takePersistableUriPermission(Uri uri, int modeFlags) {
            if ("denied".equals(uri.getAuthority())) throw new SecurityException("No grant for " + uri);
            super.takePersistableUriPermission(uri, modeFlags);
        }
    }

    /** Counts finishAndRemoveTask calls. */
    @Implements(Activity.class)
    public static class TaskShadow extends ShadowActivity {
        /**
         * Held per shadowed activity, so each activity starts counting at zero.
         */
        int removedTasks;

        @Implementation
        @Override
        protected void finishAndRemoveTask() {
            removedTasks++;
            super.finishAndRemoveTask();
        }
    }

    // The lists are static, so without this, calls left over from one test would show up in the
    // next.
    @Before
    public void reset() {
        Launcher.toDart.clear();
        Launcher.toDartChannels.clear();
    }

    /** [intent] routed by the manifest's filters, as the system would. */
    private Intent route(Intent intent) {
        // If no filter matches, info is null and the next line throws.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // singleTask means a second launch reaches the running instance as a new intent, which the
        // tests reproduce with newIntent.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.activityInfo.launchMode);
        // Making the intent explicit lets Launcher start exactly the activity that resolution
        // picked.
        return intent.setClassName(app, info.activityInfo.name);
    }

    // Every share carries a read grant; grantsArePersistedOnlyWithAReadGrant clears it with
    // setFlags(0). ACTION_SEND puts only the first URI in the extra, and with no URIs streams[0]
    // throws.
    private static Intent share(String action, String type, Uri... streams) {
        Intent intent = new Intent(action).setType(type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (action.equals(Intent.ACTION_SEND)) intent.putExtra(Intent.EXTRA_STREAM, streams[0]);
        else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(streams)));
        return intent;
    }

    /** What Dart received since the last call, as "channel method arguments". */
    private static List<String> received() {
        // Deliveries may be posted to the main looper, so they are run before the lists are read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = new ArrayList<>();
        // The two lists are filled in the same listener step, so index i pairs a call with its
        // channel name.
        for (int i = 0; i < Launcher.toDart.size(); i++) {
            calls.add(Launcher.toDartChannels.get(i) + " " + Launcher.toDart.get(i).method + " " + Launcher.toDart.get(i).arguments);
        }
        // Draining is what makes a later empty result mean nothing new was sent.
        Launcher.toDart.clear();
        Launcher.toDartChannels.clear();
        return calls;
    }

    private List<Uri> persisted() {
        List<Uri> uris = new ArrayList<>();
        for (UriPermission p : app.getContentResolver().getPersistedUriPermissions()) uris.add(p.getUri());
        return uris;
    }

    private static void assertLeavingRemovesTheTask(Activity activity) {
        TaskShadow shadow = Shadow.extract(activity);
        ((ComponentActivity) activity).getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadow.removedTasks);
        activity.finish();
        assertEquals(2, shadow.removedTasks);
    }

    @Test
    public void shareLaunchHandsItemsToDart() {
        Uri photo = Uri.parse("content://other.app/photo/1");
        Activity activity = Launcher.start(route(share(Intent.ACTION_SEND, "image/jpeg", photo)));
        assertTrue(activity instanceof VaultShareActivity);
        // The read-grant flag is set by share(), so the one URI is persisted.
        assertEquals(Collections.singletonList(photo), persisted());
        assertEquals(Collections.singletonList(SHARE_CHANNEL + " onSharedItems [{uri=" + photo + ", type=image/jpeg}]"),
                received());
        // Empty on the second read: the share was delivered once, not again.
        assertEquals(0, received().size());

        // A second share reaches the running activity: a URI also in the clip data counts once, a
        // file: URI goes to the local bridge, and text arrives as text.
        Uri a = Uri.parse("content://other.app/doc/a");
        Uri b = Uri.parse("content://other.app/doc/b");
        Intent multiple = share(Intent.ACTION_SEND_MULTIPLE, "*/*", a, b, Uri.parse("file:///sdcard/Download/x.pdf"));
        // b is both in EXTRA_STREAM and in the clip data, and the expected list has it once.
        multiple.setClipData(ClipData.newRawUri(null, b));
        multiple.putExtra(Intent.EXTRA_TEXT, "see these");
        Launcher.started.newIntent(route(multiple));
        assertEquals(Arrays.asList(
                SHARE_CHANNEL + " onSharedItems [{uri=" + a + ", type=*/*}, {uri=" + b + ", type=*/*}, {text=see these, type=*/*}]",
                "com.calsavel.vaultexplorer/local_incoming_share onLocalSharedItems [{path=/sdcard/Download/x.pdf, type=*/*}]"),
                received());

        assertLeavingRemovesTheTask(activity);
        // An item queued after leaving must be dropped with the activity. After destroy, a fresh
        // channel and deliver() bring nothing.
        IncomingShareBridge.INSTANCE.add(Collections.singletonList(Collections.singletonMap("text", "late")));
        Launcher.started.destroy();
        assertNull(IncomingShareBridge.INSTANCE.getChannel());
        assertNull(LocalIncomingShareBridge.INSTANCE.getChannel());
        IncomingShareBridge.INSTANCE.setChannel(channel(SHARE_CHANNEL));
        IncomingShareBridge.deliver();
        assertEquals(0, received().size()); // the pending item went with the activity
    }

    @Test
    public void mainScreenTakesItsChannelsBackAfterAShareCloses() throws Exception {
        Activity main = Launcher.start(new Intent(app, MainActivity.class));
        // Main is paused and stopped, as when another screen covers it.
        ActivityController<? extends Activity> mainController = Launcher.started.pause().stop();
        Launcher.start(route(share(Intent.ACTION_SEND, "image/jpeg", Uri.parse("content://other.app/photo/3"))));
        ActivityController<? extends Activity> shareController = Launcher.started;
        // Drains the share's delivery so the later checks see only what follows.
        received();
        // The share finishes: the main screen comes back before the share screen is destroyed.
        shareController.get().finish();
        shareController.pause();
        mainController.restart().resume();
        shareController.stop().destroy();

        File song = new File(app.getCacheDir(), "song.wav");
        // A short WAV built with AudioEditChannelTest's helpers, as input for the audio edit call.
        Files.write(song.toPath(), AudioEditChannelTest.wav(8000, 1, AudioEditChannelTest.tone(8000, 1)));
        // A successful result plus a progress event in received() shows that main's audio_edit
        // channel is still attached.
        assertEquals("success", Launcher.call(main, "com.calsavel.vaultexplorer/audio_edit", "audioEditWaveform",
                Map.of("volId", 0, "isLocalStorage", true, "filePath", song.getPath(), "opId", 5)).kind);
        assertTrue(received().stream().anyMatch(
                c -> c.startsWith("com.calsavel.vaultexplorer/audio_edit onAudioEditProgress {opId=5")));
        Uri photo = Uri.parse("content://other.app/photo/4");
        // As the system hands a new intent to the activity on top: paused, the intent, resumed.
        mainController.pause().newIntent(share(Intent.ACTION_SEND, "image/jpeg", photo).setClass(app, MainActivity.class)).resume();
        assertEquals(Collections.singletonList(SHARE_CHANNEL + " onSharedItems [{uri=" + photo + ", type=image/jpeg}]"),
                received());
    }

    @Test
    public void quickCaptureLaunchHandsRequestToDart() {
        Activity activity = Launcher.start(route(new Intent(QUICK_CAPTURE).putExtra("mode", "photo")));
        assertTrue(activity instanceof VaultQuickCaptureActivity);
        String capture = "com.calsavel.vaultexplorer/quick_capture onQuickCapture {action=" + QUICK_CAPTURE;
        assertEquals(Collections.singletonList(capture + ", extras={mode=photo}}"), received());
        // Extras come back as a map whose printed order is not fixed, hence the prefix and
        // contains checks below.
        Launcher.started.newIntent(route(new Intent(QUICK_CAPTURE).putExtra("mode", "video").putExtra("front", true)));
        List<String> calls = received();
        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith(capture + ", extras={"));
        assertTrue(calls.get(0), calls.get(0).contains("mode=video") && calls.get(0).contains("front=true"));

        assertLeavingRemovesTheTask(activity);
        Launcher.started.destroy();
        assertNull(QuickCaptureBridge.INSTANCE.getChannel());
    }

    @Test
    public void grantsArePersistedOnlyWithAReadGrant() {
        Uri uri = Uri.parse("content://other.app/photo/2");
        Intent noGrant = share(Intent.ACTION_SEND, "image/png", uri);
        // Removes FLAG_GRANT_READ_URI_PERMISSION, so nothing may be persisted.
        noGrant.setFlags(0);
        Launcher.start(route(noGrant));
        assertEquals(0, persisted().size());
        assertEquals(1, received().size()); // still shared, only not persisted
        Launcher.started.destroy();

        // A URI the host refuses to persist is skipped; the others are still persisted and shared.
        Uri denied = Uri.parse("content://denied/x");
        // The denied URI comes first, so the refusal must not stop the URI after it from being
        // persisted.
        Launcher.start(route(share(Intent.ACTION_SEND_MULTIPLE, "image/png", denied, uri)));
        assertEquals(Collections.singletonList(uri), persisted());
        // One onSharedItems call still goes out after the refusal.
        assertEquals(1, received().size());
        Launcher.started.destroy();
    }

    // A fresh DartExecutor whose listener records each outgoing call, so bridges given this
    // channel show up in received().
    private static MethodChannel channel(String name) {
        DartExecutor dart = new DartExecutor();
        dart.setDartListener((ch, call) -> {
            Launcher.toDart.add(call);
            Launcher.toDartChannels.add(ch);
        });
        return new MethodChannel(dart, name);
    }

    @Test
    public void bridgesKeepItemsUntilThereIsAChannel() {
        List<Map<String, Object>> items = Collections.singletonList(Collections.singletonMap("text", "t"));
        // With no channel, deliver() keeps the item instead of sending it.
        IncomingShareBridge.INSTANCE.setChannel(null);
        IncomingShareBridge.INSTANCE.add(items);
        IncomingShareBridge.deliver();
        assertEquals(0, received().size());
        IncomingShareBridge.INSTANCE.setChannel(channel(SHARE_CHANNEL));
        IncomingShareBridge.deliver();
        assertEquals(Collections.singletonList(SHARE_CHANNEL + " onSharedItems [{text=t}]"), received());

        QuickCaptureBridge.INSTANCE.setChannel(null);
        QuickCaptureBridge.INSTANCE.setPending(Collections.singletonMap("action", "a"));
        QuickCaptureBridge.deliver();
        assertEquals(0, received().size());
        QuickCaptureBridge.INSTANCE.setChannel(channel("qc"));
        QuickCaptureBridge.deliver();
        // The second deliver() sends nothing: the pending request was used up by the first.
        QuickCaptureBridge.deliver();
        assertEquals(Collections.singletonList("qc onQuickCapture {action=a}"), received());
        QuickCaptureBridge.INSTANCE.setPending(Collections.singletonMap("action", "b"));
        // clear() drops the pending request, so the next deliver() has nothing to send.
        QuickCaptureBridge.clear();
        QuickCaptureBridge.deliver();
        assertEquals(0, received().size());
    }
}

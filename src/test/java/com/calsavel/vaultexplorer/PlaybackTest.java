/*
 * Drives playback end to end under Robolectric: the first tests start MainActivity over a
 * temporary vault, call the player and pip method channels through Launcher, and check the shared
 * VaultPlaybackSession, the service's notification, the calls sent back to Dart and the audio
 * written out. The later rule tests drive the session, the session player and the equalizer
 * directly, using a scripted SimpleBasePlayer and proxy hosts that record method names into calls.
 * The session and the vault property are process-wide, so endSession resets them after every test
 * to keep one test's session, name display and navigation out of the next.
 */
package com.calsavel.vaultexplorer;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.util.Rational;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.audio.AudioProcessor;

import com.calsavel.vaultexplorer.container.ContainerFileSystem;
import com.calsavel.vaultexplorer.container.ContainerSessionRegistry;
import com.calsavel.vaultexplorer.engine.AudioEqualizerProcessor;
import com.calsavel.vaultexplorer.engine.EqualizerSettings;
import com.calsavel.vaultexplorer.engine.VaultPlaybackSession;
import com.calsavel.vaultexplorer.engine.VaultSessionPlayer;
import com.calsavel.vaultexplorer.pip.PictureInPictureActivity;
import com.calsavel.vaultexplorer.pip.PictureInPictureController;
import com.calsavel.vaultexplorer.service.VaultMediaPlaybackService;
import com.calsavel.vaultexplorer.util.NotificationLocale;
import com.google.common.collect.ImmutableList;

import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Playback from the start (the player channel, its session and notification, equalizer, PiP), then its rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Method channel names the activity answers on; Launcher.call routes each call by one of them.
     */
    static final String PLAYER = "com.calsavel.vaultexplorer/player";
    static final String PIP = "com.calsavel.vaultexplorer/pip";
    /**
     * The single process-wide session, shared with the code under test; snapshot() is null
     * whenever no session is live, which state() and playing() rely on.
     */
    final VaultPlaybackSession session = VaultPlaybackSession.INSTANCE;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Method names the recorder proxies receive, in order of arrival; the rule tests compare the
     * whole list, so any extra host call fails them.
     */
    final List<String> calls = new ArrayList<>();

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void endSession() {
        // Runs after every test because the session, its name display and its navigation outlive a
        // test; without this, a session left playing or one test's navigation would show in the
        // next test's snapshot and notification.
        session.end();
        session.setShowFileNames(false);
        session.setNavigation(false, false, 0, 0);
        // Cleared so a later test that skips startWithVault sees no vault root from this one.
        System.clearProperty("vaultexplorer.vaults");
    }

    /** A mono 16-bit 8 kHz tone of [seconds] at amplitude 8000, as WAV or AIFF (big-endian). */
    static byte[] tone(int seconds, boolean aiff) {
        // Sample count at 8000 per second: the 30 s song is 240000 samples, or 480000 data bytes.
        int n = 8000 * seconds;
        // 54 is the AIFF header size (WAV's is 44), and each 16-bit sample adds 2 bytes; the byte
        // order set here is also the one putShort uses below, so the sample data matches the
        // header's format.
        ByteBuffer b = ByteBuffer.allocate(54 + 2 * n).order(aiff ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        if (aiff) {
            // AIFF COMM chunk: 18 bytes, 1 channel, n frames, 16 bits, then the rate 8000 as an
            // 80-bit extended float, with exponent 0x400B being 16383 + 12 and the 13-bit value
            // 8000 shifted left 51 to fill the 64-bit mantissa; SSND then carries 8 + 2n bytes
            // with zero offset and zero block size.
            b.put("FORM".getBytes()).putInt(46 + 2 * n).put("AIFFCOMM".getBytes()).putInt(18).putShort((short) 1)
                    .putInt(n).putShort((short) 16).putShort((short) 0x400B).putLong(8000L << 51)
                    .put("SSND".getBytes()).putInt(8 + 2 * n).putInt(0).putInt(0);
        } else {
            // WAV fmt chunk: 16 bytes, PCM format 1, 1 channel, 8000 Hz, 16000 bytes per second
            // (8000 × 2), 2-byte frames of 16 bits; the RIFF size 36 + 2n is the file length 44 +
            // 2n less the 8-byte RIFF header.
            b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                    .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes()).putInt(2 * n);
        }
        // A 440 Hz sine whose peak is 8000, the level the equalizer test measures against.
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        // A WAV stops 10 bytes short of the allocated buffer, so the copy keeps only what was
        // written.
        return Arrays.copyOf(b.array(), b.position());
    }

    /** MainActivity over a vault whose volume 1 holds Music/song.wav (30 s) and Music/tone.aiff (1 s). */
    Activity startWithVault() throws Exception {
        File root = tmp.newFolder();
        // Points the vaultexplorer.vaults property at the fresh folder, and endSession clears it
        // again; files placed under root/1 are the ones open() reaches through volume 1 and a
        // relative path.
        System.setProperty("vaultexplorer.vaults", root.getPath());
        assertTrue(ContainerFileSystem.INSTANCE.openVolume(1));
        new File(root, "1/Music").mkdirs();
        Files.write(new File(root, "1/Music/song.wav").toPath(), tone(30, false));
        Files.write(new File(root, "1/Music/tone.aiff").toPath(), tone(1, true));
        // Drops the Dart calls recorded by earlier tests, so toDart() starts from this activity's
        // launch.
        Launcher.toDart.clear();
        return Launcher.start(new Intent(app, MainActivity.class));
    }

    /**
     * Asserts the reply kind is success, with the reply text as the failure message, and returns
     * its value; error replies are checked through Launcher.call itself, as the OPEN_FAILED case
     * does.
     */
    static Object call(Activity a, String channel, String method, Object args) {
        Launcher.Reply reply = Launcher.call(a, channel, method, args);
        assertEquals(reply.toString(), "success", reply.kind);
        return reply.value;
    }

    /**
     * Opens a file of volume 1 and returns durationMs from the reply map, which is 30000L for the
     * 30 s song.
     */
    static Object open(Activity a, String path) {
        return ((Map<?, ?>) call(a, PLAYER, "open", args("volId", 1, "filePath", path))).get("durationMs");
    }

    /**
     * Arguments alternate key and value; a later duplicate key replaces an earlier one, and an odd
     * count throws at kv[i + 1].
     */
    static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static void idleFor(long ms) {
        // Advances the paused main looper clock by ms and runs every task that falls due;
        // idleFor(0) runs only what is already due.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper, its clock keeping up with real time, until [done]. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Other threads keep wall-clock time, so each turn sleeps 2 ms of real time before moving
        // the looper 10 ms; the loop fails the test after 20 s of wall time.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(2);
            idleFor(10);
        }
    }

    boolean playing() {
        // No snapshot means no live session, which counts as not playing.
        return session.snapshot() != null && session.snapshot().getPlaying();
    }

    /** The service show() asked for, created and started as the system would. */
    static VaultMediaPlaybackService startService() {
        // Takes the start intent the shadow application recorded and runs create and startCommand
        // on it, since Robolectric does not start services by itself.
        Intent start = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(VaultMediaPlaybackService.class, start).create().startCommand(0, 1).get();
    }

    static Notification notification() {
        // Reads the notification posted under id 4204, or null once it has been cancelled, as
        // happens after the release grace period.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getNotification(4204);
    }

    static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /**
     * Action titles in order, for example [Pause, Stop].
     */
    static String actions(Notification n) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : n.actions) titles.add(String.valueOf(action.title));
        return titles.toString();
    }

    static void fire(VaultMediaPlaybackService service, PendingIntent intent) {
        // Hands the PendingIntent's saved intent straight to onStartCommand, as a tap on the card
        // would, then runs the main-looper work the command posted.
        service.onStartCommand(Shadows.shadowOf(intent).getSavedIntent(), 0, 2);
        idleFor(0);
    }

    static void press(VaultMediaPlaybackService service, String action) {
        // Iterates the notification as it was before any press and fires every action whose title
        // matches; an unknown title fires nothing.
        for (Notification.Action a : notification().actions) {
            if (action.contentEquals(a.title)) fire(service, a.actionIntent);
        }
    }

    /** The calls to Dart since the last look. */
    static List<String> toDart() {
        List<String> seen = new ArrayList<>();
        // Each call reads as its method plus the text of its arguments, for example modeChanged
        // {active=true}; the list is emptied so the next look sees only newer calls.
        for (MethodCall c : Launcher.toDart) seen.add(c.method + (c.arguments == null ? "" : " " + c.arguments));
        Launcher.toDart.clear();
        return seen;
    }

    @Test
    public void openPlaysAVaultFileBehindTheSessionAndItsNotification() throws Exception {
        Activity a = startWithVault();
        // 30 s of 8 kHz audio reports 30000 ms.
        assertEquals(30_000L, open(a, "Music/song.wav"));
        // Playback starts after open returns, so the test waits for the session snapshot to say
        // playing before it starts the service.
        runUntil(this::playing);
        VaultMediaPlaybackService service = startService();
        assertEquals("Playing from vault", title(notification()));
        assertEquals("[Pause, Stop]", actions(notification()));
        // Index 0 is Pause in [Pause, Stop], the only action kept in the compact view.
        assertArrayEquals(new int[] {0}, notification().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        Player sessionPlayer = session.snapshot().getSession().getPlayer();
        // The session's player is a ForwardingPlayer; play-when-ready checks go to the player it
        // wraps.
        Player player = ((ForwardingPlayer) sessionPlayer).getWrappedPlayer();
        // No navigation has been set yet, so skipping to the next item is not offered.
        assertFalse(sessionPlayer.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT));

        call(a, PLAYER, "setShowFileNames", args("show", true));
        // Position 2 of count 3 becomes the text 2/3, and the two flags add Previous and Next
        // around Pause.
        call(a, PLAYER, "setNavigation", args("hasPrevious", true, "hasNext", true, "position", 2, "count", 3));
        Notification n = notification();
        assertEquals("song.wav", title(n));
        assertEquals("2/3", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("song.wav", String.valueOf(sessionPlayer.getMediaMetadata().title));
        assertEquals("[Previous, Pause, Next, Stop]", actions(n));
        assertTrue(sessionPlayer.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT));
        assertTrue(sessionPlayer.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS));
        call(a, PLAYER, "setLanguage", args("languageTag", "de"));
        // setLanguage changes the locale that NotificationLocale applies to a wrapped context.
        assertEquals("de", NotificationLocale.INSTANCE.wrap(app).getResources().getConfiguration().getLocales().get(0)
                .getLanguage());

        // After the pause, Play takes Pause's place between Previous and Next.
        press(service, "Pause");
        assertFalse(player.getPlayWhenReady());
        assertEquals("[Previous, Play, Next, Stop]", actions(notification()));
        press(service, "Play");
        assertTrue(player.getPlayWhenReady());
        // Empties the Dart call list so that only the two skips below are compared.
        toDart();
        press(service, "Next");
        press(service, "Previous");
        // Next and Previous are not handled on this side; each is forwarded to Dart in the order
        // pressed.
        assertEquals(List.of("skipToNext", "skipToPrevious"), toDart());
        // Swiping the card away pauses and ends the session; the viewer stays.
        fire(service, notification().deleteIntent);
        assertFalse(player.getPlayWhenReady());
        assertNull(session.snapshot());
        assertEquals(List.of(), toDart());

        // In decoy mode the card passes for the decoy app; Stop closes the viewer.
        call(a, PLAYER, "setShowFileNames", args("show", false));
        call(a, PLAYER, "setDecoyMode", args("active", true));
        open(a, "Music/song.wav");
        runUntil(this::playing);
        service = startService();
        // With decoy mode on and file names off, the title reads File Manager instead of Playing
        // from vault.
        assertEquals("File Manager", title(notification()));
        press(service, "Stop");
        assertEquals(List.of("closeViewer"), toDart());
        assertNull(session.snapshot());

        // Releasing the player keeps the session for the grace period only.
        open(a, "Music/song.wav");
        runUntil(this::playing);
        startService();
        call(a, PLAYER, "release", null);
        // 4900 ms after the release the session remains but reports not playing; 100 ms more
        // reaches 5000 ms, where it ends and its notification is cancelled.
        idleFor(4900);
        assertFalse(session.snapshot().getPlaying());
        idleFor(100);
        assertNull(session.snapshot());
        assertNull(notification());

        // A missing file fails the open; play on an ended item starts it over; locking the vault stops the player.
        assertEquals("OPEN_FAILED", Launcher.call(a, PLAYER, "open", args("volId", 1, "filePath", "Music/x.wav")).code);
        open(a, "Music/tone.aiff");
        runUntil(this::playing);
        service = startService();
        Player tone = ((ForwardingPlayer) session.snapshot().getSession().getPlayer()).getWrappedPlayer();
        // The 1 s tone plays to its end in real time.
        runUntil(() -> tone.getPlaybackState() == Player.STATE_ENDED);
        press(service, "Play");
        assertNotEquals(Player.STATE_ENDED, tone.getPlaybackState());
        ContainerFileSystem.INSTANCE.closeVolume(1);
        // The lock's effect is posted to the main looper, so idleFor(0) lets it run before the
        // check.
        idleFor(0);
        assertEquals(Player.STATE_IDLE, tone.getPlaybackState());
    }

    @Test
    public void equalizerMapChangesWhatThePlayerOutputs() throws Exception {
        // peak[0] is the largest sample magnitude written to the AudioTrack and peak[1] the number
        // of bytes written so far; they sit in an array so the lambda can change them.
        int[] peak = {0, 0};
        ShadowAudioTrack.OnAudioDataWrittenListener sink = (track, data, format) -> {
            // Reads the output as little-endian 16-bit samples.
            ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            while (b.remaining() >= 2) peak[0] = Math.max(peak[0], Math.abs(b.getShort()));
            peak[1] += data.length;
        };
        // The listener is registered statically on ShadowAudioTrack, hence its removal in finally.
        ShadowAudioTrack.addAudioDataListener(sink);
        try {
            Activity a = startWithVault();
            open(a, "Music/tone.aiff");
            // 16000 bytes are 8000 16-bit samples, enough to hold many peaks of the tone.
            runUntil(() -> peak[1] >= 16000);
            // With no equalizer settings, the output peak matches the tone's 8000 to within 10.
            assertEquals(8000, peak[0], 10);
            // -12 dB of preamp: the next item plays at a quarter of the level.
            call(a, PLAYER, "setEqualizer", args("enabled", true, "preampDb", -12.0, "bandGainsDb", List.of(0, 0)));
            // The counters are reset so the second open's output is measured on its own.
            peak[0] = peak[1] = 0;
            open(a, "Music/tone.aiff");
            runUntil(() -> peak[1] >= 16000);
            // 10^(-12/20) is about 0.251, so the expected peak is about 2009, within 20.
            assertEquals(8000 * Math.pow(10, -12 / 20.0), peak[0], 20);
            call(a, PLAYER, "release", null);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(sink);
        }
    }

    @Test
    public void pictureInPictureWindowShowsThePlayingPlayer() throws Exception {
        // With this feature present, isSupported answers true.
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature("android.software.picture_in_picture", true);
        Activity a = startWithVault();
        open(a, "Music/song.wav");
        assertEquals(true, call(a, PIP, "isSupported", null));
        // Arms picture in picture for a 16:9 source; the call replies true.
        assertEquals(true, call(a, PIP, "setState", args("width", 16, "height", 9, "armed", true)));
        // The manifest lets the main screen enter picture in picture itself, kept alive across it as the window is.
        PackageManager pm = app.getPackageManager();
        ActivityInfo declared = pm.getActivityInfo(a.getComponentName(), 0);
        // The flag is read by name through reflection instead of being referenced directly.
        int supports = ReflectionHelpers.getStaticField(ActivityInfo.class, "FLAG_SUPPORTS_PICTURE_IN_PICTURE");
        assertTrue((declared.flags & supports) != 0);
        assertEquals(pm.getActivityInfo(new ComponentName(app, PictureInPictureActivity.class), 0).configChanges,
                declared.configChanges);
        ActivityController<PictureInPictureActivity> window = startWindow(a);
        ShadowSurfaceView.FakeSurfaceHolder holder = surfaceCreated(window.get());
        assertEquals("the window's callback and the player's", 2, holder.getCallbacks().size());
        window.get().onPictureInPictureModeChanged(true, new Configuration());
        // Both the window and the main activity are told of the mode change; the entered and
        // modeChanged calls checked below follow from these.
        a.onPictureInPictureModeChanged(true, new Configuration());
        // Back to full screen: the app comes forward and the window goes, its surface taken back.
        window.get().onPictureInPictureModeChanged(false, new Configuration());
        assertEquals(MainActivity.class.getName(),
                Shadows.shadowOf(window.get()).getNextStartedActivity().getComponent().getClassName());
        window.destroy();
        // Destroying the window removes both surface callbacks, the player's included.
        assertEquals(0, holder.getCallbacks().size());
        assertEquals(List.of("windowEvent {event=entered}", "modeChanged {active=true}",
                "windowEvent {event=expanded}"), toDart());

        // Closed from picture in picture; with nothing playing a window fails at once.
        window = startWindow(a);
        surfaceCreated(window.get());
        window.get().onPictureInPictureModeChanged(true, new Configuration());
        // Pausing, stopping and destroying the window while it is still in picture in picture
        // reports closed instead of expanded.
        window.pause().stop().destroy();
        call(a, PLAYER, "release", null);
        surfaceCreated(startWindow(a).get());
        assertEquals(List.of("windowEvent {event=entered}", "windowEvent {event=closed}",
                "windowEvent {event=failed}"), toDart());

        // Window shapes stay within 1:2.39 .. 2.39:1; sizes that are not positive give 16:9.
        PictureInPictureController.Companion pip = PictureInPictureController.Companion;
        // 1:3 is about 0.333, below 100/239 (about 0.418), so it clamps to the narrow limit; 3:1
        // clamps to 239/100, and a zero width gives 16:9.
        assertEquals(new Rational(100, 239), pip.clampedRatio(1, 3));
        assertEquals(new Rational(239, 100), pip.clampedRatio(3, 1));
        assertEquals(new Rational(16, 9), pip.clampedRatio(0, 9));
    }

    /**
     * startWindow must reply true; the window is then built from the intent the main activity
     * started and driven through setup, as the system would launch it.
     */
    static ActivityController<PictureInPictureActivity> startWindow(Activity a) {
        assertEquals(true, call(a, PIP, "startWindow", args("width", 1920, "height", 1080)));
        return Robolectric.buildActivity(PictureInPictureActivity.class, Shadows.shadowOf(a).getNextStartedActivity())
                .setup();
    }

    /** The system creating the window's surface. */
    static ShadowSurfaceView.FakeSurfaceHolder surfaceCreated(Activity window) {
        // The window's content view holds a container whose first child is the SurfaceView.
        ViewGroup root = (ViewGroup) ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder =
                Shadows.shadowOf((SurfaceView) root.getChildAt(0)).getFakeSurfaceHolder();
        // Iterates over a copy, since a callback may add or remove callbacks while the surface is
        // being created.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        return holder;
    }

    // ── The rules ──────────────────────────────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    <T> T recorder(Class<T> type) {
        // Each call on the proxy adds its method name to calls and returns null, so the proxy
        // suits methods that return void or an object; a primitive return type would fail on the
        // null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(method.getName());
            return null;
        });
    }

    /**
     * Host passed to onPlaying; its calls land in calls.
     */
    final VaultPlaybackSession.Host host = recorder(VaultPlaybackSession.Host.class);

    /** A player in the state the test sets, every command available. */
    static final class FakePlayer extends SimpleBasePlayer {
        private State state;
        /**
         * Title of the single playlist item; a change shows only at the next set().
         */
        String title = "secret.wav";

        FakePlayer() {
            // Bound to the main looper, so listener callbacks arrive as the looper runs; the
            // player starts ready with playWhenReady set.
            super(Looper.getMainLooper());
            set(STATE_READY, true);
        }

        void set(int playbackState, boolean playWhenReady) {
            // Rebuilds the whole state: every command available, one item with the current title,
            // and the given playback state and playWhenReady.
            state = new State.Builder().setAvailableCommands(new Commands.Builder().addAllCommands().build())
                    .setPlaylist(ImmutableList.of(new MediaItemData.Builder("item")
                            .setMediaMetadata(new MediaMetadata.Builder().setTitle(title).build()).build()))
                    .setPlaybackState(playbackState)
                    .setPlayWhenReady(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST).build();
            // Makes SimpleBasePlayer read getState() again and notify listeners of what changed.
            invalidateState();
        }

        @Override
        protected State getState() {
            return state;
        }
    }

    String state() {
        // Renders the snapshot as playing or -, then pause when the pause button shows, then the
        // title and any position, for example playing pause Playing from vault 1/2; no snapshot
        // gives ended.
        VaultPlaybackSession.Snapshot s = session.snapshot();
        return s == null ? "ended" : (s.getPlaying() ? "playing" : "-") + (s.getShowsPause() ? " pause" : "")
                + " " + s.getTitle() + (s.getPlaylistPosition() == null ? "" : " " + s.getPlaylistPosition());
    }

    @Test
    public void snapshotToggleSkipAndTitleRules() {
        FakePlayer player = new FakePlayer();
        // hasPrevious false, hasNext true, position 1 of 2, so the title carries 1/2 and only
        // skipping forward reaches the host.
        session.setNavigation(false, true, 1, 2);
        session.onPlaying(app, player, host, 1, "/Music/a.wav", false);
        assertEquals("playing pause Playing from vault 1/2", state());
        // The player is playing, so the toggle calls pause, the first entry in calls.
        session.togglePlayPause();
        // A stall while playWhenReady holds still counts as playing.
        player.set(Player.STATE_BUFFERING, true);
        assertEquals("playing pause Playing from vault 1/2", state());
        // Buffering with playWhenReady set counts as playing, so the toggle calls pause again.
        session.togglePlayPause();
        // Ended or idle shows play even with playWhenReady set, and a press plays.
        player.set(Player.STATE_ENDED, true);
        assertEquals("- Playing from vault 1/2", state());
        // Ended shows play, and the press calls play; the IDLE and paused READY states below each
        // call play too, giving three play entries.
        session.togglePlayPause();
        player.set(Player.STATE_IDLE, true);
        session.togglePlayPause();
        player.set(Player.STATE_READY, false);
        assertEquals("- Playing from vault 1/2", state());
        session.togglePlayPause();
        session.skipToNext();
        // hasPrevious is false, so skipToPrevious adds nothing and calls ends with skipToNext.
        session.skipToPrevious();
        assertEquals(List.of("pause", "pause", "play", "play", "play", "skipToNext"), calls);

        // Local media has its own generic title; file names only when allowed; a position out of range shows none.
        session.onMediaChanged(-1, "content://p/tree/x/document/primary%3AMusic%2Fsong.mp3", true);
        session.setNavigation(false, false, 3, 2);
        assertEquals("- Playing from storage", state());
        session.setShowFileNames(true);
        // The name comes from the percent-decoded last segment, primary:Music/song.mp3, cut after
        // its last slash.
        assertEquals("- song.mp3", state());
        session.onMediaChanged(1, "/sdcard/Movies/a.mp4", false);
        // A plain path shows its last segment once file names are allowed.
        assertEquals("- a.mp4", state());
    }

    @Test
    public void endedGraceAndLockEndTheSession() {
        FakePlayer player = new FakePlayer();
        session.onPlaying(app, player, host, 1, "a.wav", false);
        // An ended last item lingers 8 s; leaving the end state or having a next item keeps the session.
        player.set(Player.STATE_ENDED, false);
        // 7.9 s into the ended state, just short of the 8 s limit; going back to READY resets the
        // wait.
        idleFor(7900);
        player.set(Player.STATE_READY, false);
        // With a next item, the ended state lasts 9 s without ending the session.
        session.setNavigation(false, true, 0, 0);
        player.set(Player.STATE_ENDED, false);
        idleFor(9000);
        assertNotEquals("ended", state());
        // Without a next item, a fresh change from READY to ENDED starts the 8 s wait: 7.9 s keeps
        // the session and 100 ms more ends it.
        session.setNavigation(false, false, 0, 0);
        player.set(Player.STATE_READY, false);
        player.set(Player.STATE_ENDED, false);
        idleFor(7900);
        assertNotEquals("ended", state());
        idleFor(100);
        assertEquals("ended", state());

        // Another player bound within the 5 s after a release keeps the session.
        session.onPlaying(app, player, host, 1, "a.wav", false);
        // Release starts the 5 s grace; the next player is bound at 4.9 s, and 1 s later, past 5
        // s, the session is still live and playing.
        session.onPlayerReleasing(player);
        idleFor(4900);
        FakePlayer next = new FakePlayer();
        session.onPlaying(app, next, host, 1, "b.wav", false);
        idleFor(1000);
        assertEquals("playing pause Playing from vault", state());

        // Locking the item's vault stops the viewer and ends the session; local media is not tied to it.
        ContainerSessionRegistry.INSTANCE.addSession(7);
        // Registers volumes 7 and 8 so that removing either one acts as locking it.
        ContainerSessionRegistry.INSTANCE.addSession(8);
        session.onPlaying(app, next, host, 7, "/storage/a.wav", true);
        ContainerSessionRegistry.INSTANCE.removeSession(7);
        idleFor(0);
        assertNotEquals("ended", state());
        // The item moves to volume 8 without a new player; removing 8 then ends the session.
        session.onMediaChanged(8, "a.wav", false);
        ContainerSessionRegistry.INSTANCE.removeSession(8);
        idleFor(0);
        assertEquals("ended", state());
        // stopForLock is the only host call in the whole test, made once, for the volume 8 lock.
        assertEquals(List.of("stopForLock"), calls);
    }

    @Test
    public void sessionPlayerShowsItsOwnTitleAndCommandsAndRoutesControls() {
        FakePlayer raw = new FakePlayer();
        // Wraps the fake player; its host records the control calls into calls.
        VaultSessionPlayer player = new VaultSessionPlayer(raw, recorder(VaultSessionPlayer.Host.class));
        List<Object> heard = new ArrayList<>();
        Player.Listener listener = new Player.Listener() {
            @Override
            public void onMediaMetadataChanged(MediaMetadata metadata) {
                heard.add(metadata.title + " " + metadata.subtitle);
            }

            @Override
            public void onAvailableCommandsChanged(Player.Commands commands) {
                heard.add(commands.contains(Player.COMMAND_SEEK_TO_NEXT));
            }
        };
        player.addListener(listener);
        // Sets the title and subtitle that the listener hears as Playing from vault 2/3.
        player.setMetadata("Playing from vault", "2/3");
        // hasNext true makes seeking to the next item available, which the listener hears as true.
        player.setNavigation(false, true);
        // The file's own metadata never gets through.
        raw.title = "other-secret.wav";
        // The raw player's state change reaches the listener again, but with the session player's
        // own metadata instead of other-secret.wav.
        raw.set(Player.STATE_READY, true);
        assertEquals("Playing from vault", String.valueOf(player.getMediaMetadata().title));
        // Order heard: metadata from setMetadata, commands from setNavigation, then metadata again
        // from the raw change.
        assertEquals(Arrays.asList("Playing from vault 2/3", true, "Playing from vault 2/3"), heard);

        player.play();
        player.seekToNext();
        player.seekToPreviousMediaItem();
        player.stop();
        // Each control goes to the host, in order, instead of to the raw player; skipping back is
        // routed even though hasPrevious is false.
        assertEquals(List.of("onSessionPlay", "onSessionSkipToNext", "onSessionSkipToPrevious", "onSessionStop"),
                calls);
    }

    @Test
    public void equalizerSettingsAreSanitisedAndFlatOnesBypassed() {
        EqualizerSettings.Companion settings = EqualizerSettings.Companion;
        // A null map yields the DISABLED instance itself.
        assertSame(settings.getDISABLED(), settings.fromMap(null));
        EqualizerSettings s = settings.fromMap(Map.of("enabled", true, "preampDb", 30.0,
                "bandGainsDb", Arrays.asList(-20, Double.NaN, "x", 3.5), "preventClipping", "no"));
        // A 30 dB preamp is clamped to 12.
        assertEquals(12f, s.getPreampDb(), 0f);
        // The band at -20 clamps to -12, NaN and a non-number become 0, 3.5 stays, and the list is
        // padded to ten bands with 0.
        assertArrayEquals(new float[] {-12, 0, 0, 3.5f, 0, 0, 0, 0, 0, 0}, s.getBandGainsDb(), 0f);
        // A preventClipping value that is not a boolean, here "no", comes out true.
        assertTrue(s.getPreventClipping());
        assertFalse(s.isBypass());
        // Disabled settings are bypassed even with a 6 dB preamp.
        assertTrue(settings.fromMap(Map.of("enabled", false, "preampDb", 6.0)).isBypass());
        // Magnitudes of 0.04 dB count as flat and are bypassed; a single band at 0.05 dB, below,
        // is not.
        assertTrue(settings.fromMap(Map.of("enabled", true, "preampDb", 0.04, "bandGainsDb", List.of(-0.04)))
                .isBypass());
        assertFalse(settings.fromMap(Map.of("enabled", true, "bandGainsDb", List.of(0, 0.05))).isBypass());
    }

    /**
     * Feeds four equal mono 16-bit samples as one direct native-order buffer and returns the
     * samples the processor outputs for them.
     */
    static short[] process(AudioEqualizerProcessor eq, int sample) {
        ByteBuffer in = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder());
        for (int i = 0; i < 4; i++) in.putShort((short) sample);
        in.flip();
        eq.queueInput(in);
        ByteBuffer out = eq.getOutput();
        short[] samples = new short[out.remaining() / 2];
        out.asShortBuffer().get(samples);
        return samples;
    }

    @Test
    public void equalizerRampsToNewSettingsOverOneBuffer() throws Exception {
        AudioEqualizerProcessor eq = new AudioEqualizerProcessor();
        // Mono 8 kHz 16-bit; the flush applies the configured format before any input is queued.
        eq.configure(new AudioProcessor.AudioFormat(8000, 1, C.ENCODING_PCM_16BIT));
        eq.flush();
        // Flat settings pass the input through unchanged.
        assertArrayEquals(new short[] {16384, 16384, 16384, 16384}, process(eq, 16384));
        // -6 dB: mix and gain both ramp, so frame k of 4 plays 1 - (k/4)^2 / 2 of the input.
        EqualizerSettings minus6 = EqualizerSettings.Companion.fromMap(Map.of("enabled", true, "preampDb", -6.0206));
        // -6.0206 dB halves the level, so the target is 8192; with k = 1..4, 1 - (k/4)^2 / 2 gives
        // 0.96875, 0.875, 0.71875 and 0.5, that is 15872, 14336, 11776 and 8192.
        eq.update(minus6);
        assertArrayEquals(new short[] {15872, 14336, 11776, 8192}, process(eq, 16384));
        // The ramp lasts one buffer; the next buffer holds at half.
        assertArrayEquals(new short[] {8192, 8192, 8192, 8192}, process(eq, 16384));
        // Bypass fades back to the untouched input; after a flush the targets hold at once.
        eq.update(EqualizerSettings.Companion.fromMap(Map.of("enabled", false)));
        // Bypass runs the same curve backwards, 1 - ((4 - k)/4)^2 / 2: 0.71875, 0.875, 0.96875, 1.
        assertArrayEquals(new short[] {11776, 14336, 15872, 16384}, process(eq, 16384));
        eq.update(minus6);
        eq.flush();
        // After the flush the first buffer is already at 8192 throughout.
        assertArrayEquals(new short[] {8192, 8192, 8192, 8192}, process(eq, 16384));
    }
}

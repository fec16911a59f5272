/*
 * Keeps one app-wide media session alive while a viewer's player plays vault or local media, so
 * playback can be controlled from outside the viewer. All state is held in static fields. The
 * viewer calls onPlaying when a player starts. That call creates a session around a
 * VaultSessionPlayer wrapper, or rebinds the open session to a new player. setNavigation and
 * onMediaChanged then push title and position updates into the wrapper. A shared player listener
 * refreshes the playback service and arms an end timer after the last item finishes. Releasing the
 * player arms a grace timer, and a vault-lock listener ends the session on the main looper. The
 * service reads the current state through snapshot.
 */
package com.calsavel.vaultexplorer.engine;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.Player;
import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaSession;

import com.calsavel.vaultexplorer.MainActivity;
import com.calsavel.vaultexplorer.R;
import com.calsavel.vaultexplorer.VeLog;
import com.calsavel.vaultexplorer.container.ContainerSessionRegistry;
import com.calsavel.vaultexplorer.handlers.DisguiseModeHandlers;
import com.calsavel.vaultexplorer.service.VaultMediaPlaybackService;
import com.calsavel.vaultexplorer.util.NotificationLocale;

import com.google.common.collect.ImmutableList;

import kotlin.Unit;

/**
 * Owns the app-wide media session for playback that continues outside the viewer.
 *
 * The session is created only by [onPlaying] (a live player from the viewer) and
 * torn down by [end].
 *
 * [onVolumeRemoved] ends it as soon as its vault is locked, without waiting for
 * the grace period.
 */
public final class VaultPlaybackSession {
    /**
     * The single instance only routes calls, because every field is static; listeners and posted
     * runnables call back through it.
     */
    public static final VaultPlaybackSession INSTANCE = new VaultPlaybackSession();

    private VaultPlaybackSession() {
    }

    /**
     * Every session is built with this id, which is why onPlaying releases an existing session
     * before building a replacement.
     */
    private static final String SESSION_ID = "vault_media_session";
    private static final String TAG = "VaultPlaybackSession";

    /** After the player is released while the session is open: how long to wait
     *  for a new player to be bound before ending the session. */
    private static final long RELEASE_GRACE_MS = 5000L;

    /** How long an ended last item keeps the session before it is ended. */
    private static final long ENDED_LINGER_MS = 8000L;

    /**
     * Application context captured by onPlaying; createSession, attachPlayer, snapshot and the
     * no-argument displayTitle all return early while it is still null.
     */
    private static Context appContext;

    private static Host host;
    /**
     * The session, its wrapper and the raw player are set together on a successful create. Later,
     * rawPlayer alone may become null while the session stays open, which marks the grace period.
     */
    private static MediaSession mediaSession;
    private static VaultSessionPlayer sessionPlayer;
    private static Player rawPlayer;

    /** -1 means no volume. */
    private static int volId = -1;
    /**
     * Last segment of the current path, produced by displayNameOf; it reaches the notification
     * only while showFileNames is on.
     */
    private static String fileName;
    private static boolean isLocalStorage;

    /**
     * Both flags gate the skip commands. navigationHasNext also stops the ended timer from ending
     * the session when a following item exists.
     */
    private static boolean navigationHasPrevious;
    private static boolean navigationHasNext;

    /**
     * currentPosition is 1-based; playlistPosition rejects values outside 1..totalItems.
     */
    private static int currentPosition;
    private static int totalItems;

    /**
     * True from a successful createSession until end; it gates service refreshes, the grace timer
     * and lock handling.
     */
    private static boolean windowOpen;
    /**
     * Never reset, so the registry listener is added once per process and stays registered after
     * end.
     */
    private static boolean lockListenerRegistered;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending runnables are kept so they can be removed from mainHandler before they fire.
     */
    private static Runnable graceRunnable;
    private static Runnable endedRunnable;

    /** Whether the notification may show the current file name. Off by default. */
    private static volatile boolean showFileNames;

    /** Callbacks into the viewer that owns the player. */
    public interface Host {
        void closeViewer();

        void pause();

        void play();

        void skipToNext();

        void skipToPrevious();

        void stopForLock();
    }

    /**
     * Handles three cases. The same player already bound only refreshes metadata. A different
     * player while the session is open is swapped into that session. Otherwise a fresh session is
     * built and the playback service is shown.
     */
    public final void onPlaying(Context context, Player player, Host host,
            int volId, String absolutePath, boolean isLocal) {
        appContext = context.getApplicationContext();
        VaultPlaybackSession.host = host;
        VaultPlaybackSession.volId = volId;
        VaultPlaybackSession.isLocalStorage = isLocal;
        fileName = displayNameOf(absolutePath);
        // Registered before binding so that a lock arriving while this player plays is seen.
        registerLockListener();
        // Stops a pending grace-period end from tearing down the session that is now getting a
        // player again.
        cancelGraceTimer();

        MediaSession mediaSession = VaultPlaybackSession.mediaSession;
        if (mediaSession != null && rawPlayer == player) {
            // The same player is already bound: only refresh the metadata.
            VaultSessionPlayer sessionPlayer = VaultPlaybackSession.sessionPlayer;
            if (sessionPlayer != null) {
                sessionPlayer.setMetadata(displayTitle(), playlistPosition());
            }
            refreshService();
            return;
        }
        // Rebinding keeps the existing session and notification; if attachPlayer fails, control
        // falls through and the session is rebuilt.
        if (mediaSession != null && windowOpen && attachPlayer(player)) {
            refreshService();
            return;
        }
        if (VaultPlaybackSession.mediaSession != null) {
            releaseSession();
        }
        // A failed create leaves playback running without a session; if a window was open, end
        // stops the service too.
        if (!createSession(player)) {
            if (windowOpen) {
                end();
            }
            return;
        }
        // The service is shown only for a new session; the rebind paths above only refresh it.
        windowOpen = true;
        VaultMediaPlaybackService.Companion.show(context.getApplicationContext());
    }

    /**
     * The values are stored even without a session, so createSession or attachPlayer applies them
     * to the next wrapper.
     */
    public final void setNavigation(boolean hasPrevious, boolean hasNext, int position, int count) {
        navigationHasPrevious = hasPrevious;
        navigationHasNext = hasNext;
        currentPosition = position;
        totalItems = count;
        VaultSessionPlayer sessionPlayer = VaultPlaybackSession.sessionPlayer;
        if (sessionPlayer != null) {
            sessionPlayer.setNavigation(hasPrevious, hasNext);
        }
        VaultSessionPlayer currentSessionPlayer = VaultPlaybackSession.sessionPlayer;
        if (currentSessionPlayer != null) {
            currentSessionPlayer.setMetadata(displayTitle(), playlistPosition());
        }
        refreshService();
    }

    public final void onMediaChanged(int volId, String absolutePath, boolean isLocal) {
        VaultPlaybackSession.volId = volId;
        VaultPlaybackSession.isLocalStorage = isLocal;
        fileName = displayNameOf(absolutePath);
        VaultSessionPlayer sessionPlayer = VaultPlaybackSession.sessionPlayer;
        if (sessionPlayer != null) {
            sessionPlayer.setMetadata(displayTitle(), playlistPosition());
        }
        refreshService();
    }

    /**
     * Ignores any player other than the bound one. Listener removal errors are swallowed so that
     * rawPlayer is still cleared.
     */
    public final void onPlayerReleasing(Player player) {
        if (rawPlayer != player) {
            return;
        }
        try {
            player.removeListener(playerListener);
        } catch (Throwable ignored) {
        }
        // The session stays; a new player may be bound within the grace period.
        rawPlayer = null;
        if (windowOpen) {
            scheduleGraceTimer();
        }
    }

    /**
     * An unchanged value returns early, which avoids a metadata push and a service refresh.
     */
    public final void setShowFileNames(boolean show) {
        if (showFileNames == show) {
            return;
        }
        showFileNames = show;
        VaultSessionPlayer sessionPlayer = VaultPlaybackSession.sessionPlayer;
        if (sessionPlayer != null) {
            sessionPlayer.setMetadata(displayTitle(), playlistPosition());
        }
        refreshService();
    }

    public final boolean areFileNamesVisible() {
        return showFileNames;
    }

    /** The viewer was closed while audio or video continued. */
    public final void dismissedByUser() {
        // The viewer is already closed here, so the host is only paused before the session ends.
        endPlayback(false);
    }

    /**
     * Pauses only when the player is actively set to play. For example, playWhenReady true in
     * STATE_ENDED or STATE_IDLE counts as not playing, so the host's play is called instead.
     */
    public final void togglePlayPause() {
        Player player = rawPlayer;
        if (player == null) {
            return;
        }
        Host host = VaultPlaybackSession.host;
        if (host == null) {
            return;
        }
        int playbackState = player.getPlaybackState();
        boolean playbackEnded = playbackState == Player.STATE_ENDED;
        if (player.getPlayWhenReady() && !playbackEnded && playbackState != Player.STATE_IDLE) {
            host.pause();
        } else {
            host.play();
        }
    }

    /**
     * Ignored when no next item exists, matching the navigation flags the wrapper exposes.
     */
    public final void skipToNext() {
        if (navigationHasNext) {
            Host host = VaultPlaybackSession.host;
            if (host != null) {
                host.skipToNext();
            }
        }
    }

    public final void skipToPrevious() {
        if (navigationHasPrevious) {
            Host host = VaultPlaybackSession.host;
            if (host != null) {
                host.skipToPrevious();
            }
        }
    }

    /** User pressed stop. */
    public final void stopByUser() {
        endPlayback(true);
    }

    /**
     * Timers are cancelled first so that neither pending runnable calls end again after teardown.
     * The service is stopped last, after the session is released.
     */
    public final void end() {
        cancelGraceTimer();
        cancelEndedTimer();
        releaseSession();
        windowOpen = false;
        VaultMediaPlaybackService.Companion.stop();
    }

    /**
     * Returns null when there is no session or context. With no bound player (grace period), it
     * reports paused with the current title. Buffering with playWhenReady counts as playing. The
     * pause control is shown whenever playback is requested, except in ENDED or IDLE.
     */
    public final Snapshot snapshot() {
        MediaSession session = mediaSession;
        if (session == null) {
            return null;
        }
        Context ctx = appContext;
        if (ctx == null) {
            return null;
        }
        Player player = rawPlayer;
        if (player == null) {
            return new Snapshot(
                    session,
                    false,
                    false,
                    navigationHasPrevious,
                    navigationHasNext,
                    displayTitle(ctx),
                    playlistPosition());
        }
        int state = player.getPlaybackState();
        boolean playWhenReady = player.getPlayWhenReady();
        boolean playing = player.isPlaying()
                || (playWhenReady && state == Player.STATE_BUFFERING);
        boolean pauseVisible = playWhenReady
                && state != Player.STATE_ENDED
                && state != Player.STATE_IDLE;
        return new Snapshot(
                session,
                playing,
                pauseVisible,
                navigationHasPrevious,
                navigationHasNext,
                displayTitle(ctx),
                playlistPosition());
    }

    /**
     * end is posted rather than called directly, so the session is released after the current
     * call, possibly a session command callback, has returned.
     */
    private void endPlayback(boolean closeViewer) {
        Host host = VaultPlaybackSession.host;
        if (host != null) {
            host.pause();
        }
        if (closeViewer) {
            Host viewerHost = VaultPlaybackSession.host;
            if (viewerHost != null) {
                viewerHost.closeViewer();
            }
        }
        mainHandler.post(() -> INSTANCE.end());
    }

    /**
     * The wrapper gets navigation and metadata before the session is built around it. The listener
     * and fields are set only after build succeeds, so a failure leaves the previous state
     * untouched.
     */
    private boolean createSession(Player player) {
        Context ctx = appContext;
        if (ctx == null) {
            return false;
        }
        try {
            VaultSessionPlayer wrapper = new VaultSessionPlayer(player, sessionHost);
            wrapper.setNavigation(navigationHasPrevious, navigationHasNext);
            wrapper.setMetadata(displayTitle(ctx), playlistPosition());
            // Tapping the session opens MainActivity in a new task; request code 0 with
            // FLAG_UPDATE_CURRENT reuses and updates the same PendingIntent.
            PendingIntent launch = PendingIntent.getActivity(
                    ctx,
                    0,
                    new Intent(ctx, MainActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            MediaSession session = new MediaSession.Builder(ctx, wrapper)
                    .setId(SESSION_ID)
                    .setSessionActivity(launch)
                    // The session carries just its own stop button.
                    .setMediaButtonPreferences(ImmutableList.of(stopButton(ctx)))
                    .build();
            player.addListener(playerListener);
            rawPlayer = player;
            sessionPlayer = wrapper;
            mediaSession = session;
            return true;
        } catch (Exception error) {
            // Playback continues without a media session.
            if (VeLog.INSTANCE.getEnabled()) {
                Log.w(TAG, "Could not create media session; playback continues without one", error);
            }
            return false;
        }
    }

    /**
     * Swaps a new wrapper into the open session instead of building another. Returning false makes
     * onPlaying release the session and create a new one.
     */
    private boolean attachPlayer(Player player) {
        Context ctx = appContext;
        if (ctx == null) {
            return false;
        }
        MediaSession session = mediaSession;
        if (session == null) {
            return false;
        }
        try {
            VaultSessionPlayer wrapper = new VaultSessionPlayer(player, sessionHost);
            wrapper.setNavigation(navigationHasPrevious, navigationHasNext);
            wrapper.setMetadata(displayTitle(ctx), playlistPosition());
            session.setPlayer(wrapper);
            // The player bound before, if not yet released, stops reporting to the session.
            Player previous = rawPlayer;
            if (previous != null) {
                previous.removeListener(playerListener);
            }
            player.addListener(playerListener);
            rawPlayer = player;
            sessionPlayer = wrapper;
            return true;
        } catch (Exception error) {
            if (VeLog.INSTANCE.getEnabled()) {
                Log.w(TAG, "Could not rebind media session to the next item", error);
            }
            return false;
        }
    }

    /**
     * Errors from removing the listener or releasing the session are swallowed, so the three
     * fields are always cleared. windowOpen and the service are left to the caller.
     */
    private void releaseSession() {
        cancelEndedTimer();
        Player player = rawPlayer;
        if (player != null) {
            try {
                player.removeListener(playerListener);
            } catch (Throwable ignored) {
            }
        }
        MediaSession session = mediaSession;
        if (session != null) {
            try {
                session.release();
            } catch (Throwable ignored) {
            }
        }
        mediaSession = null;
        sessionPlayer = null;
        rawPlayer = null;
    }

    /**
     * Runs on the main looper. It ignores a closed window, local storage and other vaults. For
     * example, if volume 3 is playing and volume 5 is removed, nothing happens.
     */
    private void onVolumeRemoved(int removedId) {
        mainHandler.post(() -> {
            if (!windowOpen) {
                return;
            }
            // Local storage is not tied to a vault lock.
            if (isLocalStorage) {
                return;
            }
            if (removedId != volId) {
                return;
            }
            if (VeLog.INSTANCE.getEnabled()) {
                Log.i(TAG, "Vault " + removedId + " locked during playback -> ending media session");
            }
            Host host = VaultPlaybackSession.host;
            if (host != null) {
                host.stopForLock();
            }
            INSTANCE.end();
        });
    }

    /**
     * For example, position 2 of 5 gives "2/5", while position 0 or 6 of 5, or a count of 0, gives
     * null.
     */
    private String playlistPosition() {
        if (totalItems <= 0 || currentPosition < 1 || currentPosition > totalItems) {
            return null;
        }
        return currentPosition + "/" + totalItems;
    }

    /**
     * Notification title without a file name: the decoy app name while decoy
     * mode is active, else the local or vault media title.
     */
    public final String genericTitle(Context context) {
        // Strings come from the NotificationLocale wrapper, while the decoy check uses the context
        // as passed.
        Context localized = NotificationLocale.INSTANCE.wrap(context);
        if (DisguiseModeHandlers.Companion.isDecoyActive(context)) {
            return localized.getString(R.string.decoy_app_name);
        }
        if (isLocalStorage) {
            return localized.getString(R.string.vault_media_notification_title_local);
        } else {
            return localized.getString(R.string.vault_media_notification_title);
        }
    }

    /**
     * Empty when no context has been captured yet.
     */
    private CharSequence displayTitle() {
        Context ctx = appContext;
        if (ctx == null) {
            return "";
        }
        return displayTitle(ctx);
    }

    /** The candidate title: the file name when permitted, else a neutral title. */
    private CharSequence displayTitle(Context context) {
        if (showFileNames) {
            String name = fileName;
            // Blank or missing names fall back to the generic title even with file names enabled.
            if (name != null && !name.trim().isEmpty()) {
                return name;
            }
        }
        return genericTitle(context);
    }

    /**
     * "/sdcard/Music/a.mp3" gives "a.mp3". A content URI ending
     * "/document/primary%3AMusic%2Fsong.mp3" decodes to "primary:Music/song.mp3" and gives
     * "song.mp3". Without a colon, indexOf returns -1, so the whole decoded id is kept. A content
     * URI lacking "/document/" uses its last path segment.
     */
    private String displayNameOf(String path) {
        if (path.startsWith("content://")) {
            int marker = path.indexOf("/document/");
            String encoded = marker < 0 ? "" : path.substring(marker + "/document/".length());
            if (!encoded.isEmpty()) {
                String decoded = Uri.decode(encoded);
                if (decoded.indexOf('/') >= 0) {
                    return decoded.substring(decoded.lastIndexOf('/') + 1);
                }
                // Document ids look like "root:name"; keep the part after the colon.
                return decoded.substring(decoded.indexOf(':') + 1);
            }
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The button carries COMMAND_STOP with a localized label; it is the only media button
     * preference on the session.
     */
    private CommandButton stopButton(Context context) {
        return new CommandButton.Builder(CommandButton.ICON_STOP)
                .setPlayerCommand(Player.COMMAND_STOP)
                .setDisplayName(
                        NotificationLocale.INSTANCE.wrap(context).getString(R.string.vault_media_action_stop))
                .build();
    }

    /**
     * Any earlier grace timer is replaced. After 5000 ms the session ends only if no player was
     * bound in the meantime.
     */
    private void scheduleGraceTimer() {
        cancelGraceTimer();
        Runnable runnable = () -> {
            graceRunnable = null;
            // A new viewer may have bound a player during the grace period.
            if (rawPlayer == null) {
                INSTANCE.end();
            }
        };
        graceRunnable = runnable;
        mainHandler.postDelayed(runnable, RELEASE_GRACE_MS);
    }

    private void cancelGraceTimer() {
        Runnable runnable = graceRunnable;
        if (runnable != null) {
            mainHandler.removeCallbacks(runnable);
        }
        graceRunnable = null;
    }

    /**
     * Every state change cancels the pending timer, so only a finished last item schedules one.
     * The runnable rechecks state and navigation after 8000 ms, because either may have changed.
     * If the player was released by then, it does nothing, and the grace timer decides instead.
     */
    private void updateEndedTimer(int playbackState) {
        cancelEndedTimer();
        if (playbackState != Player.STATE_ENDED || navigationHasNext) {
            return;
        }
        Runnable runnable = () -> {
            endedRunnable = null;
            Player player = rawPlayer;
            if (player != null && player.getPlaybackState() == Player.STATE_ENDED && !navigationHasNext) {
                INSTANCE.end();
            }
        };
        endedRunnable = runnable;
        mainHandler.postDelayed(runnable, ENDED_LINGER_MS);
    }

    private void cancelEndedTimer() {
        Runnable runnable = endedRunnable;
        if (runnable != null) {
            mainHandler.removeCallbacks(runnable);
        }
        endedRunnable = null;
    }

    /**
     * The lambda returns Unit to satisfy the Kotlin function type expected by the registry.
     */
    private void registerLockListener() {
        if (lockListenerRegistered) {
            return;
        }
        lockListenerRegistered = true;
        ContainerSessionRegistry.INSTANCE.addSessionRemovedListener(removedId -> {
            INSTANCE.onVolumeRemoved(removedId);
            return Unit.INSTANCE;
        });
    }

    /**
     * One shared instance, so the same object can be removed from whichever player was bound.
     */
    private static final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            INSTANCE.refreshService();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            INSTANCE.refreshService();
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            INSTANCE.updateEndedTimer(playbackState);
            INSTANCE.refreshService();
        }
    };

    /**
     * Forwards commands from the session wrapper to the viewer host. Stop goes through stopByUser,
     * which also closes the viewer and ends the session.
     */
    private static final VaultSessionPlayer.Host sessionHost = new VaultSessionPlayer.Host() {
        @Override
        public void onSessionPlay() {
            Host host = VaultPlaybackSession.host;
            if (host != null) {
                host.play();
            }
        }

        @Override
        public void onSessionSkipToNext() {
            Host host = VaultPlaybackSession.host;
            if (host != null) {
                host.skipToNext();
            }
        }

        @Override
        public void onSessionSkipToPrevious() {
            Host host = VaultPlaybackSession.host;
            if (host != null) {
                host.skipToPrevious();
            }
        }

        @Override
        public void onSessionStop() {
            INSTANCE.stopByUser();
        }
    };

    /**
     * Skipped during the grace period or after end, when there is no player state to show.
     */
    private void refreshService() {
        if (windowOpen && rawPlayer != null) {
            VaultMediaPlaybackService.Companion.refresh();
        }
    }

    /**
     * Immutable state handed to the playback service; playlistPosition is null when the position
     * is out of range.
     */
    public static final class Snapshot {
        private final MediaSession session;
        private final boolean playing;
        private final boolean showsPause;
        private final boolean hasPrevious;
        private final boolean hasNext;
        private final CharSequence title;
        private final String playlistPosition;

        public Snapshot(MediaSession session, boolean playing, boolean showsPause, boolean hasPrevious,
                boolean hasNext, CharSequence title, String playlistPosition) {
            this.session = session;
            this.playing = playing;
            this.showsPause = showsPause;
            this.hasPrevious = hasPrevious;
            this.hasNext = hasNext;
            this.title = title;
            this.playlistPosition = playlistPosition;
        }

        public final MediaSession getSession() {
            return session;
        }

        public final boolean getPlaying() {
            return playing;
        }

        public final boolean getShowsPause() {
            return showsPause;
        }

        public final boolean getHasPrevious() {
            return hasPrevious;
        }

        public final boolean getHasNext() {
            return hasNext;
        }

        public final CharSequence getTitle() {
            return title;
        }

        public final String getPlaylistPosition() {
            return playlistPosition;
        }
    }
}

/*
 * Wraps a Player so a media session sees state the viewer supplies. setMetadata and setNavigation
 * store values and push them at once to every wrapped listener, while the getter overrides and
 * FilteredListener keep the wrapped player's own metadata and command changes from reaching them.
 * Transport calls from a controller are redirected to Host, leaving pause, seeks within the item
 * and other commands to the forwarded player.
 */
package com.calsavel.vaultexplorer.engine

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The viewer's player as the media session sees it: the title and playlist position the session
 * chooses stand in for the file's own metadata, previous/next are offered only as the viewer's
 * navigation allows, and play, the skips and stop from a controller go to [host] instead of the
 * player.
 */
class VaultSessionPlayer(player: Player, private val host: Host) : ForwardingPlayer(player) {
    interface Host {
        fun onSessionPlay()
        fun onSessionSkipToNext()
        fun onSessionSkipToPrevious()
        fun onSessionStop()
    }

    /**
     * Until setMetadata runs, listeners and getMediaMetadata see empty metadata, not the file's.
     */
    private var metadata = MediaMetadata.EMPTY
    private var hasPrevious = false
    private var hasNext = false
    private val listeners = CopyOnWriteArrayList<FilteredListener>()

    fun setMetadata(title: CharSequence, playlistPosition: String?) {
        // The title fills both title and display title, and the position string goes in as
        // subtitle, so a null position leaves no subtitle.
        metadata = MediaMetadata.Builder().setTitle(title).setDisplayTitle(title).setSubtitle(playlistPosition).build()
        listeners.forEach { it.listener.onMediaMetadataChanged(metadata) }
    }

    fun setNavigation(hasPrevious: Boolean, hasNext: Boolean) {
        this.hasPrevious = hasPrevious
        this.hasNext = hasNext
        val commands = availableCommands
        listeners.forEach { it.listener.onAvailableCommandsChanged(commands) }
    }

    override fun getMediaMetadata(): MediaMetadata = metadata

    /**
     * All four previous/next commands are removed first and then added back by flag, so the
     * wrapped player's own playlist never decides them; with hasPrevious true and hasNext false
     * only the two previous commands come back.
     */
    override fun getAvailableCommands(): Player.Commands = super.getAvailableCommands().buildUpon()
        .removeAll(
            Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
        )
        .addIf(Player.COMMAND_SEEK_TO_PREVIOUS, hasPrevious)
        .addIf(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM, hasPrevious)
        .addIf(Player.COMMAND_SEEK_TO_NEXT, hasNext)
        .addIf(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, hasNext)
        .build()

    /**
     * Overridden so the check agrees with the filtered command set rather than the wrapped
     * player's.
     */
    override fun isCommandAvailable(command: Int): Boolean = availableCommands.contains(command)

    override fun play() = host.onSessionPlay()

    override fun seekToNext() = host.onSessionSkipToNext()

    override fun seekToNextMediaItem() = host.onSessionSkipToNext()

    override fun seekToPrevious() = host.onSessionSkipToPrevious()

    override fun seekToPreviousMediaItem() = host.onSessionSkipToPrevious()

    override fun stop() = host.onSessionStop()

    override fun addListener(listener: Player.Listener) {
        val wrapped = FilteredListener(listener)
        listeners += wrapped
        super.addListener(wrapped)
    }

    override fun removeListener(listener: Player.Listener) {
        // A new wrapper is built for removal; it matches the stored one because wrapper equality
        // goes by the inner listener.
        val wrapped = FilteredListener(listener)
        listeners.remove(wrapped)
        super.removeListener(wrapped)
    }

    /** Passes the player's events on, with this player's metadata and commands in place of its own. */
    private inner class FilteredListener(val listener: Player.Listener) : Player.Listener by listener {
        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) = listener.onMediaMetadataChanged(metadata)

        override fun onAvailableCommandsChanged(availableCommands: Player.Commands) =
            listener.onAvailableCommandsChanged(this@VaultSessionPlayer.availableCommands)

        override fun equals(other: Any?) = other is FilteredListener && other.listener == listener

        override fun hashCode() = listener.hashCode()
    }
}

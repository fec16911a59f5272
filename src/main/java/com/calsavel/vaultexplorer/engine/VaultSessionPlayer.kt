package com.calsavel.vaultexplorer.engine

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player

class VaultSessionPlayer(player: Player, private val host: Host) : ForwardingPlayer(player) {
    interface Host {
        fun onSessionPlay()
        fun onSessionSkipToNext()
        fun onSessionSkipToPrevious()
        fun onSessionStop()
    }

    fun setMetadata(title: CharSequence, playlistPosition: String?): Unit = TODO("Playback: a player behind VaultPlaybackSession, its media notification service, the equalizer, the AIFF/AC3 extractors and picture-in-picture")
    fun setNavigation(hasPrevious: Boolean, hasNext: Boolean): Unit = TODO("Playback: a player behind VaultPlaybackSession, its media notification service, the equalizer, the AIFF/AC3 extractors and picture-in-picture")
}

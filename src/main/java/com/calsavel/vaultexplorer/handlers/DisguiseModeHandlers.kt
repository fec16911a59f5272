package com.calsavel.vaultexplorer.handlers

import android.content.Context

class DisguiseModeHandlers {
    companion object {
        fun isDecoyActive(context: Context): Boolean = TODO("Playback: a player behind VaultPlaybackSession, its media notification service, the equalizer, the AIFF/AC3 extractors and picture-in-picture")
    }
}

package com.calsavel.vaultexplorer.util

import android.content.Context

object NotificationLocale {
    fun wrap(context: Context): Context = TODO("Playback: a player behind VaultPlaybackSession, its media notification service, the equalizer, the AIFF/AC3 extractors and picture-in-picture")
}

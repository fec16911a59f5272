package com.calsavel.vaultexplorer

import android.util.Log

/** Gates the app's logging: on when the `VaultExplorer` tag is loggable at DEBUG (`setprop log.tag.VaultExplorer D`). */
object VeLog {
    val enabled: Boolean
        get() = Log.isLoggable("VaultExplorer", Log.DEBUG)
}

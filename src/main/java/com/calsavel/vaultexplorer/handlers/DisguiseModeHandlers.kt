package com.calsavel.vaultexplorer.handlers

import android.content.Context

/** Decoy (disguise) mode: while active, what the app shows outside itself passes for a plain file manager. */
class DisguiseModeHandlers {
    companion object {
        private const val PREFS = "disguise_mode"
        private const val KEY_DECOY_ACTIVE = "decoy_active"

        fun isDecoyActive(context: Context): Boolean =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DECOY_ACTIVE, false)

        fun setDecoyActive(context: Context, active: Boolean) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_DECOY_ACTIVE, active)
                .apply()
        }
    }
}

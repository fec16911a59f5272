package com.calsavel.vaultexplorer.util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Notifications are built outside any activity, so they would follow the system language; this
 * localizes them against the user's in-app language choice instead (kept in SharedPreferences).
 */
object NotificationLocale {
    private const val PREFS = "notification_locale"
    private const val KEY_LANGUAGE = "language_tag"

    /** Stores the in-app language as a BCP 47 tag ("de", "pt-BR"); null or blank follows the system. */
    fun setLanguage(context: Context, languageTag: String?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_LANGUAGE, languageTag?.takeIf { it.isNotBlank() })
            .apply()
    }

    /** [context] with its resources in the in-app language; [context] itself when none is chosen. */
    fun wrap(context: Context): Context {
        val tag = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null)
            ?: return context
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale.forLanguageTag(tag))
        return context.createConfigurationContext(config)
    }
}

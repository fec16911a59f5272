package com.calsavel.vaultexplorer.automation

import android.content.Context
import android.content.SharedPreferences

/**
 * What automation keeps between an intent and its worker: the queued action payloads (one per
 * payload id, read once) and the API token the user set, which every automation intent must carry.
 */
object AutomationSettings {
    private const val PREFS_NAME = "vault_automation"
    private const val PENDING_PREFIX = "pending_action_"
    private const val KEY_API_TOKEN = "api_token"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** True once the payload is written to disk, so the worker can read it in another process start. */
    fun storePendingActionPayload(context: Context, payloadId: String, json: String): Boolean =
        prefs(context).edit().putString(PENDING_PREFIX + payloadId, json).commit()

    /** The payload, removed as it is read: a second call for the same id gets null. */
    fun consumePendingActionPayload(context: Context, payloadId: String): String? = synchronized(this) {
        val prefs = prefs(context)
        val json = prefs.getString(PENDING_PREFIX + payloadId, null)
        if (json != null) prefs.edit().remove(PENDING_PREFIX + payloadId).commit()
        json
    }

    fun clearPendingActionPayload(context: Context, payloadId: String) {
        prefs(context).edit().remove(PENDING_PREFIX + payloadId).commit()
    }

    /** The token automation intents must carry as api_token; null while the user has set none. */
    fun getApiToken(context: Context): String? = prefs(context).getString(KEY_API_TOKEN, null)

    /** Sets the token; null or empty turns automation off. */
    fun setApiToken(context: Context, token: String?) {
        prefs(context).edit().apply {
            if (token.isNullOrEmpty()) remove(KEY_API_TOKEN) else putString(KEY_API_TOKEN, token)
        }.commit()
    }
}

/*
 * Saves an automation intent's action and a fixed set of typed extras as JSON under a fresh random
 * ID, and later rebuilds an equivalent intent from that ID. persist hands the JSON to
 * AutomationSettings, consume looks it up there by the same ID, and clear forwards the ID to
 * clearPendingActionPayload. Only extras whose runtime type matches the set their key belongs to
 * survive the round trip.
 */
package com.calsavel.vaultexplorer.automation;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

import kotlin.collections.SetsKt;

public final class VaultAutomationActionPayload {
    public static final VaultAutomationActionPayload INSTANCE = new VaultAutomationActionPayload();
    /**
     * Keys copied as strings; a value of another type under one of these keys, such as a string
     * array, is left out.
     */
    private static final Set<String> stringKeys = SetsKt.setOf(new String[]{
            "api_token",
            "vault_uri",
            "password",
            "keyfile_uris",
            "source_path",
            "dest_path",
            "vault_path",
            "pattern",
            "exclude_pattern",
            "camera_facing",
            "video_quality",
            "audio_quality"});
    /**
     * Keys copied only when the extra is a boxed Integer, so a string "5" under pim is dropped
     * here.
     */
    private static final Set<String> intKeys = SetsKt.setOf(new String[]{
            "tier",
            "pim",
            "cipher_id",
            "hash_id",
            "segment_minutes"});
    private static final Set<String> booleanKeys = SetsKt.setOf(new String[]{
            "read_only",
            "delete_source",
            "recursive",
            "stream_mode",
            "record_audio"});

    private VaultAutomationActionPayload() {
    }

    public final String persist(Context context, Intent actionIntent) {
        try {
            String payloadId = UUID.randomUUID().toString();
            JSONObject json = new JSONObject()
                    .put("action", actionIntent.getAction());
            BaseBundle extras = actionIntent.getExtras();
            // extras is null when the intent carries none; every key is then skipped and only the
            // action is stored.
            for (String key : stringKeys) {
                if (extras != null) {
                    Object value = extras.get(key);
                    if (value != null) {
                        String stringValue = value instanceof String ? (String) value : null;
                        if (stringValue != null) {
                            json.put(key, stringValue);
                        }
                    }
                }
            }

            for (String key : intKeys) {
                if (extras != null) {
                    Object value = extras.get(key);
                    Integer intValue = value instanceof Integer ? (Integer) value : null;
                    if (intValue != null) {
                        json.put(key, intValue.intValue());
                    }
                }
            }

            for (String key : booleanKeys) {
                if (extras != null) {
                    Object value = extras.get(key);
                    Boolean booleanValue = value instanceof Boolean ? (Boolean) value : null;
                    if (booleanValue != null) {
                        json.put(key, booleanValue.booleanValue());
                    }
                }
            }

            // segment_minutes also goes through parseSegmentMinutes, and a positive result
            // overwrites whatever the int loop wrote; a result of zero or less leaves that earlier
            // value, if any, in place.
            int segmentMinutes = VaultAutomationReceiver.Companion.parseSegmentMinutes$app_release(
                    extras != null ? extras.get("segment_minutes") : null);
            if (segmentMinutes > 0) {
                json.put("segment_minutes", segmentMinutes);
            }

            // Returns null instead of the ID when the store reports failure, so callers must check
            // for null before using the ID.
            return AutomationSettings.INSTANCE.storePendingActionPayload(context, payloadId, json.toString()) ? payloadId : null;
        } catch (Throwable error) {
            // JSONObject.put declares the checked JSONException; it is rethrown as is rather than
            // wrapped.
            throw rethrowUnchecked(error);
        }
    }

    public final Intent consume(Context context, String payloadId) {
        String payloadJson = AutomationSettings.INSTANCE.consumePendingActionPayload(context, payloadId);
        if (payloadJson == null) {
            return null;
        } else {
            try {
                JSONObject json = new JSONObject(payloadJson);
                String action = json.optString("action");
                // optString yields an empty string for a missing action, which is treated the same
                // as no payload.
                action = action.length() > 0 ? action : null;
                if (action == null) {
                    return null;
                } else {
                    Intent intent = new Intent(action);
                    for (String key : stringKeys) {
                        if (json.has(key)) {
                            intent.putExtra(key, json.getString(key));
                        }
                    }

                    for (String key : intKeys) {
                        if (json.has(key)) {
                            // A value that cannot be read as the key's type throws, and the catch
                            // below turns the whole result into null rather than a partial intent.
                            intent.putExtra(key, json.getInt(key));
                        }
                    }

                    for (String key : booleanKeys) {
                        if (json.has(key)) {
                            intent.putExtra(key, json.getBoolean(key));
                        }
                    }

                    return intent;
                }
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    public final void clear(Context context, String payloadId) {
        AutomationSettings.INSTANCE.clearPendingActionPayload(context, payloadId);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

package com.calsavel.vaultexplorer.automation;

import android.content.Context;
import android.os.PowerManager;

public final class BackgroundStartAdvice {
    private static final String BATTERY_HINT =
            "Set VaultExplorer's battery usage to Unrestricted (Settings > Apps > " +
            "VaultExplorer > Battery) so Android lets it run when an automation starts it in " +
            "the background.";

    public static final BackgroundStartAdvice INSTANCE = new BackgroundStartAdvice();

    private BackgroundStartAdvice() {
    }

    // True when the user has exempted VaultExplorer from battery optimization, or when the
    // power service is unavailable.
    public final boolean isUnrestricted(Context context) {
        PowerManager powerManager = context.getSystemService(PowerManager.class);
        // A missing power service counts as unrestricted, so no battery hint is added when the
        // exemption can't be checked.
        return powerManager == null || powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    // Appends the keep-alive failure note to the given message, plus the battery hint when
    // the app is still battery-optimized.
    public final String keepAliveNotStartedMessage(Context context, String baseMessage) {
        // String.concat throws NullPointerException on a null baseMessage. The note is appended
        // directly, so baseMessage should not end with punctuation.
        String message = baseMessage.concat(", but the keep-alive service could not start, so the " +
                "vault may re-lock if Android stops the app");
        if (isUnrestricted(context)) {
            return message;
        }
        // The ". " joins the hint on as a second sentence.
        return message + ". " + BATTERY_HINT;
    }

    // User-facing message for blocked foreground work, adding the battery-optimization hint
    // only when that exemption is missing.
    public final String foregroundWorkBlockedMessage(Context context) {
        String message = "Android refused to start foreground work for this action while " +
                "the app was in the background";
        if (isUnrestricted(context)) {
            return message;
        }
        return message + ". " + BATTERY_HINT;
    }
}

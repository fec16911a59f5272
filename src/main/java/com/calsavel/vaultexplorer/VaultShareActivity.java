/*
 * Keeps read access to content shared into the app and ties this activity's lifetime to its own
 * task. Each incoming share intent, at creation or as a new intent, first has the read grants on
 * its shared URIs made persistent, and only then reaches the MainActivity base class. Back presses
 * and every finish() call remove the whole task. On destroy, both share bridges are emptied and
 * their channels detached before the base class tears down.
 */
package com.calsavel.vaultexplorer;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.calsavel.vaultexplorer.bridge.IncomingShareBridge;
import com.calsavel.vaultexplorer.bridge.LocalIncomingShareBridge;

import java.util.ArrayList;
import java.util.List;

import androidx.activity.OnBackPressedCallback;

/**
 * Dedicated activity for external share intents (ACTION_SEND / ACTION_SEND_MULTIPLE).
 * Back navigation and finish() remove the whole task.
 */
public final class VaultShareActivity extends MainActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate, so the grants are already persistent when the base
        // class first sees the launching intent.
        takeIncomingUriPermissions(getIntent());

        super.onCreate(savedInstanceState);

        // Registered with this activity as lifecycle owner, so it is dropped when the activity is
        // destroyed; it is enabled from the start and replaces default back handling.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishAndRemoveTask();
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        takeIncomingUriPermissions(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onDestroy() {
        // Both bridges are emptied and unhooked from their channels before super.onDestroy, so no
        // share data or channel from this session stays referenced by the bridge singletons.
        IncomingShareBridge.clear();
        LocalIncomingShareBridge.clear();
        IncomingShareBridge.INSTANCE.setChannel(null);
        LocalIncomingShareBridge.INSTANCE.setChannel(null);
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Overriding finish means every caller, including base-class code, also removes the task
        // instead of only closing the activity.
        finishAndRemoveTask();
    }

    /** Persists read access to every URI shared with a read grant (extras and clip data). */
    private void takeIncomingUriPermissions(Intent intent) {
        // A null intent, a null action or any action other than the two send actions leaves
        // everything unchanged.
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;
        if (!(action.equals(Intent.ACTION_SEND)
                || action.equals(Intent.ACTION_SEND_MULTIPLE))) return;
        // Without a read grant flag there is nothing that could be made persistent, so no URI is
        // tried.
        if ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) return;

        List<Uri> uris = new ArrayList<>();
        if (action.equals(Intent.ACTION_SEND)) {
            // API 33 and later use the typed getter; older releases fall back to the untyped one.
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                    : intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) uris.add(uri);
        } else {
            List<Uri> list = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)
                    : intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) uris.addAll(list);
        }
        // Clip data is scanned in addition to EXTRA_STREAM, and duplicates are not removed, so a
        // URI present in both is attempted twice.
        ClipData clip = intent.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) uris.add(uri);
            }
        }
        for (Uri uri : uris) {
            try {
                // A URI whose grant cannot be persisted throws SecurityException; it is ignored so
                // the remaining URIs are still tried.
                getContentResolver().takePersistableUriPermission(
                        uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {}
        }
    }
}

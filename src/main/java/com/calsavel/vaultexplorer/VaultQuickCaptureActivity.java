package com.calsavel.vaultexplorer;

import android.content.Intent;
import android.os.Bundle;

import com.calsavel.vaultexplorer.bridge.QuickCaptureBridge;

import androidx.activity.OnBackPressedCallback;

/**
 * Quick capture entry point built on {@link MainActivity}: pending capture
 * requests are handed to {@link QuickCaptureBridge} on creation and on each
 * new intent, and leaving the activity removes its task.
 */
public final class VaultQuickCaptureActivity extends MainActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pending capture requests are handed over as soon as the activity exists.
        QuickCaptureBridge.deliver();
        // Back leaves the whole task, not just this activity.
        getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    VaultQuickCaptureActivity.this.finishAndRemoveTask();
                }
            });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A relaunch into the existing instance delivers again.
        QuickCaptureBridge.deliver();
    }

    @Override
    public void onDestroy() {
        // The bridge is cleared and its channel detached before teardown.
        QuickCaptureBridge.clear();
        QuickCaptureBridge.INSTANCE.setChannel(null);
        super.onDestroy();
    }

    @Override
    public void finish() {
        finishAndRemoveTask();
    }
}

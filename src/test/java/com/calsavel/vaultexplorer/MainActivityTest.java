/*
 * Launches MainActivity under Robolectric and calls its pip method channel through Launcher:
 * isSupported must reply success and an unknown method notImplemented, which shows the channel is
 * registered by the time the activity has started.
 */
package com.calsavel.vaultexplorer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersTheChannels() {
        Activity activity = Launcher.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Launcher.Reply supported = Launcher.call(activity, "com.calsavel.vaultexplorer/pip", "isSupported", null);
        assertEquals("success", supported.kind);
        assertEquals("notImplemented",
                Launcher.call(activity, "com.calsavel.vaultexplorer/pip", "noSuchMethod", null).kind);
    }
}

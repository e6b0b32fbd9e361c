package com.soltarix.android.host;

import android.provider.Settings;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Host set-up, not a test: every device has an ANDROID_ID, Robolectric's has none. The app's server
 * requests read it from MainApp.onCreate on, so the host gets one before the Application is made.
 */
public final class DeviceSettings implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        // Put in before the Application is created, so MainApp.onCreate already finds it. Any
        // fixed value works.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }
}

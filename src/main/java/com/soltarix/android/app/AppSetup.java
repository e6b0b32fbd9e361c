package com.soltarix.android.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.soltarix.android.settings.AppSettings;

/**
 * App-wide start-up, run first by the controller: creates the configuration and settings
 * singletons that the store, news and storage code read, and answers whether a network is
 * connected.
 */
public final class AppSetup {
    private static AppSetup instance;

    private final ConnectivityManager connectivityManager;

    private AppSetup(Context context) {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The configuration is made only once, so a config created earlier is kept.
     */
    public static void init(Context context) {
        // Replaced on every call, unlike the configuration, so the connectivity manager comes from
        // the latest context.
        instance = new AppSetup(context);
        if (AppConfig.instance == null)
            AppConfig.instance = new AppConfig(context);
        // Called only for its side effect of creating the settings singleton.
        AppSettings.getInstance(context);
    }

    public static AppSetup getInstance() {
        return instance;
    }

    /**
     * True while the active network is connected; this is read at the call, not tracked.
     */
    public boolean isOnline() {
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        NetworkInfo activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}

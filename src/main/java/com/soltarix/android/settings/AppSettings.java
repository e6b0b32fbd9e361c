package com.soltarix.android.settings;

import android.content.Context;

import com.soltarix.android.app.AppConfig;
import com.soltarix.android.store.DummyStore;
import com.soltarix.android.store.StoreManager;

/**
 * App settings read from the configuration: where the content is stored, whether real in-app
 * purchases exist, and the configuration report for the debug screen.
 */
public final class AppSettings {
    public static AppSettings instance;

    /**
     * True puts the content in the public Downloads folder instead of the app's files dir; it is
     * the configuration's public dir switch.
     */
    public boolean useExternalStorage;

    private AppSettings(Context context) {
        // Copied once when the instance is made, so later changes to the configuration are not
        // seen here.
        this.useExternalStorage = AppConfig.instance.publicDirSwitch;
    }

    /**
     * Made on the first call, so AppConfig.instance must be set by then. The context of later
     * calls is ignored.
     */
    public static AppSettings getInstance(Context context) {
        if (instance == null)
            instance = new AppSettings(context);
        return instance;
    }

    /**
     * In-app billing is unavailable when the store in use is the DummyStore, which only simulates
     * the shop.
     */
    public boolean isInAppUnavailable() {
        // StoreManager.instance must be set before this is called.
        return StoreManager.instance.store instanceof DummyStore;
    }

    /**
     * The HTML configuration report shown first on the debug screen.
     */
    public String getDeviceInfo() {
        return AppConfig.instance.getConfigurationReport();
    }
}

package com.soltarix.android.app;

import android.content.Context;

import com.soltarix.android.utils.config.AppConfiguration;

/**
 * The app's configuration singleton. The Google store is selected, so purchases go through the
 * billing service; unlockAllKey, license and the debug hooks stay null in a release build.
 */
public final class AppConfig extends AppConfiguration {

    /**
     * Assigned by AppSetup.init only while null, so a config set earlier is kept; getInstance
     * returns null until then.
     */
    public static AppConfig instance;

    /** A non-null key unlocks every store item. */
    public Object unlockAllKey;
    /** Premium license; without one the user is not premium. */
    public License license;
    public Object delegate;
    public Object debugConfig;
    public Object simulator;

    public interface License {
        boolean isUnlocked();
    }

    public AppConfig(Context context) {
        super(context);
    }

    public static AppConfig getInstance() {
        return instance;
    }

    @Override
    protected StoreType detectStore() {
        // Fixed, so the store choice never depends on the device.
        return StoreType.GOOGLE_STORE;
    }

    @Override
    public String getGooglePublicKey() {
        return null;
    }

    @Override
    public String getSamsungAppId() {
        return null;
    }

    /** Store codes are prefixed with this value and a dot, e.g. "<package>.wurli". */
    public String getSkuPrefix() {
        return getAppId();
    }

    /** The folder under the files dir that holds the menu and the store files. */
    public String getFolderName() {
        // AppInfo.getAppName returns this too, so the menu and the store share one folder.
        return getAppName();
    }
}

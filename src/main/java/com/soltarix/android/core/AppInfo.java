package com.soltarix.android.core;

import android.content.Context;

import com.soltarix.android.app.AppConfig;

/**
 * Names of the app as the native menu uses them, taken from the app's configuration: the app name
 * is the folder that holds the menu and store files (the same one the store reads), and the app
 * code names the bundled menu zip "com.soltarix.<code>.app.zip".
 */
public final class AppInfo {

    public static AppInfo instance;

    /**
     * The context is not used. The instance keeps no state and reads AppConfig on each call, so
     * AppSetup.init must run first.
     */
    public static AppInfo getInstance(Context context) {
        if (instance == null) {
            instance = new AppInfo();
        }
        return instance;
    }

    public String getAppName() {
        return AppConfig.getInstance().getFolderName();
    }

    public String getAppCode() {
        return AppConfig.getInstance().getFormattedName();
    }
}

package com.soltarix.android.nativemenu;

import android.content.Context;

import com.soltarix.android.utils.config.Preferences;

/**
 * Retrieves and saves whether the menu still needs to be unzipped
 *
 */
public final class UnzipPreferences extends Preferences {

    public UnzipPreferences(Context context) {
        super(context);
    }

    public final void setNeedUnzip(boolean flag) {
        editor.putBoolean("NEED_UNZIP_MENU", flag);
        // commit() writes synchronously, so the flag is on disk before returning.
        editor.commit();
    }

    public final boolean getNeedUnzip() {
        // Defaults to true, so a fresh install unzips on first run.
        return reader.getBoolean("NEED_UNZIP_MENU", true);
    }
}

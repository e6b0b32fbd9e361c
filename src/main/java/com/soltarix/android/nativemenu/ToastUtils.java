package com.soltarix.android.nativemenu;

import android.content.Context;
import android.widget.Toast;

import com.soltarix.android.app.AppConfig;

/**
 * Class that handles shows toast messages
 *
 */
public final class ToastUtils {

    public static void showToast(Context context, String text) {
        // Toasts appear only when a debug config exists; otherwise the call does nothing.
        if (AppConfig.getInstance().debugConfig != null) {
            // only display this in debug mode
            Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
            toast.show();
        }
    }
}

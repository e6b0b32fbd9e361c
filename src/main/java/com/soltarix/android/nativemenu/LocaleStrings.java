/*
 * Returns UI labels picked by the default locale's language. Chinese text is used when that
 * language is "zh" and English otherwise. The version label also reads the package's version name
 * and version code.
 */
package com.soltarix.android.nativemenu;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class LocaleStrings {

    /**
     * Starts from the unknown-version label and replaces it with the prefix, version name and code
     * in the form "Ver 1.2 (12)". On NameNotFoundException the unknown-version label is returned.
     */
    public static String getVersionLabel(final Context context) {
        String ver = isChineseLocale() ? "\u672A\u77E5\u7248\u672C" : "Ver unknown";
        try {
            final PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            final String vn = pkgInfo.versionName;
            final int vc = pkgInfo.versionCode;
            ver = (isChineseLocale() ? "\u7248\u672C" : "Ver") + " " + vn + " (" + vc + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ver;
    }

    /**
     * Matches only the bare language code, so every "zh" region and script shares the Chinese
     * labels.
     */
    public static boolean isChineseLocale() {
        return java.util.Locale.getDefault().getLanguage().equals("zh");
    }

    public static String getCancelLabel() {
        return isChineseLocale() ? "\u53D6\u6D88" : "Cancel";
    }

    public static String getInAppsLabel() {
        return isChineseLocale() ? "\u8F6F\u4EF6\u5185\u8D2D"  : "In-Apps";
    }
}

package com.soltarix.android.nativemenu;

import android.content.Context;
import android.graphics.Color;

/**
 * Utility class that deals with color
 *
 */
public final class ColorUtils {

    /**
     * Returns the color resource given the color name
     *
     * @param c the current application context
     * @param resourceName the color resource name
     * @param defaultColor the color code in hex value
     *
     * @return the color value
     */
    public static int resolveColor(Context c, String resourceName, String defaultColor) {
        // getIdentifier returns 0 when no color resource has that name.
        int id = c.getResources().getIdentifier(resourceName, "color", c.getPackageName());

        // Falls back to parsing the hex string, which throws on malformed input.
        return (id > 0) ? c.getResources().getColor(id) : Color.parseColor(defaultColor);
    }

}

/*
 * Holds a link's label, position, url and icon as public fields.
 */
package com.soltarix.android.nativemenu;

public final class LinkInfo {
    public String label;
    public int position;
    public String url;
    public String icon;
}

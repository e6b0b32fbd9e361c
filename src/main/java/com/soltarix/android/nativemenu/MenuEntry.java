/*
 * Holds one menu node: its action, a back action that leads to its parent, a display order, a type
 * code and its child nodes. It also holds the per-purchase image, description, audio and in-app
 * code lists that the menu loader fills.
 */
package com.soltarix.android.nativemenu;

import java.util.ArrayList;

/**
 * POJO for menu items
 */
public final class MenuEntry {
    public long id;
    public String action;
    public String backAction;
    public String title;
    public String productCode;
    public int order;
    public int type = 1000;
    public String imageUrl;
    public String note;
    public String price;
    public int audioIndex = 0;

    public ArrayList<MenuEntry> children = new ArrayList<MenuEntry>();

    public ArrayList<String> images = new ArrayList<String>();
    public ArrayList<String> descriptions = new ArrayList<String>();
    public ArrayList<String> audioUrls = new ArrayList<String>();
    public ArrayList<String> audioTitles = new ArrayList<String>();
    public ArrayList<String> inAppCodes = new ArrayList<String>();

    /**
     * Gets description text as HTML
     *
     * @return The HTML description
     */
    public final String getDescriptionHtml() {
        // Joins the descriptions with "<p>" between entries but not after the last one, then turns
        // each newline into "<br>". For example, ["a\nb", "c"] gives "a<br>b<p>c", and an empty
        // list gives "".
        String text = "";
        for (int i = 0; i < descriptions.size(); ++i) {

            text += descriptions.get(i);

            if (i < descriptions.size() - 1) {
                text += "<p>";
            }
        }
        return text.replace("\n", "<br>");
    }

    public final String getCurrentAudioUrl() {
        // audioIndex must lie inside audioUrls. With the default index 0 and an empty list, get
        // throws IndexOutOfBoundsException.
        return audioUrls.get(audioIndex);
    }
}

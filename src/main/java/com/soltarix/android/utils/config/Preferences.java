/*
 * Wraps the app's private SharedPreferences file, named after the package, with typed getters and
 * setters for news counts, auto-sleep, username, registration state, cached news JSON, hardware
 * item ids, opened news ids, hardware info and the analytics switch. One Editor is created at
 * construction and reused, and every setter puts its value and commits at once. Lists are kept as
 * single strings, with hardware item ids joined by ";" and opened news ids by "_".
 */
package com.soltarix.android.utils.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.soltarix.android.utils.HardwareInfo;
import com.soltarix.android.utils.JsonHelper;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class Preferences {
    protected SharedPreferences reader;
    protected SharedPreferences.Editor editor;

    public Preferences(Context context) {
        this.reader = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Because each setter commits right away, nothing stays pending in this shared Editor
        // between calls.
        this.editor = this.reader.edit();
    }

    public final void saveNewsCount(int id, int count) {
        // One key per id: id 7 is stored under "NEWS_COUNT_FOR_ID#7", and an id never saved reads
        // 0.
        this.editor.putInt("NEWS_COUNT_FOR_ID#" + String.valueOf(id), count);
        // commit writes to disk synchronously on the calling thread.
        this.editor.commit();
    }

    public final int getNewsCount(int id) {
        return this.reader.getInt("NEWS_COUNT_FOR_ID#" + String.valueOf(id), 0);
    }

    public final void saveAutoSleep(boolean autoSleep) {
        this.editor.putBoolean("AUTO_SLEEP", autoSleep);
        this.editor.commit();
    }

    public final boolean isAutoSleep() {
        return this.reader.getBoolean("AUTO_SLEEP", false);
    }

    public final void saveUsername(String username) {
        this.editor.putString("USERNAME", username);
        this.editor.commit();
    }

    public final String getUsername() {
        return this.reader.getString("USERNAME", null);
    }

    public final void markRegistered() {
        this.editor.putBoolean("REGISTERED", true);
        this.editor.commit();
    }

    public final boolean isRegistered() {
        return this.reader.getBoolean("REGISTERED", false);
    }

    public final void saveOldNewsJson(String jsonResponse) {
        this.editor.putString("OLD_NEWS_XML_RESPONSE", jsonResponse);
        this.editor.commit();
    }

    public final String getOldNewsJson() {
        return this.reader.getString("OLD_NEWS_XML_RESPONSE", null);
    }

    public final void saveHardwareItems(String[] productIds) {
        // Merges into the stored list: existing ids keep their order and new non-empty ids are
        // appended once. Example: stored "a;b" with input {"b", "", "c", "c"} saves "a;b;c".
        ArrayList<String> items = this.getHardwareItems();

        for (String productId : productIds) {
            // items grows inside the loop, so a second "c" in the same input is already present
            // and skipped; a null entry throws at isEmpty.
            if (items.contains(productId) == false && productId.isEmpty() == false)
                items.add(productId);
        }

        String serialized = "";
        // ";" is written only between items, so the string has no trailing separator.
        for (int i = 0; i < items.size(); i++) {
            serialized += items.get(i);
            if (i < items.size() - 1)
                serialized += ";";
        }

        editor.putString(Keys.HARDWARE_ITEMS, serialized);
        editor.commit();
    }

    /**
     * With nothing stored this returns an empty list.
     */
    public final ArrayList<String> getHardwareItems() {
        // split drops trailing empty strings, and remove("") below deletes only the first empty
        // entry.
        String[] serialized = this.reader.getString(Keys.HARDWARE_ITEMS, "").split(";");
        ArrayList<String> items = new ArrayList<String>(Arrays.asList(serialized));
        // "" splits into one empty id
        items.remove("");

        return items;
    }

    public final void saveOpenedNewsIds(ArrayList<Integer> ids) {
        String serialized = "";

        // Example: [3, 12, 5] is stored as "3_12_5"; an empty list stores "".
        for (int i = 0; i < ids.size(); i++) {
            serialized += String.valueOf(ids.get(i));
            if (i < ids.size() - 1)
                serialized += "_";
        }

        editor.putString(Keys.NEWS_OPENED_IDS, serialized);
        editor.commit();
    }

    public final ArrayList<Integer> getOpenedNewsIds() {
        String serialized = this.getOpenedNewsIdsString();
        ArrayList<Integer> ids = new ArrayList<Integer>();

        for (String idString : serialized.split("_")) {
            // Empty pieces are skipped, so "" yields an empty list; a non-numeric piece throws
            // NumberFormatException.
            if (idString.isEmpty() == false)
                ids.add(Integer.parseInt(idString));
        }

        return ids;
    }

    public final String getOpenedNewsIdsString() {
        return this.reader.getString(Keys.NEWS_OPENED_IDS, "");
    }

    public final void saveHardwareInfos(HardwareInfo[] hws) {
        // The JSON is stored as is; getHardwareInfosJson returns it unchanged for ServerRequest to
        // Base64-encode.
        String json = JsonHelper.toJson(hws);

        editor.putString(Keys.HARDWARE_INFOS, json);
        editor.commit();
    }

    public final HardwareInfo[] getHardwareInfos() {
        String json = this.reader.getString(Keys.HARDWARE_INFOS, null);
        // A missing or empty value gives null, not an empty array.
        if (json == null || json.isEmpty())
            return null;

        return JsonHelper.fromJson(json, HardwareInfo[].class);
    }

    public final String getHardwareInfosJson() {
        return this.reader.getString(Keys.HARDWARE_INFOS, null);
    }

    public final boolean isAnalyticsEnabled() {
        // Analytics default to on: a missing key reads true.
        return this.reader.getBoolean(Keys.ENABLE_ANALYTICS, true);
    }

    /**
     * Key names for the list, hardware and analytics entries; the other getters and setters use
     * literal keys inline.
     */
    protected final class Keys {
        public static final String NEWS_OPENED_IDS = "NEWS_OPENED_IDS";
        public static final String HARDWARE_ITEMS = "HW_ITEMS";
        public static final String ENABLE_ANALYTICS = "ENABLE_ANALYTICS";
        public static final String HARDWARE_INFOS = "HARDWARE_INFOS";
    }
}

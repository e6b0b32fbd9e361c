/*
 * Converts JSON catalog text into lists of InstrumentInfo, one per element of a named top-level
 * array: instruments, controls with numeric ranges, or demo songs with durations. On a
 * JSONException the error is printed and the entries built before it are returned, so a missing
 * array yields an empty list and a bad element a partial one.
 */
package com.soltarix.android.grandpianofree.core;

import java.util.ArrayList;

import com.soltarix.android.grandpianofree.support.ResourceLookup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CatalogParser {

    public static ArrayList<InstrumentInfo> parseInstruments(String jsonText) {
        ArrayList<InstrumentInfo> instrumentInfoList = new ArrayList<InstrumentInfo>();
        try {
            JSONObject json = new JSONObject(jsonText);
            JSONArray jsonArray = json.getJSONArray("instruments");
            for (int i = 0; i < jsonArray.length(); ++i){
                JSONObject obj = jsonArray.getJSONObject(i);
                InstrumentInfo instrumentInfo = new InstrumentInfo();
                // Instruments take their id from "index", while controls and demo songs use "id".
                instrumentInfo.id = obj.getInt("index");
                instrumentInfo.title = obj.getString("title");
                instrumentInfo.imageResId = ResourceLookup.getIconResId("gallery_" + obj.getString("image"));
                // Example: title "Kid's Soft+Bright" becomes "kids soft+bright" after lowercasing
                // and dropping apostrophes, then "kids_soft_bright", giving the resource name
                // "gallery_kids_soft_bright_label_on"; spaces, plus signs and hyphens all map to
                // underscores.
                instrumentInfo.labelResId = ResourceLookup.getIconResId("gallery_" + instrumentInfo.title.toLowerCase().replace("'", "").replace(" ", "_").replace("+", "_").replace("-", "_") + "_label_on");
                instrumentInfo.inAppCode = obj.getString("pack");
                instrumentInfoList.add(instrumentInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return instrumentInfoList;
    }

    public static ArrayList<InstrumentInfo> parseControls(String jsonText) {
        ArrayList<InstrumentInfo> controlInfoList = new ArrayList<InstrumentInfo>();
        try {
            JSONObject json = new JSONObject(jsonText);
            JSONArray jsonArray = json.getJSONArray("controlslist");
            for (int i = 0; i < jsonArray.length(); ++i){
                JSONObject obj = jsonArray.getJSONObject(i);
                InstrumentInfo instrumentInfo = new InstrumentInfo();
                instrumentInfo.id = obj.getInt("id");
                instrumentInfo.title = obj.getString("title");
                // Limits are read as strings and parsed here, so a non-numeric value throws
                // NumberFormatException, which the JSONException handler does not catch.
                instrumentInfo.minValue = Float.parseFloat(obj.getString("min"));
                instrumentInfo.maxValue = Float.parseFloat(obj.getString("max"));
                controlInfoList.add(instrumentInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return controlInfoList;
    }

    public static ArrayList<InstrumentInfo> parseDemoSongs(String jsonText) {
        ArrayList<InstrumentInfo> songsInfoList = new ArrayList<InstrumentInfo>();
        try {
            JSONObject json = new JSONObject(jsonText);
            JSONArray jsonArray = json.getJSONArray("demosongs");
            for (int i = 0; i < jsonArray.length(); ++i){
                JSONObject obj = jsonArray.getJSONObject(i);
                InstrumentInfo instrumentInfo = new InstrumentInfo();
                instrumentInfo.id = obj.getInt("id");
                instrumentInfo.title = obj.getString("title");
                // Durations are kept as the given strings, with no parsing.
                instrumentInfo.musicalDuration = obj.getString("musicalduration");
                instrumentInfo.absoluteDuration = obj.getString("absoluteduration");
                songsInfoList.add(instrumentInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return songsInfoList;
    }
}

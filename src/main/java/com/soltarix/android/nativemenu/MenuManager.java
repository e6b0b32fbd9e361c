/*
 * Builds a map of menu entries from three JSON files in the menu directory: home, store and
 * purchases catalog. It then answers lookups by action. populate clears the map, resets a shared
 * order counter and loads home, then store, then purchases. Each stage reads entries that earlier
 * stages put in the map. Each new entry takes the current counter as its order, and most then
 * advance it, so order follows load sequence. In-app entries are keyed by product code and the
 * rest by action, while footer entries sit in a separate list.
 */
package com.soltarix.android.nativemenu;

import android.content.Context;

import com.soltarix.android.app.AppConfig;
import com.soltarix.android.core.AppInfo;
import com.soltarix.android.utils.FileJsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles parsing and loading of the Menu json files, providing the menu items to present on the menu
 */
public final class MenuManager {

    /**
     * Gets a notice after each load stage. When this is null, notices are skipped.
     */
    public DataChangeListener listener;
    public Context context;
    /**
     * A put with an existing key replaces the earlier entry, so two categories with the same
     * action keep only the later one.
     */
    public HashMap<String, MenuEntry> itemsByAction = null;
    /**
     * Set only by loadFooter and not cleared by populate, so a reload without a store file keeps
     * the earlier list.
     */
    public ArrayList<MenuEntry> footerItems;
    private MenuPaths paths = null;
    /**
     * Next order value to hand out; populate sets it back to zero.
     */
    private int orderCounter = 0;
    /**
     * True while no populate is running; populate clears it for the duration of a load.
     */
    private boolean loaded = true;

    /**
     * Loads the menu at once. listener is still null here, so this first load sends no notices.
     */
    public MenuManager(Context con) {
        this.context = con;
        this.itemsByAction = new HashMap<String, MenuEntry>();
        this.paths = new MenuPaths(this.context);
        populate(con);
    }

    /**
     * Adds the debug entry only when a debug config exists. It takes the current order, then
     * advances it.
     */
    private void addDebugItem() {
        if (AppConfig.getInstance().debugConfig != null) {
            MenuEntry debugItem = new MenuEntry();
            debugItem.title = "Developer debug";
            debugItem.action = "appevent://debug";
            debugItem.backAction = "appevent://home";
            debugItem.order = orderCounter;
            debugItem.type = 1003;
            itemsByAction.put(debugItem.action, debugItem);
            ++orderCounter;
        }
    }

    private void loadFooter(JSONObject storeObj) throws JSONException {
        boolean hasStore = false;
        JSONArray items = storeObj.getJSONArray("footer");
        footerItems = new ArrayList<MenuEntry>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            MenuEntry menuItem = new MenuEntry();
            menuItem.title = item.getString("name");
            menuItem.action = item.getString("action");
            if (menuItem.action == null || menuItem.action.isEmpty()) {
                menuItem.action = "appurl://store.html";
            }
            menuItem.backAction = "appevent://home";

            footerItems.add(menuItem);
            // Latches to true once any footer entry targets the store page.
            hasStore = "appurl://store.html".equals(menuItem.action ) ? true: hasStore;
        }
        if (!hasStore) {
            MenuEntry menuItem = new MenuEntry();
            menuItem.title = LocaleStrings.getInAppsLabel();
            menuItem.action = "appurl://store.html";
            menuItem.backAction = "appevent://home";

            footerItems.add(0, menuItem);
        }
    }

    /**
     * store must not be null, because its action becomes the restore entry's back action.
     * getBoolean throws when "showrestore" is absent.
     */
    private void addRestoreItem(JSONObject storeObj, MenuEntry store) throws JSONException {
        if (storeObj.getBoolean("showrestore") == true) {
            MenuEntry restoreItem = new MenuEntry();
            restoreItem.title = "Show Restore";
            restoreItem.order = orderCounter;
            restoreItem.type = 1004;
            restoreItem.action = "appevent://restoreinapp";
            restoreItem.images.add(paths.getImagePath("restore_inapp_icon@2x.png"));
            restoreItem.backAction = store.action;

            itemsByAction.put(restoreItem.action, restoreItem);
            ++orderCounter;
        }
    }

    /**
     * Walks the categories tree depth first and puts each category before loading its children.
     * Each category gets an image path, the parent's action as back action, and its name as action
     * when none is given. With no debug config, home keeps order 0, so categories A{A1} and B get
     * orders 0, 1 and 2. An exception ends only the loop of the call that throws it, and entries
     * already put stay.
     */
    private void loadCategories(JSONObject homeObj, String actionForPath) {
        try {
            JSONArray categories = homeObj.optJSONArray("categories");

            if (categories != null) {
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject category = categories.getJSONObject(i);

                    MenuEntry menuItem = new MenuEntry();
                    menuItem.title = category.getString("name");
                    menuItem.order = orderCounter;
                    menuItem.images.add(paths.getImagePath(category.getString("image")));
                    menuItem.action = category.optString("action", menuItem.title);
                    menuItem.backAction = actionForPath;

                    itemsByAction.put(menuItem.action, menuItem);
                    ++orderCounter;
                    loadCategories(category, menuItem.action);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void notifyListener(boolean dataComplete) {
        if (listener != null) {
            listener.notifyDataChange(dataComplete);
        }
    }

    /**
     * Returns what FileJsonUtils parses at path, or null when that gives nothing.
     */
    private static JSONObject loadJsonObject(String path) {
        String logMsg = "Populate: ";

        // try to open and parse file
        File file = new File(path);
        if (!file.exists()) {
            logMsg += path + " not found in menu dir";
        }
        JSONObject obj = FileJsonUtils.loadJsonObject(path);
        if (obj != null) {
            logMsg += "load JSON at path " + path + " with success!";
            return obj;
        }
        return null;
    }

    private void loadHome(Context context) throws JSONException {
        // A new MenuPaths also creates the menu directories.
        MenuPaths temp = new MenuPaths(context);
        String homejsonPath = temp.getHomeJsonPath();
        JSONObject homeObj = loadJsonObject(homejsonPath);

        if (homeObj != null) {
            MenuEntry home = new MenuEntry();
            home.title = homeObj.getString("name");
            home.action = "appevent://home";
            home.backAction = "appevent://closebrowser";
            home.order = orderCounter;

            itemsByAction.put(home.action, home);

            addDebugItem();

            loadCategories(homeObj, home.action);

        } else {
            MenuEntry home = new MenuEntry();
            home.title = AppInfo.instance.getAppName();
            home.action = "appevent://home";
            home.backAction = "appevent://closebrowser";
            home.order = orderCounter;

            itemsByAction.put(home.action, home);

            addDebugItem();
        }



    }

    private void loadSubcategories(JSONObject rootObj, String actionForPath) {
        try {
            JSONArray categories = rootObj.optJSONArray("categories");

            if (categories != null) {
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject category = categories.getJSONObject(i);

                    MenuEntry menuItem = new MenuEntry();
                    menuItem.title = category.optString("name", null);

                    if (menuItem.title == null) {
                        menuItem.title = category.getString("title");
                    }
                    menuItem.order = orderCounter;
                    menuItem.images.add(paths.getImagePath(category.getString("image")));
                    menuItem.action = category.optString("action", "appevent://store-category/" + menuItem.title);
                    menuItem.backAction = actionForPath;
                    menuItem.type = 1001;
                    itemsByAction.put(menuItem.action, menuItem);
                    ++orderCounter;

                    JSONArray inApps = category.optJSONArray("inapps");
                    if (inApps != null) {
                        for (int iter = 0; iter < inApps.length(); ++iter) {
                            String inApp = inApps.getString(iter);

                            MenuEntry menuInAppItem = new MenuEntry();
                            menuInAppItem.productCode = inApp;
                            menuInAppItem.title = inApp;
                            menuInAppItem.type = 1002;
                            if (menuInAppItem.productCode != null && !menuInAppItem.productCode.isEmpty()) {

                                menuInAppItem.action = "buyevent://" + menuInAppItem.productCode;

                                menuItem.inAppCodes.add(menuInAppItem.productCode);
                                itemsByAction.put(menuItem.action, menuItem);
                            } else {
                                menuInAppItem.action = "nullbuyevent";
                            }
                            menuInAppItem.backAction = menuItem.action;
                            menuInAppItem.order = orderCounter;
                            // Keyed by product code, so an empty code still gets an entry and
                            // repeated codes replace one another.
                            itemsByAction.put(menuInAppItem.productCode, menuInAppItem);

                            ++orderCounter;
                        }
                    }

                    // The parent must already be in the map under actionForPath. Otherwise add
                    // throws, and the catch ends this loop.
                    MenuEntry root = itemsByAction.get(actionForPath);
                    root.children.add(menuItem);
                    loadSubcategories(category, menuItem.action);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns what FileJsonUtils parses at path as an array, or null when that gives nothing.
     */
    private static JSONArray loadJsonArray(String path) {
        String logMsg = "Populate: ";

        // try to open and parse file
        File file = new File(path);
        if (!file.exists()) {
            logMsg += path + " not found in menu dir";
        }
        JSONArray obj = FileJsonUtils.loadJsonArray(path);
        if (obj != null) {
            logMsg += "load JSON at path " + path + " with success!";
            return obj;
        }
        return null;

    }

    private void loadStore(Context context) throws JSONException {
        MenuPaths temp = new MenuPaths(context);
        String storejsonPath = temp.getStoreJsonPath();
        JSONObject storeObj = loadJsonObject(storejsonPath);

        if (storeObj != null) {
            MenuEntry home = itemsByAction.get("appurl://store.html");

            addRestoreItem(storeObj, home);

            loadFooter(storeObj);

            if (home.action != null) {
                itemsByAction.put(home.action, home);
            }

            loadSubcategories(storeObj, home.action);

            if (storeObj.has("inapps")) {
                JSONArray inApps = storeObj.getJSONArray("inapps");

                for (int i = 0; i < inApps.length(); ++i) {
                    String inApp = inApps.getString(i);

                    MenuEntry menuItem = new MenuEntry();
                    menuItem.title = inApp;
                    menuItem.order = orderCounter;
                    menuItem.productCode = inApp;
                    menuItem.type = 1002;
                    menuItem.backAction = home.action;
                    // Empty codes get "nullbuyevent" and stay out of the store entry's inAppCodes.
                    if (menuItem.productCode != null && !menuItem.productCode.isEmpty()) {
                        menuItem.action = "buyevent://" + menuItem.productCode;

                        home.inAppCodes.add(menuItem.productCode);
                    } else {
                        menuItem.action = "nullbuyevent";
                    }
                    itemsByAction.put(menuItem.productCode, menuItem);

                    ++orderCounter;
                }
            }

        }
    }

    private void loadPurchases(Context context) throws JSONException {
        MenuPaths temp = new MenuPaths(context);
        String purchasesJsonPath = temp.getPurchasesCatalogPath();
        JSONArray purchases = loadJsonArray(purchasesJsonPath);

        if (purchases != null) {
            for (int i = 0; i < purchases.length(); i++) {
                JSONObject resource = purchases.getJSONObject(i);

                String code = resource.getString("code");
                MenuEntry menuItem = itemsByAction.get(code);
                if (menuItem == null) {
                    menuItem = new MenuEntry();
                    menuItem.productCode = code;
                    menuItem.type = 1002;
                    menuItem.order = orderCounter;
                    itemsByAction.put(menuItem.productCode, menuItem);
                    ++orderCounter;
                }
                menuItem.title = resource.getString("name");
                if (resource.optBoolean("need_registration") || resource.optBoolean("need_hw_registration")) {
                    menuItem.action = "appevent://account";
                }

                JSONArray descriptions = resource.getJSONArray("descriptions");
                for (int iter = 0; iter < descriptions.length(); ++iter) {
                    String str = descriptions.getString(iter);
                    menuItem.descriptions.add(str);
                }
                // parse purchase images
                JSONArray images = resource.getJSONArray("images");

                for (int iter2 = 0; iter2 < images.length(); ++iter2) {
                    String imagePath = paths.getImagePath(images.getString(iter2));
                    menuItem.images.add(imagePath);
                }
                // parse purchase audio
                JSONArray audioTracks = resource.optJSONArray("audio_tracks");
                if (audioTracks != null) {
                    for (int i2 = 0; i2 < audioTracks.length(); i2++) {
                        // optString gives "" for a missing key, so tracks without a title or url
                        // still add an empty string. This keeps titles and urls index-aligned.
                        String title = audioTracks.getJSONObject(i2).optString("title");

                        if (title != null) {
                            menuItem.audioTitles.add(title);
                        }
                        String audioUrl = audioTracks.getJSONObject(i2).optString("url");
                        if (audioUrl != null) {
                            menuItem.audioUrls.add(audioUrl);
                        }

                    }
                }

                itemsByAction.put(menuItem.productCode, menuItem);
            }
        }
    }

    /**
     * Returns the first map value whose action equals the argument, then searches the footer list.
     * It returns null for a null action or no match. Matching is on the entry's action, not the
     * map key, so in-app entries are found by their buy action. HashMap iteration order is not
     * fixed, so when two entries share an action, which one returns can vary.
     */
    public final MenuEntry findItemByAction(String action) {
        if (action != null) {
            for (int i = 0; i < itemsByAction.keySet().size(); ++i) {
                String key = (String) itemsByAction.keySet().toArray()[i];
                MenuEntry item = itemsByAction.get(key);
                if (item.action != null) {
                    if (item.action.equals(action)) {
                        return item;
                    }
                }
            }
            if (footerItems != null) {
                for (MenuEntry item : footerItems) {
                    if (item.action != null) {
                        if (item.action.equals(action)) {
                            return item;
                        }
                    }
                }
            }

        }
        return null;
    }

    /**
     * Stages run in this order because store needs home's store-page entry and purchases merge
     * into store's in-app entries. One try covers all three stages, so an exception skips the
     * stages after it and their notices. Entries already put remain, loaded is restored and the
     * final true notice is still sent.
     */
    final void populate(Context context) {
        if (loaded) {
            loaded = false;
            itemsByAction.clear();
            orderCounter = 0;
            try {
                // add Home
                loadHome(context);
                notifyListener(false);
                // add Store
                loadStore(context);
                notifyListener(false);

                // add purchases
                loadPurchases(context);
                notifyListener(false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            loaded = true;
            notifyListener(true);
        }
    }

    /**
     * Receives false after each stage that completes, and true when populate ends, even after a
     * failed stage.
     */
    public interface DataChangeListener {
        void notifyDataChange(boolean loadingComplete);
    }

}

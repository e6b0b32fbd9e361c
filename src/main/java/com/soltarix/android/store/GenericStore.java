/*
 * Keeps the store's item list and decides which items count as unlocked, shown or buyable.
 * loadStoreData reads a JSON catalog and a JSON rules file whose paths come from the
 * CatalogParser. It adds an item for each catalog code and its twin codes, has the parser apply
 * the rule sections, and then asks a sales endpoint for text that it stores as item descriptions.
 * Items are matched by SKU after the path prefix is applied, and ownership passes from an unlocked
 * item to everything it grants. Subclasses supply purchases, reset, the store id and change
 * notification.
 */
package com.soltarix.android.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.soltarix.android.app.AppConfig;
import com.soltarix.android.utils.FileJsonUtils;
import com.soltarix.android.utils.ServerRequest;
import com.soltarix.android.utils.config.Preferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"ResultOfMethodCallIgnored", "ConstantConditions"})
public abstract class GenericStore implements CatalogParser.BaseStore {
    public WeakReference<Activity> activityRef;
    Context context;
    public Preferences helper;
    // Searched from the front by findItem. putItem keeps one entry per item that is equal by
    // StoreItem.equals.
    public ArrayList<StoreItem> items = new ArrayList<>();
    public CatalogParser rules;

    protected StoreListener listener;

    // Prefixed codes, each stored once. While the list is non-empty, refreshIfPending calls
    // notifyItemsChanged.
    protected ArrayList<String> pendingCodes = new ArrayList<>();
    // Empty by default, so prefixed returns codes unchanged until a prefix is assigned.
    String pathPrefix = "";

    public GenericStore(Context context) {
        this.context = context;
        rules = new CatalogParser(context, this);
    }

    // True only when the item grants at least one code and every granted item exists and is owned.
    // For example, with grants A (owned) and B (missing), the loop returns false at B.
    private boolean allDependenciesMet(StoreItem item) {
        if (item.grantedItems.size() == 0) { // no dependencies
            return false;
        }

        for (String grantedSku : item.grantedItems) {
            StoreItem grantedItem = findItem(prefixed(grantedSku));

            boolean dependencyMet = grantedItem != null && grantedItem.isOwned;
            if (!dependencyMet) { // dependency is missing or not owned
                return false; // one mismatch is enough to stop, and is a fail on the rule
            }
        }

        return true; // if we reach here, the rule is tested fine
    }

    // Goes through unlockRequirements and stops at the first existing sibling that is owned, or
    // that needs registration while helper reports a username. Missing siblings are skipped.
    // helper must be set before a sibling that needs registration is reached.
    private boolean anyTwinAvailable(StoreItem item) {
        boolean isAnyTwinAvailable = false;

        for (String siblingSku : item.unlockRequirements) {
            StoreItem sibling = findItem(prefixed(siblingSku));
            if (sibling != null) { // if sibling exists
                if (sibling.isOwned) {
                    isAnyTwinAvailable = true; // twin is available
                    break;
                } else if (sibling.isRegistrationRequired) {
                    boolean isRegistered = helper.getUsername() != null;
                    if (isRegistered) {
                        isAnyTwinAvailable = true; // if we need registration, it IS satisfied
                        break;
                    }
                }
            }
        }

        return isAnyTwinAvailable;
    }

    // The returned value is true only when some existing parent listed in unlockedBy is owned or
    // default; parents that are not found are skipped.
    private boolean hasUnlockedBundle(StoreItem item) { // check indirect dependency (chain)
        boolean parentUnlocked = false;

        for (String parentSku : item.unlockedBy) {
            StoreItem parent = findItem(prefixed(parentSku));
            if (parent == null) {
                continue;
            }

            if (parent.isOwned || parent.isDefault) { // if parent exists, is default or owned
                parentUnlocked = true; // item can be unlocked by one of its granted parent(s)
                break;
            } else if (!parent.sku.equalsIgnoreCase(item.sku)) {
                hasUnlockedBundle(parent);
            }
        }

        return parentUnlocked;
    }

    // Marks every granted item as owned. Unless a granted item is the item itself, it is stored
    // and its own grants are handled in turn. Every granted code must already be in items, since a
    // null from findItem throws NullPointerException when the flag is set.
    private void markUnlocked(StoreItem item) {
        for (String grantedSku : item.grantedItems) {
            StoreItem grantedItem = findItem(prefixed(grantedSku));
            grantedItem.isOwned = true;
            if (!grantedItem.sku.equals(item.sku)) {
                putItem(grantedItem);

                markUnlocked(grantedItem);
            }
        }
    }

    // Called by refreshIfPending whenever codes are pending.
    protected abstract void notifyItemsChanged();

    /* called before listeners hear onStoreChanged / onStoreRefresh; nothing to prepare */
    protected void prepareStoreChanged() {
    }

    protected void prepareStoreRefresh() {
    }

    /* the activity a purchase flow starts from */
    public final void attach(Activity activity) {
        // Held weakly so the store does not keep the activity alive. detach drops the reference,
        // so subclasses that read activityRef must handle null.
        activityRef = new WeakReference<>(activity);
    }

    public final void detach() {
        activityRef = null;
    }

    public final void setListener(StoreListener storeListener) {
        this.listener = storeListener;
    }

    public abstract void onPurchaseRequested(String str);

    /*
    *  load store data
    * */
    public final void loadStoreData(boolean refresh) {
        // The catalog loads first and the rules second. The refresh flag only decides whether
        // refreshIfPending runs at the end, and the sales request is sent on every call.
        CatalogParser catalogParser = this.rules;
        String catalogPath;
        try { // read shop catalog
            catalogPath = catalogParser.catalogPath;
            if (!new File(catalogPath).exists()) {
                new StringBuilder("GenericStore: ").append(catalogPath).append(" not found in menu dir");
            }
            JSONArray catalogJson = FileJsonUtils.loadJsonArray(catalogPath);

            if (catalogJson == null) {
                "GenericStore: Error during FileUtil.readFileToJSON in readJSONArray - ".concat(String.valueOf(catalogPath));

            } else {
                new StringBuilder("GenericStore: load JSON at path ").append(catalogPath).append(" with success!");
            }

            if (catalogJson != null) {
                try {
                    // For each entry, the code is prefixed and the existing item is reused or a
                    // new one made. Each twin code becomes an item that lists this code in
                    // unlockedBy, while this item lists the twin as granted. Both codes go into
                    // pendingCodes.
                    for (int i = 0; i < catalogJson.length(); i++) {
                        JSONObject entry = catalogJson.getJSONObject(i);
                        String sku = catalogParser.store.prefixed(entry.getString("code"));
                        StoreItem item = catalogParser.store.findItem(sku);

                        if (item == null) { // create a new item
                            item = new StoreItem();
                            item.setSku(sku);
                        }
                        catalogParser.store.putItem(item);

                        JSONArray twinCodes = entry.optJSONArray("twincodes");
                        if (twinCodes != null) {
                            int j = 0;
                            while (j < twinCodes.length()) {
                                String twinSku = catalogParser.store.prefixed(twinCodes.getString(j));
                                StoreItem twinItem = catalogParser.store.findItem(twinSku);
                                if (twinItem == null) {
                                    twinItem = new StoreItem();
                                    twinItem.setSku(twinSku);
                                }
                                twinItem.addUnlockedBy(sku);

                                item.addGrantedItem(twinSku);
                                catalogParser.store.putItem(twinItem);
                                catalogParser.store.addPendingCode(twinSku);

                                j++;
                            }
                        }

                        catalogParser.store.addPendingCode(sku);
                    }
                    // Reached only when every entry parsed. An exception partway through keeps the
                    // items already added and sets 503 if the file exists or 502 if it does not.
                    // When the file could not be read at all, catalogStatus stays as it was.
                    catalogParser.catalogStatus = 501;

                } catch (Exception e) {
                    if (new File(catalogParser.catalogPath).exists()) {
                        catalogParser.catalogStatus = 503;
                    } else {
                        catalogParser.catalogStatus = 502;
                    }
                }
            }

            JSONObject rulesJson;
            String rulesPath = catalogParser.rulesPath;

            // read shop rules
            if (!new File(rulesPath).exists()) {
                new StringBuilder("GenericStore: ").append(rulesPath).append(" not found in menu dir");
            }

            rulesJson = FileJsonUtils.loadJsonObject(rulesPath);
            if (rulesJson == null) {
                "GenericStore: Error during FileUtil.readFileToJSON in readJSON - ".concat(String.valueOf(rulesPath));
                rulesJson = null;
            } else {
                new StringBuilder("GenericStore: load JSON at path ").append(rulesPath).append(" with success!");
            }

            // Rule sections are applied in a fixed order: defaults, full version item,
            // registration, hardware registration, hide-when-child-bought groups (flag true),
            // bundles (flag false), then unlockedBy.
            if (rulesJson != null) {
                catalogParser.parseDefaults(rulesJson);

                String fullVersionId = rulesJson.optString("full_version_id");
                if (fullVersionId != null) {
                    new StringBuilder("GenericStore: found \"full_version_id\" node in ").append(catalogParser.rulesPath);
                    String fullVersionSku = catalogParser.store.prefixed(fullVersionId);
                    StoreItem fullVersionItem = catalogParser.store.findItem(fullVersionId);
                    if (fullVersionItem == null) {
                        fullVersionItem = new StoreItem();
                        fullVersionItem.setSku(fullVersionSku);
                    }
                    // The full version item is made visible whether it was found or newly created.
                    fullVersionItem.isVisible = true;
                    new StringBuilder("GenericStore: set ").append(fullVersionItem.sku).append(" as full version item");
                    catalogParser.store.putItem(fullVersionItem);
                }

                catalogParser.parseRegistration(rulesJson);
                catalogParser.parseHwRegistration(rulesJson);
                JSONArray hideWhenChildBought = rulesJson.optJSONArray("hide_pack_when_buy_a_child");
                if (hideWhenChildBought != null) {
                    new StringBuilder("GenericStore: found \"hide_pack_when_buy_a_child\" node in ").append(catalogParser.rulesPath);

                    catalogParser.parseGroups(hideWhenChildBought, true);
                }

                JSONArray bundles = rulesJson.optJSONArray("bundles");
                if (bundles != null) {
                    new StringBuilder("GenericStore: found \"bundles\" node in ").append(catalogParser.rulesPath);

                    catalogParser.parseGroups(bundles, false);
                }

                catalogParser.parseUnlockedBy(rulesJson);
                catalogParser.rulesStatus = 501;
            } else {
                // When the rules file could not be read, the status is 503 if the file exists and
                // 502 if it is missing.
                if (new File(catalogParser.rulesPath).exists()) {
                    catalogParser.rulesStatus = 503;
                } else {
                    catalogParser.rulesStatus = 502;
                }

                new StringBuilder("GenericStore: cannot load ").append(catalogParser.rulesPath).append(" in loadRulesJSON()");
            }

            // Subclasses hear notifyItemsChanged only when refresh is set and some codes are
            // pending. Nothing in this method clears pendingCodes.
            if (refresh) {
                catalogParser.store.refreshIfPending();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // server query to fetch sales info
        String fetchSales = ServerRequest.buildSalesUrl();
        "fetchSales: ".concat(String.valueOf(fetchSales));
        new AsyncHttpClient().get(fetchSales, new AsyncHttpResponseHandler() {
            @Override
            public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                new StringBuilder("fetchSales response: ").append(error.getMessage());
            }

            @Override
            public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // Each key other than an empty one or "ERROR" (in any case) is taken as an
                    // item code, and its string value becomes that item's description. A code that
                    // is not found gets a new item named after it. The response arrives
                    // asynchronously, so descriptions can change after loadStoreData has returned.
                    JSONObject sales = new JSONObject(new String(responseBody, "UTF-8"));
                    Iterator<String> keys = sales.keys();
                    while (keys.hasNext()) {
                        String sku = keys.next();
                        if (sku != null && !sku.isEmpty() && !sku.equalsIgnoreCase("ERROR")) {
                            StoreItem item = GenericStore.this.findItem(sku);
                            if (item == null) {
                                item = new StoreItem();
                                item.setSku(sku);
                                item.name = sku;
                            }
                            item.description = sales.getString(sku);
                            GenericStore.this.putItem(item);
                        }
                    }
                } catch (Exception e) {
                    new StringBuilder("fetchSales response: ").append(e.getMessage());
                    e.printStackTrace();
                }
            }

        });
    }

    public abstract void onReset();

    /*
    *   Handles an activity result; accepted by default.
    * */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return true;
    }

    // contains and indexOf both match by StoreItem.equals, and the matching slot is overwritten
    // with the given object, so an equal but different instance replaces the stored one.
    @Override
    public final void putItem(StoreItem storeItem) {
        if (this.items.contains(storeItem)) {
            int indexOf = this.items.indexOf(storeItem);
            this.items.set(indexOf, storeItem);
            return;
        }

        this.items.add(storeItem);
    }

    public abstract String getStoreId();

    @Override
    public final boolean isUnlocked(String item) {
        StoreItem findItem = findItem(prefixed(item));

        if (findItem == null) {
            return false;
        }

        if (findItem.isOwned) { // if exists, if is owned, return true
            return true;
        }

        if (findItem.isDefault) { // if its a default, return true
            return true;
        }

        if (findItem.isRegistrationRequired) { // if requires registration
            if (AppConfig.getInstance().unlockAllKey != null) {
                AppConfig.getInstance();
                return true;
            }
            return helper.getUsername() != null; // if not, check if already registered
        }

        if (AppConfig.getInstance().unlockAllKey != null) { // every item counts as unlocked
            if (findItem.isRegistrationRequired) {
                AppConfig.getInstance();
                return true;
            }

            if (!findItem.isRegistrationRequired) {
                AppConfig.getInstance();
                return true;
            }
        }



        if (anyTwinAvailable(findItem)) {
            return true;
        }

        if (hasUnlockedBundle(findItem)) {
            return true;
        }

        if (allDependenciesMet(findItem)) {
            return true;
        }

        return false;
    }

    // Returns true at the first granted code that isUnlocked accepts; an item that grants nothing
    // gives false.
    public final boolean isAnyDependencyUnlocked(StoreItem storeItem) {
        for (String grantedSku : storeItem.grantedItems) {
            if (isUnlocked(prefixed(grantedSku))) {
                return true;
            }
        }
        return false;
    }

    // Owns the item and, through markUnlocked, everything it grants. An unknown code changes
    // nothing and returns null.
    protected final StoreItem unlock(String sku) {
        StoreItem findItem = findItem(sku);

        if (findItem != null) {
            findItem.isOwned = true;

            putItem(findItem);
            markUnlocked(findItem);
        }

        return findItem;
    }

    // Searches in list order for an exact, case-sensitive SKU match after prefixing; a null code
    // returns null, and with duplicate SKUs the first one found wins.
    @Override
    public final StoreItem findItem(String item) {
        if (item != null) {
            String prefixed = prefixed(item);
            for (StoreItem sItem : items) {
                if (sItem.sku.equals(prefixed)) {
                    return sItem;
                }
            }
        }

        return null;
    }

    // Returns the code unchanged when the prefix is empty or already appears anywhere in it, and
    // otherwise puts the prefix in front. With prefix "pk.", for example, "a" becomes "pk.a" and
    // "x.pk.a" stays as it is. A null code becomes the prefix followed by "null".
    @Override
    public final String prefixed(String sku) {
        if (this.pathPrefix != null && sku != null && (this.pathPrefix.isEmpty() || sku.contains(this.pathPrefix))) {
            return sku;
        }

        return this.pathPrefix + sku;
    }

    // Keeps default and owned items, every item while an unlockAllKey is set, and otherwise only
    // items whose granted items are all owned.
    public final ArrayList<StoreItem> getDisplayItems() {
        ArrayList<StoreItem> result = new ArrayList<>();

        for (StoreItem item : items) {
            if (item.isDefault || item.isOwned) {
                result.add(item);
                continue;
            }

            // Both halves of this test come down to unlockAllKey being set, whatever the
            // registration flag.
            if (AppConfig.getInstance().unlockAllKey != null && item.isRegistrationRequired || AppConfig.getInstance().unlockAllKey != null && !item.isRegistrationRequired) {
                AppConfig.getInstance();
            } else {
                if (allDependenciesMet(item)) {
                    result.add(item);
                }
                continue;
            }
            result.add(item);
        }

        return result;
    }

    // An item is listed only when it is not default, free, registration-required or owned, and its
    // grants are not all owned; an item that grants nothing passes that last test.
    public final ArrayList<StoreItem> getPurchasableItems() {
        ArrayList<StoreItem> result = new ArrayList<>();

        for (StoreItem item : items) {
            if (!item.isDefault && !item.isFree && !item.isRegistrationRequired && !item.isOwned && !allDependenciesMet(item)) {
                result.add(item);
            }
        }

        return result;
    }

    // Leaves out only items flagged default and returns all others in list order.
    public final ArrayList<StoreItem> getNonHiddenItems() {
        ArrayList<StoreItem> arrayList = new ArrayList<>();

        for (StoreItem item : items) {
            if (!item.isDefault) {
                arrayList.add(item);
            }
        }

        return arrayList;
    }

    // Stores the prefixed form, so a bare code and its prefixed form count as one pending code.
    @Override
    public final void addPendingCode(String item) {
        item = prefixed(item);
        if (!this.pendingCodes.contains(item)) {
            this.pendingCodes.add(item);
        }
    }

    // Joins the names of the display items with underscores; for example, names a, b and c give
    // "a_b_c". substring(1) removes the underscore added before the first name. No display items
    // give an empty string, and a null name appears as "null".
    public final String getCodeKey() {
        ArrayList<StoreItem> items = getDisplayItems();

        String result = "";
        if (items.size() > 0) {
            for (StoreItem item : items) {
                result = result + "_" + item.name;
            }

            if (result.length() > 0) {
                result = result.substring(1);
            }
        }

        return result;
    }

    @Override
    public final void removePendingCode(String item) {
        item = prefixed(item);
        if (this.pendingCodes.contains(item)) {
            this.pendingCodes.remove(item);
        }
    }

    // Only sends the notification and leaves pendingCodes as it is, so each later call notifies
    // again until the codes are removed.
    @Override
    public final void refreshIfPending() {
        if (this.pendingCodes != null && this.pendingCodes.size() > 0) {
            notifyItemsChanged();
        }
    }
}

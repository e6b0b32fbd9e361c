/*
 * Declares callbacks for an updated item, a changed store and a store refresh.
 */
package com.soltarix.android.store;

public interface StoreListener {
    void onItemUpdated(StoreItem storeItem);

    void onStoreChanged();

    void onStoreRefresh();
}

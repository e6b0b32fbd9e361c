package com.soltarix.android.store;

/**
 * Callbacks run on whatever thread the store reports on, which for PlayStore is the billing result
 * thread.
 */
public interface StoreManagerListener {
		
	/* store changed, so update your UI */
	void onStoreRefreshed();
	
	/* an item was updated (i.e. bought), so update your UI */
	void onItemPurchased(StoreItem updatedItem);
	
	/**
	 * Called when the store is ready. As with the other callbacks, UI work has to be posted to the
	 * main thread.
	 */
	void onStoreReady();
	
}

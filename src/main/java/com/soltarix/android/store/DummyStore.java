/*
 * Simulates a billing backend: every queued code becomes a loaded item with one fixed price, and a
 * purchase request unlocks the item at once, with no payment step.
 */
package com.soltarix.android.store;

import android.content.Context;
import android.content.Intent;

public final class DummyStore extends GenericStore {

	private boolean dummyLoaded = false;					
	
	public DummyStore(Context c) {
		super(c);
	}

	
	@Override
	public final void notifyItemsChanged() {
		loadDummyItems();
	}
		
	/**
	 * Drains the whole pending queue in one pass, then fires onStoreChanged before onStoreRefresh.
	 * The list is cleared after the loop, not inside it, so it does not change under the running
	 * iteration.
	 */
	private void loadDummyItems()
	{
		for (String itemCode : pendingCodes)
		{
			StoreItem item = findItem(itemCode);
			if (item == null)
			{
				item = new StoreItem();
				item.name = itemCode;
				item.setSku(itemCode);
				items.add(item);				
			}					
			item.isLoaded = true;
			item.price = "\u20ac 0,01";
			new StringBuilder("DummyStore: found element ").append(item.sku).append(", price ").append(item.price);

			putItem(item);
		}
		pendingCodes.clear();
		dummyLoaded = true;
				
		if (listener != null)
		{
			/* fake groups as loaded */
			prepareStoreChanged();
			listener.onStoreChanged();
			prepareStoreRefresh();
			listener.onStoreRefresh();			
		}
	}

	@Override
	public final void onReset() {
		loadDummyItems();
	}
			
	@Override
	public final void onPurchaseRequested(String itemCode) {

		StoreItem item = unlock(itemCode);
		
		if (listener != null) listener.onItemUpdated(item);
	}

	@Override
	public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return true;
	}

	@Override
	public final String getStoreId() {		
		return "";
	}

}

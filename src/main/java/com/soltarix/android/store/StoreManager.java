/*
 * Process-wide access point for the store: init builds the single instance. Its constructor picks
 * a store, installs an internal StoreListener and only then creates the listener list. That
 * listener forwards events under new names: onStoreChanged goes out as onStoreReady, onItemUpdated
 * as onItemPurchased, and onStoreRefresh as onStoreRefreshed. The other methods pass straight
 * through to the store.
 */
package com.soltarix.android.store;

import android.content.Context;

import com.soltarix.android.app.AppConfig;
import com.soltarix.android.utils.config.AppConfiguration;
import com.soltarix.android.utils.config.Preferences;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Facade over one GenericStore chosen at construction; it relays store events to weakly held
 * StoreManagerListener objects.
 */
public final class StoreManager {

	public static StoreManager instance;
	
	public GenericStore store;
	/**
	 * Each forward checks for null because the store gets this listener before the list exists;
	 * cleared weak references are skipped but stay in the list.
	 */
	private StoreListener storeListener = new StoreListener() {

		@Override
		public final void onStoreChanged() {
			if (listeners != null)
			{
				for (WeakReference<StoreManagerListener> ref : listeners)
				{
					if (ref != null && ref.get() != null)
					{
						ref.get().onStoreReady();
					}
				}
			}
		}

		@Override
		public final void onItemUpdated(StoreItem updatedItem) {
			if (listeners != null)
			{
				for (WeakReference<StoreManagerListener> ref : listeners)
				{
					if (ref != null && ref.get() != null)
					{
						ref.get().onItemPurchased(updatedItem);
					}
				}
			}
		}

		@Override
		public final void onStoreRefresh() {
			if (listeners != null)
			{				
				for (WeakReference<StoreManagerListener> ref : listeners)
				{
					if (ref != null && ref.get() != null)
					{
						ref.get().onStoreRefreshed();
					}
				}
			}
		}
		
	};
		
	public CopyOnWriteArrayList<WeakReference<StoreManagerListener>> listeners;

	/* set from the connectivity state at start; nothing reads it yet */
	public boolean offlineMode;

	public static StoreManager getInstance()
	{
		return instance;
	}

	public static void init(Context c)
	{
		instance = new StoreManager(c);
	}

	/* hands the preferences to the store (username) and to the rules parser (hardware items) */
	public final void setPreferences(Preferences prefs)
	{
		// Must run before the rules are parsed, since parseHwRegistration reads the hardware items
		// through rules.listener.
		store.helper = prefs;
		store.rules.listener = prefs;
	}

	public final GenericStore getStore()
	{
		return store;
	}

	public final void attach(StoreManagerListener listener)
	{
		listeners.add(new WeakReference<StoreManagerListener>(listener));
	}

	public final void detach(StoreManagerListener listener)
	{
		// Matches by identity and removes every reference to the listener, so one attached twice
		// is fully removed; the copy-on-write list allows removal during the loop.
		for (WeakReference<StoreManagerListener> ref : listeners)
		{
			if (ref.get() == listener)
			{
				listeners.remove(ref);
			}
		}
	}

	public final void setOfflineMode(boolean offline)
	{
		offlineMode = offline;
	}
											
	public final void requestPurchase(String itemCode)
	{
		store.onPurchaseRequested(itemCode);
	}

	public final void loadStoreData(boolean initAll)
	{
		store.loadStoreData(initAll);
	}
	
	public final boolean isUnlocked(String itemCode)
	{
		return store.isUnlocked(itemCode);
	}
	
	public final StoreItem findItem(String itemCode)
	{
		return store.findItem(itemCode);
	}
		
	public StoreManager(Context c)
	{
		// With the dummy flag off and GOOGLE_STORE configured, the type is 1000 and a PlayStore is
		// built; any other setting gives 1002 and a DummyStore.
		int storeType = (AppConfig.instance.isDummyStore() || !AppConfig.instance.store.equals(AppConfiguration.StoreType.GOOGLE_STORE) ? 1002 : 1000);
		
		/* select store item provider */
		GenericStore store = new DummyStore(c);
		if (storeType == 1002) 
		{
			store = new DummyStore(c);
		}
		else
		{
			PlayStore playStore = 
					new PlayStore(c, "YOUR_BASE64_PUBLIC_KEY");
			
			store = playStore;
			// The prefix gets a trailing dot and is set only after the PlayStore constructor
			// returns; inventory results use it to derive item names.
			playStore.pathPrefix = AppConfig.instance.getSkuPrefix() + ".";			
		}

		this.store = store;
		this.store.setListener(storeListener);
		
		listeners = new CopyOnWriteArrayList<WeakReference<StoreManagerListener>>();
	}
}

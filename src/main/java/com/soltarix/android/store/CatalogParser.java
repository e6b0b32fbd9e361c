/*
 * Turns already-parsed catalog and rules JSON into StoreItem entries held by a BaseStore. Every
 * parse method follows one pattern: prefix the raw code, fetch the existing item or create one,
 * change its links or flags, write it back with putItem, then queue the code for a price query or
 * drop it from that queue. parseGroups links groups and items, and parseUnlockedBy builds package
 * requirements. The three rules lists force a FREE price and overwrite the same four flags, so an
 * item named in several lists keeps the values of the last one parsed.
 */
package com.soltarix.android.store;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.soltarix.android.utils.config.Preferences;

/* parses a source catalog json */
public final class CatalogParser {

	/**
	 * Supplies the hardware item names read by parseHwRegistration; it must be assigned before
	 * that method runs, since it is dereferenced without a check.
	 */
	public Preferences listener;
	private Context context;

	int catalogStatus = 500, rulesStatus = 500;

	BaseStore store;

	String catalogPath;

	String rulesPath;

	/**
	 * Operations the parser needs from the store: code prefixing, lookup, storage, the queue of
	 * codes whose prices are still to be fetched, and ownership checks.
	 */
	public interface BaseStore {
		void addPendingCode(String item);

		void removePendingCode(String item);

		StoreItem findItem(String sku);

		boolean isUnlocked(String code);

		void putItem(StoreItem item);
						
		String prefixed(String itemCode);
		
		void refreshIfPending();
	}

	public CatalogParser(Context context, BaseStore store)
	{
		this.context = context;		
		this.store = store;
		
		/* provide asset path */
		catalogPath = new MenuPaths(this.context).getMenuPath() + "purchases_catalog.json";
		// rulesPath only appears in the rules parsers' log text; the parse methods themselves
		// receive JSON that has already been read.
		rulesPath = new MenuPaths(this.context).getMenuPath() + "rules.json";
	}
		
	/**
	 * restrictedToInventory only sets isGroup; otherwise both cases link groups and items the same
	 * way. For a group "pack" listing "a" and "b", the queue gets the prefixed codes of pack, a
	 * and b in that order, each item gains pack in unlockedBy, and pack gains both items in
	 * grantedItems.
	 */
	final void parseGroups(JSONArray array, boolean restrictedToInventory) throws JSONException
	{
		/* load groups from catalog file */
		for (int rr = 0 ; rr < array.length() ; rr ++)
		{
			JSONObject group = (JSONObject) array.getJSONObject(rr);
			
			String groupID = group.getString("name");
			groupID = store.prefixed(groupID);

			StoreItem groupItem = store.findItem(groupID);
			if (groupItem == null)
			{
				groupItem = new StoreItem();
				groupItem.setSku(groupID);
			}
			
			groupItem.isParsed = true;
			if (restrictedToInventory) groupItem.isGroup = true;
						
			store.addPendingCode(groupID); // enqueue for loading its price
			
			JSONArray itemArray = group.getJSONArray("items");
						
			for (int tt = 0 ; tt < itemArray.length() ; tt ++)
			{
				String itemCode = itemArray.getString(tt);
				
				itemCode = store.prefixed(itemCode);
								
				StoreItem itemStoreItem = store.findItem(itemCode);
				if (itemStoreItem == null)
				{
					itemStoreItem = new StoreItem();
					itemStoreItem.setSku(itemCode);
				}
				
				// Both add methods ignore duplicates, so parsing the same catalog again leaves the
				// links unchanged.
				itemStoreItem.addUnlockedBy(groupID);
				groupItem.addGrantedItem(itemCode);
									
				store.putItem(itemStoreItem);
				store.addPendingCode(itemCode);
			}
			
			store.putItem(groupItem);
		}
	}
	
	/**
	 * A package is marked owned as soon as any code in its items list reports as unlocked; this
	 * method never clears isOwned.
	 */
	final void parseUnlockedBy(JSONObject rulesObject) throws JSONException
	{
		JSONArray array = rulesObject.optJSONArray("unlocked_by");
		if (array != null)
		{
			new StringBuilder("GenericStore: found \"unlocked_by\" node in ").append(rulesPath);
			
			for (int rr = 0 ; rr < array.length() ; rr ++)
			{
				/* read item */
				JSONObject unlocked_by = array.getJSONObject(rr);
				
				String itemCode = unlocked_by.getString("name");
				String itemName = itemCode;
									
				itemCode = store.prefixed(itemCode);
					
				StoreItem unlockedByItem = store.findItem(itemCode);
				if (unlockedByItem == null)
				{
					unlockedByItem = new StoreItem();
					unlockedByItem.setSku(itemCode);
					// A new package takes the code as written in the rules file as its name,
					// replacing the after-the-last-dot name that setSku derived.
					unlockedByItem.name = itemName;
				}

				JSONArray listedItems = unlocked_by.getJSONArray("items");
				for (int tt = 0 ; tt < listedItems.length() ; tt ++)
				{
					String destCode = listedItems.getString(tt);
					// Listed codes are stored, looked up and queued as written; only an item
					// created here gets the prefixed sku.
					if (!unlockedByItem.unlockRequirements.contains(destCode))
					{
						unlockedByItem.unlockRequirements.add(destCode);	
					}
					
					/* read item */
					StoreItem item = store.findItem(destCode);
					if (item==null)
					{
						item = new StoreItem();
						item.setSku(store.prefixed(destCode));
						item.name = destCode;
						
						store.putItem(item);

						/* start retrieving costs */
						store.addPendingCode(destCode);
					}
					
					/* owning any listed item unlocks this package */
					if (!unlockedByItem.isOwned && store.isUnlocked(item.sku))
					{
						unlockedByItem.isOwned = true;
					}					
				}
				
				store.putItem(unlockedByItem);			
				store.addPendingCode(itemCode);
			}
		}
	}
	
	/**
	 * Ownership is matched on name, not sku: with sku "x.y.cam", setSku gives the name "cam", so
	 * "cam" must be among the hardware items.
	 */
	final void parseHwRegistration(JSONObject rulesObject) throws JSONException
	{
		ArrayList<String> hardwareItems = listener.getHardwareItems();

		JSONArray array = rulesObject.optJSONArray("need_hw_registration");
		if (array != null)
		{
			new StringBuilder("GenericStore: found \"need_hw_registration\" node in ").append(rulesPath);
					
			for (int rr = 0 ; rr < array.length() ; rr ++)
			{
				/* read item */
				String itemCode = array.getString(rr);
				itemCode = store.prefixed(itemCode);

				StoreItem item = store.findItem(itemCode);
				if (item == null)
				{
					item = new StoreItem();
					item.setSku(itemCode);
				}
				
				/* overwrite parameters */
				item.price = "FREE";
				item.isDefault = false;
				item.isRegistrationRequired = false;
				item.isFree = true;
				
				if (hardwareItems.contains(item.name)) {
					item.isOwned = true;
				}
				
				new StringBuilder("GenericStore: found element ").append(item.sku).append(", price ").append(item.price);

				store.putItem(item);
				// Dropping the code stops the store from fetching a price that was just
				// overwritten with FREE.
				store.removePendingCode(itemCode);
			}
		}
	}
	
	final void parseRegistration(JSONObject rulesObject) throws JSONException
	{
		JSONArray array = rulesObject.optJSONArray("need_registration");
		if (array != null)
		{
			new StringBuilder("GenericStore: found \"need_registration\" node in ").append(rulesPath);
					
			for (int rr = 0 ; rr < array.length() ; rr ++)
			{
				/* read item */
				String itemCode = array.getString(rr);
				itemCode = store.prefixed(itemCode);
				
				StoreItem item = store.findItem(itemCode);
				if (item == null)
				{
					item = new StoreItem();
					item.setSku(itemCode);
				}
				
				/* overwrite parameters */
				item.price = "FREE";
				item.isDefault = false;
				// Unlike hardware registration, this marks registration as required and leaves
				// isFree false.
				item.isRegistrationRequired = true;
				item.isFree = false;
				
				new StringBuilder("GenericStore: found element ").append(item.sku).append(", price ").append(item.price);

				store.putItem(item);
				store.removePendingCode(itemCode);
			}
		}
	}
	
	final void parseDefaults(JSONObject rulesObject) throws JSONException
	{
		JSONArray templateArray = rulesObject.optJSONArray("default");
		if (templateArray != null)
		{
			new StringBuilder("GenericStore: found \"default\" node in ").append(rulesPath);
					
			for (int rr = 0 ; rr < templateArray.length() ; rr ++)
			{
				/* read item */
				String itemCode = templateArray.getString(rr);
				itemCode = store.prefixed(itemCode);
				
				StoreItem item = store.findItem(itemCode);
				if (item == null)
				{
					item = new StoreItem();
					item.setSku(itemCode);
				}
				
				/* overwrite parameters */
				item.price = "FREE";
				// Default items are flagged isDefault, with registration off and isFree false.
				item.isDefault = true;
				item.isRegistrationRequired = false;				
				item.isFree = false;
				
				new StringBuilder("GenericStore: found element ").append(item.sku).append(", price ").append(item.price);

				store.putItem(item);
				store.removePendingCode(itemCode);
			}
		}
	}
}

package com.soltarix.android.store;

import java.util.ArrayList;

/* basic items for a store */
public final class StoreItem {
	/* our unique code for it */
	public String sku;
	/* name to be used by UI */
	public String name;
	/* price as shown by the store */
	public String price;
	
	/* it defines a package/group of items */
	public boolean isGroup;
	public boolean isVisible;
	/* the item is owned and always usable */
	boolean isDefault; 	
	/* the item needs registration */
	public boolean isRegistrationRequired = false;
	/* the item needs hardware registration */
	public boolean isFree;
	
	/* price is loaded */
	boolean isLoaded = false;
	/* item is parsed from the catalog */
	boolean isParsed; 

	public String description;

	public void setSku(String sku)
	{
		this.sku = sku;
		/* the name is the part after the last dot */
		if (this.sku.lastIndexOf(".") != -1)
		{
			this.name = this.sku.substring(this.sku.lastIndexOf(".") + 1);	
		}
		else this.name = sku;
	}

	public void addUnlockedBy(String code) {
		if (!unlockedBy.contains(code))
		{
			unlockedBy.add(code);
		}
	}
	
	public void addGrantedItem(String grantedItem) {
		if (!grantedItems.contains(grantedItem))
		{
			grantedItems.add(grantedItem);
		}			
	}
	
	/* groups that unlock this item */
	ArrayList<String> unlockedBy = new ArrayList<String>();
		
	/* what i gain with this package */
	ArrayList<String> grantedItems = new ArrayList<String>();

	/* items whose ownership unlocks this package */
	ArrayList<String> unlockRequirements = new ArrayList<String>();
	
	/* the item is owned */
	boolean isOwned;
}

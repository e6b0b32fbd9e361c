/*
 * Fetches prices and ownership from Google Play in-app billing and runs purchases, one operation
 * at a time. processQueue starts either the waiting purchase or the next inventory batch of at
 * most MAX_BATCH_SIZE codes and sets busy. The completion callbacks clear busy, and the inventory
 * callback and setup callback call processQueue again, so work continues as a chain. A waiting
 * purchase goes before inventory batches. Billing setup runs asynchronously from the constructor;
 * until it reports availability, requested codes wait in requestList.
 */
package com.soltarix.android.store;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.a.a.a.a.d$1;
import com.a.a.a.a.d$2;
import com.soltarix.android.app.AppServices;

import java.util.ArrayList;

/* a store based on a remote inventory and transaction system */
public final class PlayStore extends GenericStore {
		
	/* a tracked list of packages that I'll require to load */
	private ArrayList<String> requestList = new ArrayList<String>();
	
	/**
	 * Request code given to startIntentSenderForResult for the purchase flow.
	 */
	public static int REQUEST_CODE = 6789;
	public static int MAX_BATCH_SIZE = 20;

	/* sku waiting to be purchased */
	private String pendingSku;

	// The helper object
    private com.a.a.a.a.d billingHelper;
    
    /* if billing is available */
    private boolean billingAvailable;
    /* if loading batch data or polling is in action */
    private boolean busy;
    /* if groups have been loaded */
    private boolean groupsPending;
    
    // Listener that's called when a batch of inventory refresh calls completes
 	com.a.a.a.a.d.c inventoryListener = new com.a.a.a.a.d.c() {
 		@Override
 		public final void a(com.a.a.a.a.e result, com.a.a.a.a.f inv) {
 					
 			// Runs when a batch query finishes, and billingAvailable is refreshed from every
 			// result. After a failed query too, the listener is told to refresh and then to
 			// change, and processQueue runs so that the next batch or a waiting purchase can
 			// start.
 			billingAvailable = result.a();

 			// On this branch the batch is dropped: its codes were already removed from
 			// pendingCodes, so they are not retried unless they are queued again.
 			if (result.b()) {
 				busy = false;
 				requestList.clear();
 				"PlayStore: Handle error: ".concat(String.valueOf(result));
 			}
 			else
 			{
	 			// Only this batch's codes are read from the result maps; a code missing from the
	 			// details map leaves its item untouched.
	 			for (String sku : requestList)
	 			{
	 				com.a.a.a.a.i skuDetails = inv.a.get(sku); 
	 				com.a.a.a.a.g skuPurchase = inv.b.get(sku);
	 				
	 				if (skuDetails != null)
	 				{
	 					StoreItem item = findItem(skuDetails.b);
	 					if (item == null) 
	 					{
	 						item = new StoreItem();
	 						item.setSku(skuDetails.b);
	 						/* name is the sku without the prefix */
	 						String name = item.sku;
	 						// An item created here is named by its sku minus the prefix, e.g. the
	 						// prefix "com.game." and the sku "com.game.maps" give "maps".
	 						if (pathPrefix == null || !pathPrefix.isEmpty() && name.contains(pathPrefix))
	 						{
	 							name = name.replace(pathPrefix, "");
	 						}
	 						item.name = name;
	 					}
	 					item.price = skuDetails.d.toString();
	 					new StringBuilder("PlayStore: found element ").append(item.sku).append(", price ").append(item.price);
	 							
	 					// Ownership only goes from false to true here; a purchase record sets it,
	 					// and its absence does not clear it.
	 					if (!item.isOwned && skuPurchase != null) item.isOwned = true;
	 					
	 					if (item.isOwned)
	 					{
	 						new StringBuilder("PlayStore: found buy element ").append(item.sku).append(", price ").append(item.price);
	 					}
	 					
	 					item.isLoaded = true;
	 					putItem(item);
	 				}
	 				else
	 				{
	 					new StringBuilder().append(sku).append(" not found");
	 				}
	 			}
	 			requestList.clear();
	
	 			busy = false;
 			}

 			/* notify store data we have available so far */
 			if (listener != null)
 			{
 				groupsPending = true;
 				
 				/* update items and list */
 				prepareStoreRefresh();
 				listener.onStoreRefresh();			 				
 				prepareStoreChanged();
 				listener.onStoreChanged();
 			}
 			
 			/* iterate next request */
 			processQueue();
 		}
 	};
 	
 	// Listener that's called when we finish a purchase flow
 			com.a.a.a.a.d.a_2 purchaseListener = new com.a.a.a.a.d.a_2() {
 			    @Override
 			    public final void a(com.a.a.a.a.e result, com.a.a.a.a.g purchase) {
 				    			
 			    	StoreItem updatedItem;
 			    	
 			        /* finished: check for errors */
 					if (result.b()) {
 						
 						if (AppServices.getInstance().tracker != null)
 						{
	 						AppServices.getInstance();
 						}
 						
 						// Any code other than 7 is reported as a failed purchase with a null item.
 						// Code 7 is logged as already purchased, and the pending sku is unlocked
 						// as if it had been bought.
 						if (result.a != 7)
 						{
 							"PlayStore: Handle error: ".concat(String.valueOf(result));
 							
 							/* notify error */
 							if (listener != null)
 							{
 								listener.onItemUpdated(null);
 							}
 						}
 						else
 						{
 							new StringBuilder("PlayStore: item already purchased: ").append(pendingSku);

 							updatedItem = unlock(pendingSku); 							
 							if (listener != null)
 							{
 								listener.onItemUpdated(updatedItem);
 							}
 						}
 					}
 					else if (purchase != null)
 					{
						new StringBuilder("PlayStore: buy element: ").append(purchase.d);
 						// On success the sku comes from the purchase record, not from pendingSku.
 						updatedItem = unlock(purchase.d); 							
 						if (listener != null)
 						{
 							listener.onItemUpdated(updatedItem);
 						}
 					}

 					processQueue();
 					
					pendingSku = null;
 					busy = false;
 			    }
 			};
 	
	public PlayStore(Context c, String key) {
		super(c);

		"PlayStore: package ".concat(String.valueOf(c.getPackageName()));
		
		billingHelper = new com.a.a.a.a.d(c, key);
		
		billingHelper.a();
		
		billingHelper.a = false;
		
		// Setup callback: a result code of 0 counts as billing available. It also clears busy and
		// runs processQueue, so a purchase or codes queued before setup finished start now.
		com.a.a.a.a.d.b setupListener = new com.a.a.a.a.d.b() {
		  @Override
		  public final void a(com.a.a.a.a.e result) {
			  busy = false;
			  
			  billingAvailable = result.a == 0;
			  new StringBuilder("PlayStore: in-app billing ").append(billingAvailable ? "available" : "unavailable");
			  			  			  
			  processQueue();
		  }
		};

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
		billingHelper.a();
		if (billingHelper.c)
		{
			throw new IllegalStateException("IAB helper is already set up.");
		}
		billingHelper.j = new d$1(billingHelper, setupListener);
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// The service is bound only if the package manager resolves the billing intent. Otherwise
		// the callback gets code 3 directly, billingAvailable ends false, and no query is sent.
		if (!billingHelper.h_3.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty())
		{
			billingHelper.h_3.bindService(serviceIntent, billingHelper.j, 1);
			return;
		}
		setupListener.a(new com.a.a.a.a.e(3, "Billing service unavailable on device."));
	}

	/* starts the pending purchase or the next batch of inventory queries */
	private void processQueue() {
		if (busy) return;
		
		// The purchase takes priority only while billing is available; otherwise control falls
		// through to batching, and pendingSku stays set.
		if (pendingSku != null && billingAvailable)
		{
			busy = true;

			com.a.a.a.a.d helper = billingHelper;
			Activity activity = activityRef != null ? activityRef.get() : null;
			String sku = pendingSku;
			int requestCode = REQUEST_CODE;
			com.a.a.a.a.d.a_2 finishedListener = purchaseListener;

			helper.a();
			helper.a("launchPurchaseFlow");
			helper.b("launchPurchaseFlow");

			if ("inapp".equals("subs") && !helper.e)
			{
				com.a.a.a.a.e result = new com.a.a.a.a.e(-1009, "Subscriptions are not available.");
				helper.b();
				if (finishedListener != null)
				{
					finishedListener.a(result, null);
				}
			}
			else
			{
				try
				{
					new StringBuilder("Constructing buy intent for ").append(sku).append(", item type: ").append("inapp");
					// The returned bundle holds the buy intent under BUY_INTENT. A non-zero
					// response is sent to purchaseListener as a failure, and no purchase UI opens.
					Bundle buyIntentBundle = helper.i.a(3, helper.h_3.getPackageName(), sku, "inapp", "");
					int response = com.a.a.a.a.d.a(buyIntentBundle);
					if (response != 0)
					{
						new StringBuilder("Unable to buy item, Error response: ").append(com.a.a.a.a.d.a(response));
						helper.b();
						com.a.a.a.a.e result = new com.a.a.a.a.e(response, "Unable to buy item");
						if (finishedListener != null)
						{
							finishedListener.a(result, null);
						}
					}
					else
					{
						PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
						new StringBuilder("Launching buy intent for ").append(sku).append(". Request code: ").append(requestCode);
						// The request code and listener are stored on the helper before the
						// purchase UI starts; the outcome comes back later through
						// onActivityResult.
						helper.k = requestCode;
						helper.n = finishedListener;
						helper.l = "inapp";
						activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					}
				}
				catch (IntentSender.SendIntentException ex)
				{
					"SendIntentException while launching purchase flow for sku ".concat(String.valueOf(sku));
					ex.printStackTrace();
					helper.b();
					// Both launch exceptions produce a result with a negative code and go through
					// purchaseListener, which clears busy as it does after a finished purchase.
					com.a.a.a.a.e result = new com.a.a.a.a.e(-1004, "Failed to send intent.");
					if (finishedListener != null)
					{
						finishedListener.a(result, null);
					}
				}
				catch (RemoteException ex)
				{
					"RemoteException while launching purchase flow for sku ".concat(String.valueOf(sku));
					ex.printStackTrace();
					helper.b();
					com.a.a.a.a.e result = new com.a.a.a.a.e(-1001, "Remote exception while starting purchase flow");
					if (finishedListener != null)
					{
						finishedListener.a(result, null);
					}
				}
			}
			
			new StringBuilder("PlayStore: start buy process for item sku: ").append(pendingSku);
		}
		else
		{
			/* take a batch from the pending codes */
			int tolerance = Math.min(MAX_BATCH_SIZE - requestList.size(), Math.min(pendingCodes.size(), MAX_BATCH_SIZE));
			
			for (int i = 0 ; i < tolerance ; i ++)
			{
				new StringBuilder("PlayStore: add ").append(pendingCodes.get(i)).append(" in the request list;");
				requestList.add(pendingCodes.get(i));				
			}
			
			/* remove from the store list */
			for (String request : requestList)
			{
				// Taken codes are removed from pendingCodes by value, so until the query returns
				// they exist only in requestList.
				pendingCodes.remove(request);
			}

			// Without billing, the batch stays in requestList and is topped up on the next call.
			if (requestList.size() <= 0 || !billingAvailable)
			{
				return;
			}

			busy = true;

	        /* query details from server .. */
			com.a.a.a.a.d helper = billingHelper;
			Handler handler = new Handler();
			helper.a();
			helper.a("queryInventory");
			helper.b("refresh inventory");
			// The query runs on a new thread; the Handler is created on the calling thread and
			// passed in with requestList and inventoryListener.
			new Thread(new d$2(helper, requestList, inventoryListener, handler)).start();

			new StringBuilder("PlayStore: start queryInventoryAsync() for ").append(requestList.size()).append(" in-apps");
		}
	}

	private void queueRequested() {
		ArrayList<String> requests = new ArrayList<String>();
		
		// The items not owned yet are asked for again, so a restore finds the account's purchases.
		for (StoreItem item : getPurchasableItems()) requests.add(item.sku);
		for (String request : requests)
		{
			if (!pendingCodes.contains(prefixed(request))) 
			{
				pendingCodes.add(prefixed(request));
			}			
		}
		
		processQueue();
	}

	
	@Override
	public final void notifyItemsChanged() {
		queueRequested();
	}

	
	@Override
	public final void onPurchaseRequested(String itemCode) {
		// If an inventory query is running, busy makes processQueue return, and the purchase
		// starts when inventoryListener calls processQueue.
		pendingSku = prefixed(itemCode);
		
		processQueue();
	}

	
	@Override
	public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Pass on the activity result to the helper for handling
		/* see if framework recognizes the request */
		return billingHelper.a(requestCode, resultCode, data);
	}


	@Override
	public final void onReset() {
		queueRequested();
	}


	@Override
	public final String getStoreId() {
		return "";
	}
}

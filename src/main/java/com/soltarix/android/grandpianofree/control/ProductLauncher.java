/*
 * Decides whether a chosen instrument can be loaded now. If the instrument's sku is locked and
 * explicit sync is not disabled, the user is sent to the menu, a registration dialog or a shop
 * dialog depending on the store item, and launch returns false. Otherwise a loading dialog is
 * shown, and the instrument id is posted to the engine on the UI thread; launch then returns true.
 * The loading dialog is kept in a static field so other code can reach it later.
 */
package com.soltarix.android.grandpianofree.control;

import android.content.Context;
import android.widget.Toast;

import com.soltarix.android.dialog.DialogManager;
import com.soltarix.android.dialog.DialogResult;
import com.soltarix.android.dialog.OptionDialog;
import com.soltarix.android.grandpianofree.AppController;
import com.soltarix.android.grandpianofree.MainApp;
import com.soltarix.android.grandpianofree.core.AppEngine;
import com.soltarix.android.grandpianofree.widget.InstrumentView;
import com.soltarix.android.nativemenu.NativeMenuManager;
import com.soltarix.android.store.StoreItem;
import com.soltarix.android.store.StoreManager;

/**
 *   Purpose:
 *   		Handles the end-product launch process
 */
public final class ProductLauncher
{
	/**
	 * Overwritten on each successful launch. It is null if no dialog manager was set.
	 */
	public static OptionDialog loadingDialog;

	public static boolean launch(final Context context, final InstrumentView iv, final boolean isExplicitSyncDisabled)
	{
		final int instId = iv.getParam();
		final String sku = iv.getInAppCode();
		final String productName = iv.getPianoName();

		// Passing isExplicitSyncDisabled as true skips the lock check entirely, so even a locked
		// sku goes straight to loading.
		if (!StoreManager.instance.isUnlocked(sku) && !isExplicitSyncDisabled)
		{
			final StoreItem item = StoreManager.instance.findItem(sku);

			if (item != null)
			{
				// Free items open the menu directly, with no dialog.
				if (item.isFree)
				{
					final AppController mainActivity = MainApp.getInstance().appController;
					mainActivity.openMenu();
					return false;
				}
				else if (item.isRegistrationRequired)
				{
					// Only an OK answer opens the menu; cancelling leaves everything as it was.
					DialogFactory.showOpenRegistrationDialog(context, productName, new DialogManager.ResultListener()
					{
						@Override
						public void onResult(boolean cancelled, DialogResult result)
						{
							if (result.code == DialogResult.ResultCode.OK)
							{
								final AppController mainActivity = MainApp.getInstance().appController;
								mainActivity.openMenu();
							}
						}
					});
				}
				else
				{
					DialogFactory.showOpenShopDialog(context, new DialogManager.ResultListener()
					{
						@Override
						public void onResult(boolean cancelled, DialogResult result)
						{
							if (result.code == DialogResult.ResultCode.OK)
							{
								final AppController mainActivity = MainApp.getInstance().appController;
								if (mainActivity.getActivity() != null)
								{
									// The shop is only opened when the controller currently has an
									// activity.
									NativeMenuManager.instance.menuCallbacks.openShop(mainActivity.getActivity());
								}
							}
						}
					});
				}
				return false;
			}
			else
			{
				// A sku the store does not know is reported with a long toast and not launched.
				Toast.makeText(context, sku + " not found in InAppStore module", Toast.LENGTH_LONG).show();
				return false;
			}
		}
		else
		{
			loadingDialog = DialogFactory.createLoadingDialog(context);

			final AppController mainActivity = MainApp.getInstance().appController;
			// Both the loading notice and the engine parameter run on the UI thread of the
			// controller's current activity.
			mainActivity.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					MainApp.getInstance().onInstrumentLoading();
					// Sends the instrument id taken from the view as engine parameter 402.
					AppEngine.sendParameter(402, instId, 0.0F);
				}
			});

			return true;
		}
	}
}

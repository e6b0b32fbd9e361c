/*
 * Handles the answer to the restore-purchases dialog: on CONFIRM it resets the store and marks the
 * first sync in settings, and any other result does nothing.
 */
package com.soltarix.android.grandpianofree;

import com.soltarix.android.dialog.DialogManager;
import com.soltarix.android.dialog.DialogResult;
import com.soltarix.android.store.StoreManager;

final class RestorePurchasesListener implements DialogManager.ResultListener{
	final PlayLayout layout;
	
	RestorePurchasesListener(PlayLayout layout) {
		super();
		this.layout = layout;
	}

	@Override
	public final void onResult(boolean submission, DialogResult result) {
		if(result.getCode() == DialogResult.ResultCode.CONFIRM){
			StoreManager.getInstance().getStore().onReset();
			MainApp.getInstance().settings.markSyncFirstTime();

		}
	}
}

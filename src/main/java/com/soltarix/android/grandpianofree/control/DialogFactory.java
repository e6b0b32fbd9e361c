/*
 * Builds the app's dialogs. Each factory method reads its texts from string resources and fills a
 * DialogConfig with a numeric type, title, description and button labels. It then hands the config
 * to showDialog, which uses the manager inherited from DialogRegistry. When no manager is set,
 * nothing is shown and null is returned, so callers must allow for a null dialog.
 */
package com.soltarix.android.grandpianofree.control;

import android.content.Context;

import com.soltarix.android.dialog.DialogConfig;
import com.soltarix.android.dialog.DialogManager;
import com.soltarix.android.dialog.DialogRegistry;
import com.soltarix.android.dialog.OptionDialog;
import com.soltarix.android.grandpianofree.MainApp;
import com.soltarix.android.grandpianofree.core.Syncronization;
import com.soltarix.android.ilectricfree.R;

/**
 *   Purpose:
 *   		Generates various dialog types to be displayed to the user in different
 *   		contexts
 */
public final class DialogFactory extends DialogRegistry
{
	/**
	 * Loading piano dialog
	 */
	public static OptionDialog createLoadingDialog(final Context context)
	{
		String title = getString(context, R.string.dialog_loading_piano_title);
		String desc = getString(context, R.string.dialog_loading_piano_description);

		DialogConfig config = new DialogConfig(102, title, desc);
		// Both button labels are null and no listener is given, so this dialog offers no answer to
		// the user.
		config.setButtonTexts(null, null);
		return showDialog(config, null);
	}

	/**
	 * Missing connection dialog
	 */
	public static OptionDialog createMissingConnectionDialog(final Context context, int errorCode, final DialogManager.ResultListener listener)
	{
		OptionDialog dialog = null;
		DialogConfig config = null;

		final String title = getString(context, R.string.dialog_missing_connection_title);
		final String retryText = getString(context, R.string.dialog_missing_connection_retry_button);
		final String cancelText = getString(context, R.string.dialog_missing_connection_cancel_button);

		// Each status gets its own dialog type and description. Cancelled and failed give a single
		// cancel button, and retry offers retry plus cancel.
		if (errorCode == Syncronization.STATUS_CANCELLED)
		{
			String desc = getString(context, R.string.dialog_missing_connection_not_available_description);

			config = new DialogConfig(105, title, desc);
			config.setButtonTexts(cancelText, null);
		}
		else if (errorCode == Syncronization.STATUS_RETRY)
		{
			String desc = getString(context, R.string.dialog_missing_connection_download_failed_description);
			// The numeric error code is inserted into the description's format placeholder.
			desc = String.format(desc, errorCode);

			config = new DialogConfig(108, title, desc);
			config.setButtonTexts(retryText, cancelText);
		}
		else if (errorCode == Syncronization.STATUS_FAILED)
		{
			String desc = getString(context, R.string.dialog_missing_connection_other_description);
			desc = String.format(desc, errorCode);

			config = new DialogConfig(106, title, desc);
			config.setButtonTexts(cancelText, null);
		}
		else if (errorCode == Syncronization.STATUS_DONE)
		{
			// Done reuses the failed-case description but is shown with its own dialog type, 107.
			String desc = getString(context, R.string.dialog_missing_connection_other_description);
			desc = String.format(desc, errorCode);

			config = new DialogConfig(107, title, desc);
			config.setButtonTexts(cancelText, null);
		}

		dialog = showDialog(config, listener);
		return dialog;
	}

	/**
	 * Open shop dialog
	 */
	public static void showOpenShopDialog(Context context, DialogManager.ResultListener listener)
	{
		final String title = getString(context, R.string.dialog_open_shop_to_purchase_title);
		final String desc = getString(context, R.string.dialog_open_shop_to_purchase_description);
		final String okText = getString(context, R.string.dialog_open_shop_to_purchase_positive_button);
		final String cancelText = getString(context, R.string.dialog_open_shop_to_purchase_negative_button);

		DialogConfig config = new DialogConfig(100, title, desc);
		config.setButtonTexts(okText, cancelText);
		showDialog(config, listener);
	}

	/**
	 * Open registration dialog
	 */
	public static void showOpenRegistrationDialog(Context context, String pianoName, DialogManager.ResultListener listener)
	{
		// The app name comes from the application's resources rather than the passed context. It
		// fills the title's placeholder, and the piano name fills the description's placeholder.
		final String appName = MainApp.getInstance().getResources().getString(R.string.app_name);
		final String titleStr = getString(context, R.string.dialog_open_registration_to_unlock_title);
		final String descStr = getString(context, R.string.dialog_open_registration_to_unlock_description);
		final String okText = getString(context, R.string.dialog_open_registration_to_unlock_positive_button);
		final String cancelText = getString(context, R.string.dialog_open_registration_to_unlock_negative_button);

		final String title = String.format(titleStr, appName);
		final String description = String.format(descStr, pianoName);

		DialogConfig config = new DialogConfig(101, title, description);
		config.setButtonTexts(okText, cancelText);
		showDialog(config, listener);
	}

	public static String getString(Context context, int res)
	{
		return context.getResources().getString(res);
	}

	public static OptionDialog showDialog(final DialogConfig config, final DialogManager.ResultListener resultListener)
	{
		// Without a manager the dialog is never shown, so the result listener is never called
		// through this path.
		if (manager != null)
		{
			return manager.showDialog(config, resultListener);
		}
		return null;
	}
}

package com.soltarix.android.dialog;

import android.app.Activity;
import android.app.FragmentManager;

import java.lang.ref.WeakReference;

/**
 * A manager instance in charge of keeping track of the current dialog fragment shown
 * in the attached activity.
 */
public final class DialogManager implements BaseDialogFragment.ActionListener {

	public interface ResultListener {

		/**
		 * Main action method to perform whenever the dialog is either submitted
		 * or cancelled.
		 *
		 * @param submission   Whether the action is a result submission.
		 * @param result       The result gathered from the dialog.
		 */
		void onResult(boolean submission, DialogResult result);
	}

	WeakReference<Activity> activity;

	private BaseDialogFragment currentDialog;
	/**
	 * Package-private so DialogRegistry can toggle them directly.
	 */
	boolean forceReplace, detached;

	public final Activity getActivity() {
		return activity != null? activity.get() : null;
	}

	/**
	 * Creates a dialog from the given configuration and shows it in the attached activity.
	 *
	 * @param config    The configuration to pass to the newly-created dialog instance
	 * @param listener  The listener receiving the dialog's result
	 * @return The created dialog; null if no activity is attached
	 */
	public final OptionDialog showDialog(DialogConfig config, ResultListener listener) {

		FragmentManager mgr = getManager();
		OptionDialog dialog = null;

		if (mgr != null)
		{
			// Force replace: remove existing dialog (if any) and use the new one proposed here
			if (forceReplace && currentDialog != null) {
				currentDialog.dismiss();
				currentDialog = null;
			}

			// Create a new dialog from the configuration and show it
			dialog = OptionDialog.createFromConfig(config);
			// The fragment manager is fetched a second time here; it is the same activity's
			// manager because it is non-null just above.
			dialog.attach(this, listener).show(getManager(), "CURRENT_DIALOG");
		}

		// Assign current dialog
		replaceDialog(dialog);
		return dialog;
	}

	/**
	 * Replaces the current dialog with the new one, dismissing the current one.
	 *
	 * @param dialog       The new dialog to associate and perform operations with
	 */
	public final void replaceDialog(BaseDialogFragment dialog) {

		if (currentDialog != null) {

			// Remove current
			currentDialog.dismiss();
			currentDialog = null;
		}

		// The dialog is tracked only for a later dismissal; results reach the caller through
		// onDialogAction instead.
		currentDialog = dialog;
	}

	@Override
	public final void onDialogAction(ResultListener resultListener, boolean submission, DialogResult result) {
		// Deliver the result to the listeners when possible
		if (resultListener != null) {
			// Delivered before the fragment dismisses itself, so the listener sees the dialog as
			// still showing.
			resultListener.onResult(submission, result);
		}
	}

	/**
	 * Retrieves the fragment manager associated to the current top level activity.
	 *
	 * @return The {@link FragmentManager} instance; null if hooked activity is not set
	 */
	public final FragmentManager getManager() {
		return getActivity() != null? getActivity().getFragmentManager() : null;
	}
}

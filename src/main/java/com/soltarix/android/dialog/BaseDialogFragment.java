package com.soltarix.android.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * This class represents the core base requirements for a basic dialog instance that
 * delivers its results to an attached listener.
 *
 */
public abstract class BaseDialogFragment extends DialogFragment {

	/**
	 * A listener interface to notify for every action taken by the dialog fragment, such as
	 * submission, positive or negative interaction, and cancellation.
	 *
	 */
	public interface ActionListener {

		/**
		 * Signals every action performed by the dialog fragment.
		 *
		 * @param resultListener The result listener attached to the dialog (see {@link DialogManager.ResultListener}).
		 * @param submission     If the result is a form submission or not.
		 * @param result         The base instance of the action result.
		 */
		void onDialogAction(DialogManager.ResultListener resultListener, boolean submission, DialogResult result);
	}

	/**
	 * Both fields stay null until attach() is called, and without a registry deliverResult neither
	 * reports nor dismisses.
	 */
	protected ActionListener registry;
	protected DialogManager.ResultListener resultListener;

	// Configuration fields for the main dialog
	protected int dialogId, maxProgress = 0, currentProgress = 0, resultExtra;
	protected String title, description, negativeText, positiveText, neutralText, defaultEditText, selectListText, action, cancelText;
	protected String[] listItems;
	protected int layoutResId, titleResId, descriptionResId, actionResId = 0, referenceIndex;
	protected int progressResId, cancelResId;
	protected int progressColorResId = 0, progressDrawableResId = 0;
	protected boolean showEdit;
	protected int editMaxLength, digitsType;
	protected EditText editText;
	protected ArrayList<Integer> listIds;
	protected boolean[] listItemEnabled;

	/**
	 * Creates a progress dialog holding the given configuration as its arguments.
	 *
	 * @param config  The configuration of the progress dialog
	 * @return The new progress dialog
	 */
	public static ProgressDialogFragment createProgressDialog(ProgressDialogConfig config) {
		// Every key written here must match the key read in restoreArguments, or the value
		// silently becomes 0 or null.
		Bundle b = new Bundle();
		b.putInt("DIALOG_ID", config.id);
		b.putInt("DIALOG_RESOURCE_LAYOUT", config.layoutResId);
		b.putInt("DIALOG_RESOURCE_TITLE", config.titleResId);
		b.putString("DIALOG_TITLE", config.title);
		b.putInt("DIALOG_RESOURCE_DESCRIPTION", config.descriptionResId);
		b.putString("DIALOG_DESCRIPTION", config.description);
		b.putInt("DIALOG_RESOURCE_ACTION", config.actionResId);
		b.putString("DIALOG_ACTION", config.action);
		b.putInt("DIALOG_RESOURCE_PROGRESS", config.progressResId);
		b.putInt("DIALOG_CURRENT_PROGRESS", config.currentProgress);
		b.putInt("DIALOG_MAX_PROGRESS", config.maxProgress);
		b.putInt("DIALOG_RESOURCE_CANCEL", config.cancelResId);
		b.putString("DIALOG_CANCEL", config.cancelText);
		b.putInt("DIALOG_PROGRESS_COLOR_RESOURCE", config.progressColorResId);
		b.putInt("DIALOG_PROGRESS_DRAWABLE_RESOURCE", config.progressDrawableResId);
		ProgressDialogFragment dialog = new ProgressDialogFragment();
		dialog.setArguments(b);
		return dialog;
	}

	/**
	 * Creates an option dialog holding the given configuration as its arguments.
	 *
	 * @param config  The configuration of the dialog
	 * @return The new option dialog
	 */
	public static OptionDialog createFromConfig(DialogConfig config) {
		OptionDialog dialog = new OptionDialog();
		Bundle b = new Bundle();
		// Resource ids and progress values are not written, so they restore as 0 in an
		// OptionDialog.
		b.putInt("DIALOG_ID", config.id);
		b.putString("DIALOG_TITLE", config.title);
		b.putString("DIALOG_DESCRIPTION", config.description);
		b.putString("DIALOG_POS_BUTTON_TEXT", config.positiveText);
		b.putString("DIALOG_NEG_BUTTON_TEXT", config.negativeText);
		b.putString("DIALOG_NEUTRAL_BUTTON_TEXT", config.neutralText);
		b.putBoolean("DIALOG_SHOW_EDIT", config.showEdit);
		b.putInt("DIALOG_EDIT_MAX_LENGTH", config.editMaxLength);
		b.putString("DIALOG_DEFAULT_EDIT_TEXT", config.defaultEditText);
		b.putInt("DIALOG_REFERENCE_INDEX", config.referenceIndex);
		b.putStringArray("DIALOG_LIST_STRING", config.listItems);
		b.putIntegerArrayList("DIALOG_LIST_IDS", config.listIds);
		b.putBooleanArray("DIALOG_LIST_ITEM_ENABLED", config.listItemEnabled);
		b.putString("DIALOG_SELECT_LIST_STRING", config.selectListText);
		b.putInt("DIALOG_EDIT_TEXT_DIGITS_TYPE", config.digitsType);
		dialog.setArguments(b);
		return dialog;
	}

	/**
	 * Deliver result to registry.
	 *
	 * @param result         The result code
	 * @param extra          Extra parts needed with the result, mostly string output
	 */
	private void deliverResult(int result, String... extra) {

		if (registry != null) {

			// Analyze flow for proper instructions to perform
			boolean submission = result == DialogResult.ResultCode.SUBMIT;
			DialogResult dialogResult = new DialogResult();
			dialogResult.dialogId = dialogId;

			// The concrete submission
			if (submission) {
				dialogResult.code = DialogResult.ResultCode.SUBMIT;
				dialogResult.referenceIndex = referenceIndex;
				dialogResult.extra = resultExtra;
				// Only the SUBMIT path reads extra[0]; a null text is passed through, but calling
				// with no extra at all would throw ArrayIndexOutOfBoundsException.
				dialogResult.text = extra[0];
			} else if (result == DialogResult.ResultCode.POSITIVE) {
				dialogResult.code = DialogResult.ResultCode.POSITIVE;
			} else if (result == DialogResult.ResultCode.NEGATIVE) {
				dialogResult.code = DialogResult.ResultCode.NEGATIVE;
			} else if (result == DialogResult.ResultCode.CANCEL) {
				// Any other code leaves code at its default while still reporting and dismissing.
				dialogResult.code = DialogResult.ResultCode.CANCEL;
			}

			// Start processing the result accordingly inside the listener
			registry.onDialogAction(resultListener, submission, dialogResult);

			// Close fragment
			dismiss();
		}
	}

	/**
	 * Attaches a registry to the given dialog instance.
	 *
	 * <p>Results are only delivered (and the dialog dismissed) while a registry is attached.
	 *
	 * @param registry       The registry to process the interactions accordingly
	 * @param resultListener The listener of the resulting action based on the display of the dialog
	 * @return The current instance
	 */
	public final BaseDialogFragment attach(ActionListener registry, DialogManager.ResultListener resultListener) {
		this.registry = registry;
		this.resultListener = resultListener;
		return this;
	}

	/**
	 * Restores arguments and sets them to be reusable anywhere in the fragment.
	 */
	protected final void restoreArguments() {
		// The arguments Bundle outlives the fragment instance, so fields are rebuilt from it
		// rather than kept from construction.
		Bundle b = getArguments();

		if (b != null) {
			// Keys absent from this dialog type read as 0, false or null; for example an
			// OptionDialog gets layoutResId 0 and a ProgressDialogFragment gets a null listItems.
			dialogId = b.getInt("DIALOG_ID");
			title = b.getString("DIALOG_TITLE");
			description = b.getString("DIALOG_DESCRIPTION");
			positiveText = b.getString("DIALOG_POS_BUTTON_TEXT");
			neutralText = b.getString("DIALOG_NEUTRAL_BUTTON_TEXT");
			negativeText = b.getString("DIALOG_NEG_BUTTON_TEXT");
			showEdit = b.getBoolean("DIALOG_SHOW_EDIT");
			editMaxLength = b.getInt("DIALOG_EDIT_MAX_LENGTH");
			defaultEditText = b.getString("DIALOG_DEFAULT_EDIT_TEXT");
			referenceIndex = b.getInt("DIALOG_REFERENCE_INDEX");
			listItems = b.getStringArray("DIALOG_LIST_STRING");
			listIds = b.getIntegerArrayList("DIALOG_LIST_IDS");
			listItemEnabled = b.getBooleanArray("DIALOG_LIST_ITEM_ENABLED");
			selectListText = b.getString("DIALOG_SELECT_LIST_STRING");
			digitsType = b.getInt("DIALOG_EDIT_TEXT_DIGITS_TYPE");
			layoutResId = b.getInt("DIALOG_RESOURCE_LAYOUT");
			titleResId = b.getInt("DIALOG_RESOURCE_TITLE");
			descriptionResId = b.getInt("DIALOG_RESOURCE_DESCRIPTION");
			actionResId = b.getInt("DIALOG_RESOURCE_ACTION");
			action = b.getString("DIALOG_ACTION");
			progressResId = b.getInt("DIALOG_RESOURCE_PROGRESS");
			currentProgress = b.getInt("DIALOG_CURRENT_PROGRESS");
			maxProgress = b.getInt("DIALOG_MAX_PROGRESS");
			cancelResId = b.getInt("DIALOG_RESOURCE_CANCEL");
			cancelText = b.getString("DIALOG_CANCEL");
			progressColorResId = b.getInt("DIALOG_PROGRESS_COLOR_RESOURCE");
			progressDrawableResId = b.getInt("DIALOG_PROGRESS_DRAWABLE_RESOURCE");
		}
	}

	/**
	 * Submits result from regular edit results.
	 *
	 * @param result  The result number
	 */
	protected final void submitEditText(int result)
	{
		// A null text is submitted when there is no edit field, so SUBMIT results may carry null
		// text.
		String text = (showEdit && editText != null)? editText.getText().toString() : null;
		submitText(text, result);
	}

	/**
	 * Submits result from a given text.
	 *
	 * @param text         The given text to submit to perform extra work with
	 * @param result       The result number accompanying the given edit text
	 */
	protected final void submitText(String text, int result)
	{
		// Submit the result using the edit text provided in the fragment
		deliverResult(result, text);
	}

	/**
	 * Default behavior to perform on dialog pause.
	 */
	@Override
	public void onPause() {
		// Dismissing on pause means a dialog never survives a configuration change or
		// backgrounding, and no result is delivered for it.
		super.onPause();

		// The dialog is not kept across pauses
		dismiss();
	}
}

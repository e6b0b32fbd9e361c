package com.soltarix.android.dialog;

import java.util.ArrayList;

/**
 * The configuration needed by {@link OptionDialog} to set up any basic components in
 * the dialog.
 *
 */
public final class DialogConfig {

	int id, editMaxLength, digitsType, referenceIndex;
	String title, description, neutralText, defaultEditText, selectListText;
	/**
	 * Only the button texts are public; the other fields are set through constructors and setters
	 * or by code in this package.
	 */
	public String positiveText, negativeText;
	boolean showEdit, listItemEnabled[];
	String[] listItems;
	ArrayList<Integer> listIds;

	/**
	 * Default instance constructor to create the properties of the dialog config.
	 *
	 * @param dialogId     An identifier for the newly-created dialog
	 * @param title        The title to display in the dialog, if any
	 * @param description  The description to show in the dialog, if any
	 */
	@SuppressWarnings("WeakerAccess")
	public DialogConfig (int dialogId, String title, String description) {
		id = dialogId;
		this.title = title;
		this.description = description;
	}

	/**
	 * Sets the buttons to be used by this dialog fragment.
	 *
	 * @param positiveText   The text of the button to set as positive
	 * @param negativeText   The text of the button to set as negative
	 */
	public final void setButtonTexts(String positiveText, String negativeText) {
		this.positiveText = positiveText;
		this.negativeText = negativeText;
	}

	/**
	 * Sets a new pair of buttons and also remove any 'neutral' button that may have
	 * been already set.
	 *
	 * @param negativeText   The text of the button to set as negative
	 * @param positiveText   The text of the button to set as positive
	 */
	public final void setButtonTextsResetNeutral(String negativeText, String positiveText) {
		// The parameter order is negative then positive, the reverse of setButtonTexts.
		this.positiveText = positiveText;
		// Clearing this removes any neutral button from the built dialog.
		neutralText = null;
		this.negativeText = negativeText;
	}
}

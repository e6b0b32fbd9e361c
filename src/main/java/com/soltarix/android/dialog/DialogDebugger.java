package com.soltarix.android.dialog;

import com.soltarix.android.utils.ReportBuilder;

/**
 * A {@link DialogRegistry} implementation for debug retrieval purposes.
 *
 */
public final class DialogDebugger extends DialogRegistry {

	// The static instance of this class
	public static DialogDebugger instance;

	/**
	 * Displays a dialog using the manager instance, if one is set.
	 *
	 * @param config          The configuration to display in the dialog
	 * @param resultListener  The result listener for this particular dialog execution
	 */
	public static void showDialog(DialogConfig config, DialogManager.ResultListener resultListener) {
		if (manager != null) {
			manager.showDialog(config, resultListener);
		}
	}

	/**
	 * Gets a snapshot report for the debug composer.
	 *
	 * @return A utility-formatted String containing the resulting info;
	 *         <code>null</code> if the report could not be built
	 */
	public static String getDebugReport() {

		try {
			String notSet = "NULL";

			// The report builder creates these debug elements
			ReportBuilder debugComposer = ReportBuilder.getInstance();

			// Initialize a new List instance to contain any lines
			debugComposer.clear();

			// Retrieve the standard values
			String missingTag = "MISSING";

			// Draw basic dialog info
			boolean managerPresent = manager != null;
			boolean activityPresent = manager != null && manager.getActivity() != null;
			// The name is cut at its last dot, so "a.b.DialogManager@1f" becomes
			// ".DialogManager@1f", keeping the leading dot.
			String managerName = managerPresent? manager.toString().substring(manager.toString().lastIndexOf(".")) : notSet;
			String activityName = activityPresent? manager.getActivity().toString().substring(manager.getActivity().toString().lastIndexOf(".")) : notSet;

			// Title
			debugComposer.addSection("COMMON FACTORY DIALOGS CONFIGURATION", false);

			// Manager info
			debugComposer.addEntryWithTag("Dialog Manager", managerName, !managerPresent? missingTag : null);

			// Activity info
			debugComposer.addEntryWithTag("Activity attached", activityName, !activityPresent? missingTag : null);

			// End report
			return debugComposer.buildHtml();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}

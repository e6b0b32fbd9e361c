package com.soltarix.android.dialog;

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

			// Build a debug composer instance to create these debug elements
			Class<?> debugComposerClass = Class.forName("com.soltarix.android.utils.DebugComposer");
			Object debugComposer = debugComposerClass.newInstance();

			// Initialize a new List instance to contain any lines
			debugComposerClass.getMethod("createNewList").invoke(debugComposer);

			// Retrieve the standard values
			String missingTag = (String)debugComposerClass.getDeclaredField("MISSING_TAG").get(null);

			// Draw basic dialog info
			boolean managerPresent = manager != null;
			boolean activityPresent = manager != null && manager.getActivity() != null;
			// The name is cut at its last dot, so "a.b.DialogManager@1f" becomes
			// ".DialogManager@1f", keeping the leading dot.
			String registryClass = managerPresent? manager.toString().substring(manager.toString().lastIndexOf(".")) : notSet;
			String actFrag = activityPresent? manager.getActivity().toString().substring(manager.getActivity().toString().lastIndexOf(".")) : notSet;

			// Title
			debugComposerClass.getDeclaredMethod("addTitle", String.class, boolean.class).
					invoke(debugComposer, "COMMON FACTORY DIALOGS CONFIGURATION", false);

			// Manager info
			debugComposerClass.getDeclaredMethod("addLine", String.class, String.class, String.class).
					invoke(debugComposer, "Dialog Manager", registryClass, !managerPresent? missingTag : null);

			// Activity info
			debugComposerClass.getDeclaredMethod("addLine", String.class, String.class, String.class).
					invoke(debugComposer, "Activity attached", actFrag, !activityPresent? missingTag : null);

			// End report
			return (String)debugComposerClass.getMethod("getList").invoke(debugComposer);
		} catch (Exception e) {
			// Any reflection failure, including a missing method or field, falls through to return
			// null.
			e.printStackTrace();
		}

		return null;
	}
}

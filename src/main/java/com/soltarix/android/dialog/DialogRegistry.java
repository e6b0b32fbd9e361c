package com.soltarix.android.dialog;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * A {@link DialogManager} registry which keeps track of the manager for the processing flow.
 * <p>This is used to reference the manager in order to:
 * <ul>
 * <li>Set/Clear the activity the manager works with
 * <li>Invoke a debug report (see {@link DialogDebugger})
 * </ul>
 *
 */
public abstract class DialogRegistry {

	// The internal dialog manager that will be used to perform dialog operations with
	public static DialogManager manager;

	/**
	 * Clears the activity reference held by the manager.
	 */
	public static void clearActivity() {
		// Only the referent is cleared, so the manager keeps an empty WeakReference and
		// getActivity() returns null until setActivity is called again.
		if (manager != null && manager.activity != null) {
			manager.activity.clear();
		}
	}

	/**
	 * Sets the activity to be used by the manager, held as a weak reference.
	 *
	 * @param activity       The activity reference
	 */
	public static void setActivity(Activity activity) {
		if (manager != null) {
			// A weak reference lets the activity be collected after it is destroyed; every call is
			// a no-op while no manager is registered.
			manager.activity = new WeakReference<>(activity);
		}
	}

	/**
	 * Makes newly shown dialogs replace the current one.
	 */
	public static void setForceReplace() {
		if (manager != null) {
			// Nothing here resets the flag, so once set it stays on for every later showDialog on
			// this manager.
			manager.forceReplace = true;
		}
	}

	/**
	 * Whether we are detached from the activity or not
	 * @return the manager's detached flag; false if no manager is set
	 */
	public static boolean isDetached() {
		// Nothing in this class sets the detached flag; it is only read here.
		return manager != null && manager.detached;
	}
}

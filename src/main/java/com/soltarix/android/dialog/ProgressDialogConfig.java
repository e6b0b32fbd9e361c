package com.soltarix.android.dialog;

/**
 * The configuration needed by {@link ProgressDialogFragment}: the layout, the ids of its views
 * and their initial texts and values.
 *
 */
public final class ProgressDialogConfig {

	/**
	 * Fields that are not set keep the Java defaults: 0 for ids and progress values, null for
	 * texts.
	 */
	public int id, layoutResId, titleResId, descriptionResId, actionResId, progressResId, cancelResId;
	public int currentProgress, maxProgress, progressColorResId, progressDrawableResId;
	public String title, description, action, cancelText;
}

package com.soltarix.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * An implementation of a progress dialog fragment which uses the components of a
 * given layout resource.
 *
 */
public final class ProgressDialogFragment extends BaseDialogFragment {

	public TextView actionView;
	public ProgressBar progressBar;

	public String actionOverride;
	/**
	 * A value of -1 or any other negative number means no override, so the restored
	 * currentProgress is kept.
	 */
	public int progressOverride = -1;
	
	/**
	 * Nothing here assigns the override fields, so those branches only apply when the fields are
	 * set before the dialog is created.
	 */
	private String titleOverride;
	private String descriptionOverride;
	private String cancelOverride;
	private AlertDialog dialog;

	// The private button dialog views
	private TextView titleView, descriptionView;
	private TextView cancelTextView;
	private Button cancelButton;

	// Stored colors needed for the current theme
	private int textColor, accentColor;
	
	/**
	 * Creates the dialog from the configuration stored in the fragment arguments.
	 *
	 * @param b  The saved instance state (unused)
	 * @return Dialog instance with all the given configurations
	 */
	@Override
	public final Dialog onCreateDialog(Bundle b) {

		// Retrieve from arguments the proposed strings and values
		restoreArguments();

		// Set theme colors
		int accent_color_id = getResources().getIdentifier("accent_color", "color", getActivity().getPackageName());
		int text_color_id = getResources().getIdentifier("text_color", "color", getActivity().getPackageName());
		// getIdentifier returns 0 when the color is missing, and getColor(0) throws, so both
		// colors are required in the application package.
		accentColor = getResources().getColor(accent_color_id);
		textColor = getResources().getColor(text_color_id);
		
		// Inflate the custom and styled layout
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View dialogView = inflater.inflate(layoutResId, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(dialogView);

		// Set up the title
		titleView = (TextView)dialogView.findViewById(titleResId);

		if (titleView != null) {
			if (title != null) {
				titleView.setText(title);
				// This branch only runs for a non-null title, so a null title leaves the layout's
				// own visibility untouched.
				titleView.setVisibility(title != null ? View.VISIBLE: View.GONE);
			}

			if (titleOverride != null) {
				titleView.setText(titleOverride);
				titleView.setVisibility(titleOverride != null ? View.VISIBLE: View.GONE);
			}
		}

		// Set up the description
		descriptionView = (TextView)dialogView.findViewById(descriptionResId);

		if (descriptionView != null) {
			if (description != null)
				descriptionView.setText(description);

			descriptionView.setVisibility(description != null? View.VISIBLE: View.GONE);
			
			if (descriptionOverride != null) {
				descriptionView.setText(descriptionOverride);
				descriptionView.setVisibility(descriptionOverride != null? View.VISIBLE: View.GONE);
			}
		}

		// Update any action text
		actionView = (TextView)dialogView.findViewById(actionResId);
		
		if (actionView != null) {
			if (action != null) {
				actionView.setText(action);
			}

			actionView.setVisibility(action != null? View.VISIBLE: View.GONE);
			
			if (actionOverride != null) {
				actionView.setText(actionOverride);
				actionView.setVisibility(actionOverride != null? View.VISIBLE: View.GONE);
			}
		}

		// Check progress bar
		progressBar = (ProgressBar)dialogView.findViewById(progressResId);

		if (progressBar != null) {
			progressBar.setMax(maxProgress);
			progressBar.setProgress(currentProgress);
		}

		// Check progress override
		if (progressBar != null) {
			if (progressOverride >= 0) {
				// Progress is applied after the max, so a value above the previous max is not
				// clamped.
				progressBar.setMax(maxProgress);
				progressBar.setProgress(progressOverride);
			}
		}

		// Set up color, if any; a value that is not a color resource is used as a color itself
		if (progressColorResId != 0)
		{
			try {
				// A color resource id is tried first; if the lookup throws, the raw value is used
				// as an ARGB color, for example 0xFF00FF00.
				int color = getResources().getColor(progressColorResId);
				// This assumes the layout has a progress bar whenever a color or drawable is
				// configured; otherwise it throws.
				progressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			} catch (Exception e) {
				e.printStackTrace();
				progressBar.getProgressDrawable().setColorFilter(progressColorResId, PorterDuff.Mode.SRC_IN);
			}
		}

		// Set given drawable, if applicable
		if (progressDrawableResId != 0)
		{
			Drawable drawable = getResources().getDrawable(progressDrawableResId);
			progressBar.setProgressDrawable(drawable);
		}

		// Set up cancel text
		View foundCancelView = dialogView.findViewById(cancelResId);

		// A cancel view that is neither a Button nor a TextView makes the cast in the else branch
		// throw.
		if (foundCancelView instanceof Button) {
			cancelButton = (Button)foundCancelView;

			if (cancelButton != null) {
				if (cancelText != null) {
					cancelButton.setText(cancelText);
				}

				cancelButton.setVisibility(cancelText != null? View.VISIBLE: View.GONE);

				if (cancelOverride != null) {
					cancelButton.setText(cancelOverride);
					cancelButton.setVisibility(cancelOverride != null ? View.VISIBLE : View.GONE);
				}
			}

			if (cancelButton != null) {
				// The -1 guard also skips opaque white, whose ARGB value is -1.
				if (textColor != -1) {
					cancelButton.setTextColor(textColor);
				}

				// Set up specific click listener on the current button view
				cancelButton.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {

						if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
							if (accentColor != -1) {
								cancelButton.setTextColor(accentColor);
							}
						} else if (motionEvent.getAction() == MotionEvent.ACTION_UP
								|| motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
							if (textColor != -1) {
								cancelButton.setTextColor(textColor);
							}

							// Only a press lifted on the view cancels. editText is never set in
							// this fragment, so the result carries null text and dismisses the
							// dialog through the registry when one is attached.
							if (motionEvent.getAction() == MotionEvent.ACTION_UP
									&& motionEvent.getX() >= 0 && motionEvent.getX() < view.getWidth()
									&& motionEvent.getY() >= 0 && motionEvent.getY() < view.getHeight()) {
								submitEditText(DialogResult.ResultCode.CANCEL);
								dismiss();
							}
						}

						// The touch event is consumed, so no normal click handling ever runs on
						// this view.
						return true;
					}
				});
			}
		} else {
			cancelTextView = (TextView)foundCancelView;

			if (cancelTextView != null) {
				// Unlike the Button path, a null cancelText is set as-is and the view is never
				// hidden.
				cancelTextView.setText(cancelText);

				if (textColor != -1) {
					cancelTextView.setTextColor(textColor);
				}

				// Set up specific click listener on the current button view
				cancelTextView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {

						if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
							if (accentColor != -1) {
								cancelTextView.setTextColor(accentColor);
							}
						} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
							if (textColor != -1) {
								cancelTextView.setTextColor(textColor);
							}

							submitEditText(DialogResult.ResultCode.CANCEL);
							dismiss();
						}

						return true;
					}
				});
			}
		}

		dialog = builder.create();

		dialog.setCanceledOnTouchOutside(false);
		// Back press and outside taps are blocked on both the dialog and the fragment, so the
		// cancel view is the only way out besides a pause.
		dialog.setCancelable(false);

		// Unify dialog
		setCancelable(false);

		return dialog;
	}

}

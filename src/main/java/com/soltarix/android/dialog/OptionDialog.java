/*
 * Builds a dialog's whole view tree in code from values held by BaseDialogFragment, then wraps it
 * in an AlertDialog that cannot be cancelled. onCreateDialog restores the arguments and reads the
 * optional app colours and the screen size class. It then stacks an optional title, message, list,
 * edit field and a row of up to three buttons in one vertical layout, in that order. List taps and
 * button clicks report back through submitText and submitEditText. The inner ItemAdapter reads the
 * outer textColor and titleTextSize, so those are set before the list is built.
 */
package com.soltarix.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.soltarix.android.utils.ScreenScaler;

import java.util.ArrayList;

/**
 * Dialog with text, list, edit text and buttons.
 */
public final class OptionDialog extends BaseDialogFragment {
	// SCALE - typeface style
	private int titleTypefaceStyle;
	private int buttonTypefaceStyle;
	// SCALE - textSize
	private int titleTextSize;
	/**
	 * Pixel sizes, not sp: each is a base size times ScreenScaler's density, so every setTextSize
	 * call below passes COMPLEX_UNIT_PX.
	 */
	private int messageTextSize;
	private int buttonTextSize;
	// COLOR - style; -1 until the app's colours are read
	private int accentColor = -1;
	/**
	 * As an ARGB int, -1 is opaque white, so passing the unset value to setTextColor draws white
	 * text.
	 */
	private int textColor = -1;
	// LAYOUT
	private LinearLayout contentLayout;
	private TextView titleView;
	private TextView messageView;
	private ListView listView;
	private TextView firstButton;
	private TextView secondButton;
	private TextView thirdButton;
	// LIST
	private ItemAdapter listAdapter;

	/**
	 * Creates the horizontal, right-aligned button row only when given null and otherwise returns
	 * the row it was given. Each button block passes the current row back in, so all buttons share
	 * one row.
	 */
	private LinearLayout wrapRow(LinearLayout linearLayout) {
		if (linearLayout == null) {
			linearLayout = new LinearLayout(getActivity());
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			final LinearLayout.LayoutParams linearLayoutParams =
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
			linearLayoutParams.gravity = Gravity.RIGHT;
			linearLayout.setLayoutParams(linearLayoutParams);
		}
		return linearLayout;
	}

	/**
	 * Multiplies by the display density and truncates; for example, 24 dp at density 2.625 gives
	 * 63 px. It needs the fragment to be attached, because it goes through getActivity().
	 */
	private int dpToPx(int input) {
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		float logicalDensity = metrics.density;
		return (int) (input * logicalDensity);
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		// Runs before any of the title, description, list, edit or button fields are read below.
		restoreArguments();

		// COLOR INITIALIZATION
		int accentId = getResources().getIdentifier("accent_color", "color",
				getActivity().getPackageName());
		int textId = getResources().getIdentifier("text_color", "color",
				getActivity().getPackageName());
		// getIdentifier returns 0 when the app has no such color. In that case the color fields
		// stay at -1: white text, and no accent on a pressed button.
		if (accentId != 0) {
			accentColor = getResources().getColor(accentId);
		}
		if (textId != 0) {
			textColor = getResources().getColor(textId);
		}

		// TYPEFACE INITIALIZATION
		titleTypefaceStyle = Typeface.BOLD;
		buttonTypefaceStyle = Typeface.BOLD;

		// TEXT SIZE INITIALIZATION
		int layout = ScreenScaler.instance.context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		boolean large = layout == Configuration.SCREENLAYOUT_SIZE_LARGE;
		large = large || layout == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		int greater = 0;
		if (large) {
			greater = 4;
		}

		// Example: on a large screen with density 2.0, the title is (18 + 4) * 2.0 = 44 px and the
		// message and buttons are (14 + 4) * 2.0 = 36 px; the int cast truncates any fraction.
		titleTextSize = (int) ((18 + greater) * ScreenScaler.instance.density);
		messageTextSize = (int) ((14 + greater) * ScreenScaler.instance.density);
		buttonTextSize = (int) ((14 + greater) * ScreenScaler.instance.density);

		// global layout padding
		final int globalPadding = dpToPx(24);

		// LAYOUT INITIALIZATION
		contentLayout = new LinearLayout(getActivity());
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		// Padding is set only on the left and top. The right and bottom spacing come from each
		// child's right margin, the list's bottom margin and the button margins.
		contentLayout.setPadding(globalPadding, globalPadding, 0, 0);

		if (title != null && !title.isEmpty()) {
			titleView = new TextView(getActivity(), null, android.R.attr.textAppearanceMedium);
			titleView.setText(title);
			titleView.setTypeface(null, titleTypefaceStyle);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
			titleView.setTextColor(textColor);

			final LinearLayout.LayoutParams titleLayoutParams =
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
			titleLayoutParams.setMargins(0, 0, globalPadding, 0);
			titleView.setLayoutParams(titleLayoutParams);

			contentLayout.addView(titleView);
		}

		if (description != null && !description.isEmpty()) {
			messageView = new TextView(getActivity(), null, android.R.attr.textAppearanceSmall);
			messageView.setText(description);
			messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageTextSize);
			messageView.setTextColor(textColor);

			// When the title was added first, the message gets half the padding as a top gap plus
			// the right margin. When it stands alone it keeps default layout params, with no right
			// margin.
			if (contentLayout.getChildCount() > 0) {
				final LinearLayout.LayoutParams messageLayoutParams =
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
				int top;
				if (contentLayout.getChildCount() == 0) {
					top = 0;
				} else {
					top = globalPadding / 2;
				}
				messageLayoutParams.setMargins(0, top, globalPadding, 0);
				messageView.setLayoutParams(messageLayoutParams);
			}

			contentLayout.addView(messageView);
		}

		// LIST INITIALIZATION
		if (listItems != null) {
			listView = new ListView(getActivity());
			listAdapter = null;
			// Without enabledFlags the adapter treats every row as selectable, including the row
			// matching selectListText.
			if (listItemEnabled != null) {
				listAdapter = new ItemAdapter(getActivity(), selectListText, listItems, listIds,
						listItemEnabled);
			} else {
				listAdapter = new ItemAdapter(getActivity(), selectListText, listItems, listIds);
			}
			listView.setAdapter(listAdapter);

			final LinearLayout.LayoutParams listViewLayoutParams =
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

			int topMargin = 0;
			// Only null is checked here, so an empty title string, which adds no title view, still
			// gives the list a full globalPadding top margin.
			if (title != null) {
				topMargin = globalPadding;
			}

			listView.setDivider(null);
			listView.setDividerHeight(0);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, final View view, int position,
										long id) {
					// Taps on disabled rows, or on the row equal to the already selected text, are
					// ignored. Otherwise the row's position and id are stored, the text is sent as
					// a positive result and the dialog closes.
					if (listAdapter.isSelectable(position)) {
						String result = listAdapter.getItemText(position);
						referenceIndex = position;
						// The id comes from getItemId: the listIds entry for this row, or the
						// position itself when listIds is null.
						resultExtra = (int) id;
						submitText(result, DialogResult.ResultCode.POSITIVE);
						dismiss();
					}
				}
			});

			listViewLayoutParams.setMargins(0, topMargin, globalPadding, globalPadding);
			listView.setLayoutParams(listViewLayoutParams);

			contentLayout.addView(listView);
		}

		// EDIT TEXT INITIALIZATION
		if (showEdit) {
			editText = new EditText(getActivity());
			editText.setSingleLine();

			final LinearLayout.LayoutParams editTextLayoutParams =
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
			editTextLayoutParams.setMargins(0, 0, globalPadding, 0);
			editText.setLayoutParams(editTextLayoutParams);

			contentLayout.addView(editText);

			// Code 1000 limits input to ASCII letters, digits, space, hyphen and underscore. Code
			// 1100 allows only digits and a dot. Any other value keeps the EditText's default
			// input.
			if (digitsType == 1000) {
				editText.setKeyListener(DigitsKeyListener.getInstance(
						"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890 -_"));
				// setRawInputType only picks the soft keyboard and leaves the DigitsKeyListener
				// set just above in place.
				editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
			} else if (digitsType == 1100) {
				editText.setKeyListener(DigitsKeyListener.getInstance("1234567890."));
				editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			}

			// Applied after the key listener, so the default text is set as given without passing
			// through that filter.
			if (defaultEditText != null) {
				editText.setText(defaultEditText);
			}
		}

		// BUTTONS
		LinearLayout buttonsLayout = null;

		// first button
		if (negativeText != null && !negativeText.isEmpty()) {
			// create the buttons row if needed
			buttonsLayout = wrapRow(buttonsLayout);

			// short dialog buttons
			firstButton = new TextView(getActivity());
			firstButton.setPadding(globalPadding / 2, globalPadding / 2, globalPadding / 2,
					globalPadding / 2);
			// toUpperCase uses the default locale. The buttons appear left to right as negative,
			// neutral, positive, each only when its text is non-empty.
			firstButton.setText(negativeText.toUpperCase());
			firstButton.setTypeface(null, buttonTypefaceStyle);
			firstButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
			firstButton.setTextColor(textColor);
			firstButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submitEditText(DialogResult.ResultCode.NEGATIVE);
				}
			});
			// Tints the label with the accent colour while pressed and restores textColor on
			// release. Returning false in every branch leaves the event unconsumed, so the click
			// listener still fires. When a colour is unset, the matching change is skipped.
			firstButton.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (accentColor == -1) {
							return false;
						}
						firstButton.setTextColor(accentColor);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						if (textColor == -1) {
							return false;
						}
						firstButton.setTextColor(textColor);
					}
					return false;
				}
			});

			// different margin if the child exists
			int left = globalPadding / 2;
			if (buttonsLayout.getChildCount() > 0) {
				left = 0;
			}

			final LinearLayout.LayoutParams firstButtonLayoutParams =
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
			firstButtonLayoutParams.setMargins(left, globalPadding / 2, globalPadding / 2,
					globalPadding / 2);
			firstButton.setLayoutParams(firstButtonLayoutParams);

			buttonsLayout.addView(firstButton);
		}

		// second button
		if (neutralText != null && !neutralText.isEmpty()) {
			// create the buttons row if needed
			buttonsLayout = wrapRow(buttonsLayout);

			// short dialog buttons
			secondButton = new TextView(getActivity());
			secondButton.setPadding(globalPadding / 2, globalPadding / 2, globalPadding / 2,
					globalPadding / 2);
			secondButton.setText(neutralText.toUpperCase());
			secondButton.setTypeface(null, buttonTypefaceStyle);
			secondButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
			secondButton.setTextColor(textColor);
			secondButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submitEditText(DialogResult.ResultCode.NEUTRAL);
				}
			});
			secondButton.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (accentColor == -1) {
							return false;
						}
						secondButton.setTextColor(accentColor);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						if (textColor == -1) {
							return false;
						}
						secondButton.setTextColor(textColor);
					}
					return false;
				}
			});

			// different margin if the child exists
			int left = globalPadding / 2;
			if (buttonsLayout.getChildCount() > 0) {
				left = 0;
			}

			final LinearLayout.LayoutParams secondButtonLayoutParams =
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
			secondButtonLayoutParams.setMargins(left, globalPadding / 2, globalPadding / 2,
					globalPadding / 2);
			secondButton.setLayoutParams(secondButtonLayoutParams);

			buttonsLayout.addView(secondButton);
		}

		// third button
		if (positiveText != null && !positiveText.isEmpty()) {
			// create the buttons row if needed
			buttonsLayout = wrapRow(buttonsLayout);

			thirdButton = new TextView(getActivity());
			thirdButton.setPadding(globalPadding / 2, globalPadding / 2, globalPadding / 2,
					globalPadding / 2);
			thirdButton.setText(positiveText.toUpperCase());
			thirdButton.setTypeface(null, buttonTypefaceStyle);
			thirdButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
			thirdButton.setTextColor(textColor);
			thirdButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submitEditText(DialogResult.ResultCode.POSITIVE);
				}
			});
			thirdButton.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (accentColor == -1) {
							return false;
						}
						thirdButton.setTextColor(accentColor);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						if (textColor == -1) {
							return false;
						}
						thirdButton.setTextColor(textColor);
					}
					return false;
				}
			});

			// different margin if the child exists
			int left = globalPadding / 2;
			if (buttonsLayout.getChildCount() > 0) {
				left = 0;
			}

			final LinearLayout.LayoutParams thirdButtonLayoutParams =
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
			thirdButtonLayoutParams.setMargins(left, globalPadding / 2, globalPadding / 2,
					globalPadding / 2);
			thirdButton.setLayoutParams(thirdButtonLayoutParams);

			buttonsLayout.addView(thirdButton);
		}

		// The row is attached only when at least one button label was non-empty, and always as the
		// last child.
		if (buttonsLayout != null) {
			contentLayout.addView(buttonsLayout);
		}

		// DIALOG INITIALIZATION
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(contentLayout);

		// DIALOG CREATION
		AlertDialog alertDialog = builder.create();
		// The three calls together block dismissal by an outside touch, by the back key and
		// through the fragment's own cancel path, so the dialog closes only through a button or a
		// list tap.
		alertDialog.setCanceledOnTouchOutside(false); // disable onTouchOutside
		alertDialog.setCancelable(false); // disable cancelable with back
		this.setCancelable(false); // disable cancelable in onCancel

		return alertDialog;
	}

	/**
	 * ListView elements retriever.
	 * Used for retrieving items for list on ListView constructor.
	 */
	final class ItemAdapter extends BaseAdapter {
		/**
		 * Item texts in display order. Null means the adapter shows zero rows, and getItemText
		 * returns null.
		 */
		private final String[] items;
		private final Context context;
		private final ArrayList<Integer> itemIds;
		/**
		 * The text of the currently chosen item. When enabledFlags is set, a row whose text equals
		 * it is shown disabled and cannot be tapped.
		 */
		private final String selectedItem;

	/**
	 * Stays null with the four-argument constructor. When set, it needs an entry for every
	 * position shown.
	 */
	private boolean[] enabledFlags;

	public ItemAdapter(Context context, String selectedItem,  String[] values,
					   ArrayList<Integer> listId) {
		this.context = context;
		this.items = values;
		this.itemIds = listId;
		this.selectedItem = selectedItem;
	}

	public ItemAdapter(Context context, String selectedItem, String[] values,
					   ArrayList<Integer> listId, boolean[] enabledFlags) {
		this.context = context;
		this.items = values;
		this.enabledFlags = enabledFlags;
		this.itemIds = listId;
		this.selectedItem = selectedItem;
	}

	/**
	 * Example with flags {true, false, true}, items {"A", "B", "C"} and a selected item of "C":
	 * only position 0 is selectable. A null selectedItem never matches, because equals is called
	 * on the item text.
	 */
	private boolean isSelectable(final int position) {
		boolean isSelectable;

		// is selectable available?
		if (enabledFlags == null) {
			isSelectable = true;
		} else {
			// is item enabled for click?
			isSelectable = enabledFlags[position];

			// is item already selected?
			if (isSelectable) {
				isSelectable = !getItemText(position).equals(selectedItem);
			}
		}

		return isSelectable;
	}

	public final String getItemText(final int index) {
		String result;

		if (items == null) {
			result = null;
		} else {
			result = items[index];
		}

		return result;
	}

	@Override
	public final int getCount() {
		int result;

		if (items == null) {
			result = 0;
		} else {
			result = items.length;
		}

		return result;
	}

	@Override
	public final Object getItem(int position) {
		return getItemText(position);
	}

	/**
	 * listIds must hold an entry for each item, or get throws IndexOutOfBoundsException. Integer
	 * values widen to long here, and the click handler narrows them back to int.
	 */
	@Override
	public final long getItemId(int position) {
		long result;

		// check cases
		if (itemIds == null) {
			// get default position
			result = position;
		} else {
			// get specific position
			result = itemIds.get(position);
		}

		return result;
	}

	@Override
	public final View getView(final int position, View view, final ViewGroup parent) {
		final ViewHolder holder;

		// check if the view already exists
		if (view == null) {
			final int padding = dpToPx(4);
			final TextView textView = new TextView(context);
			holder = new ViewHolder();
			holder.label = textView;
			holder.label.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.MarginLayoutParams.WRAP_CONTENT));
			holder.label.setGravity(Gravity.CENTER);
			holder.label.setTextColor(textColor);
			// Rows use the title size, not the message size, so list entries match the title text.
			holder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
			holder.label.setPadding(padding, padding, padding, padding);

			view = textView;
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// methods
		holder.label.setText(getItemText(position));

		// is selectable available?
		final boolean isSelectable = isSelectable(position);
		holder.label.setEnabled(isSelectable);
		// Disabled rows are drawn at half opacity. Recycled rows get their alpha reset to 1 when
		// they become selectable again.
		holder.label.setAlpha(isSelectable ? 1.0f : 0.5f);

		return view;
	}

		/**
		 * Holds the row's TextView so a recycled view can be updated without searching its
		 * children.
		 */
		final class ViewHolder {
			TextView label;
		}
	}
}

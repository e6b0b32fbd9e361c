/*
 * Turns a map of LinkInfo news entries into list rows, each with a bold HTML title, an HTML
 * description taken from the entry's url field, and View/Close buttons that report the entry's
 * position to a NewsAdapterListener. getView builds a row's view tree only when no recycled view
 * is offered, and caches its TextViews in a ViewHolder stored as the view tag. Text and click
 * handlers are rebound on every call. Row order follows the map's key iteration, so setList
 * replaces the map and calls notifyDataSetChanged to refresh the list. Sizes are scaled through
 * ScreenScaler values read once in the constructor.
 */
package com.soltarix.android.nativemenu.structure;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltarix.android.nativemenu.ColorUtils;
import com.soltarix.android.nativemenu.LinkInfo;
import com.soltarix.android.nativemenu.LocaleStrings;
import com.soltarix.android.nativemenu.MenuPaths;
import com.soltarix.android.utils.ScreenScaler;

import java.util.HashMap;

public class IKMenuNewsAdapter extends BaseAdapter {

	// ===========================================================
	// Constants
	// ===========================================================
	private final static int ICON_WIDTH = 64;

	// ===========================================================
	// Fields
	// ===========================================================
	private Context mContext;
	/**
	 * Rows follow this HashMap's iteration order, not insertion or key order; a null map is
	 * treated as an empty list.
	 */
	private HashMap<String, LinkInfo> mList;
	private int mTitleColor;
	private int mDescriptionColor;
	private float mScaleFactor;
	private float mDensity;
	private NewsAdapterListener mListener;
	private int mDebugSectionColor;
	
	// ===========================================================
	// Constructors
	// ===========================================================

	public IKMenuNewsAdapter(Context myContext, HashMap<String, LinkInfo> myList) {
		mContext = myContext;
		mList = myList;
		// Scale and density are read once, so later ScreenScaler changes do not reach rows built
		// by this adapter.
		mScaleFactor = ScreenScaler.instance.getScale();
		mDensity = ScreenScaler.instance.density;
		// The constructed MenuPaths instance is not kept by the adapter.
		new MenuPaths( mContext );
		// Both colors are resolved once here, so every row bound later uses these values.
		mTitleColor = ColorUtils.resolveColor(mContext,"menu_item_title_color","#ffffff");
		mDescriptionColor = ColorUtils.resolveColor(mContext,"menu_item_description_color","#dddddd");
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public int getCount() {
		if (mList == null) {
			return 0;
		}
		return mList.size();
	}

	@Override
	public LinkInfo getItem(int position) {
		if (mList == null) {
			return null;
		}
		// The key array is rebuilt on every call, so each lookup costs a full pass over the map; a
		// position outside 0..size-1 throws ArrayIndexOutOfBoundsException.
		String key = mList.keySet().toArray(new String[mList.size()])[position];
		return mList.get(key);
	}

	@Override
	public long getItemId(int position) {
		LinkInfo item = getItem(position);
		if (item == null) {
			return -1;
		}
		// The id is the entry's own position field, not the adapter position; it is -1 only when
		// the map is null.
		return item.position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View myView = null;
		ViewHolder holder;

		// Re-use Row Item
		// If Not to be used, create new one and initialise variables
		if (convertView == null) {
			holder = new ViewHolder();

			// Create Root View
			LinearLayout rootView = new LinearLayout(mContext);
			rootView.setOrientation(LinearLayout.VERTICAL);
			// For example, a scale factor of 1.5 gives a minimum row height of 172 px, because
			// scaleInt truncates 172.5.
			rootView.setMinimumHeight(scaleInt(115));
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			rootView.setLayoutParams(params);
			// Registering a listener makes the root clickable, so taps on the row outside the
			// buttons are consumed here and do nothing.
			rootView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Do nothing
				}
			});
			myView = rootView;

			// Create Standard Cell
			holder.mStandardCell = new RelativeLayout(mContext);
			AbsListView.LayoutParams paramsChild = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			holder.mStandardCell.setLayoutParams(paramsChild);
			rootView.addView(holder.mStandardCell);
			
			RelativeLayout contain = new RelativeLayout(mContext);
			RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The side margins reserve one scaled ICON_WIDTH on each side: 64 px at scale 1.0,
			// with 24 px above and below.
			containerParams.setMargins(scaleInt(ICON_WIDTH), scaleInt(24), scaleInt(ICON_WIDTH), scaleInt(24));
			containerParams.addRule(RelativeLayout.CENTER_VERTICAL);
			contain.setLayoutParams(containerParams);
			holder.mStandardCell.addView(contain);

			// Label field TextView
			// Dimensions are specified by using negative number (-1 for
			// FILL_PARENT & -2 for WRAP_CONTENT)
			holder.mTitle = new TextView(mContext);
			RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			holder.mTitle.setTextSize(scaleFont(28));
			holder.mTitle.setTypeface(null, Typeface.BOLD);
			// Ids 1020 and 1040 are the anchors for the BELOW rules that stack description under
			// title and buttons under description, so they must stay distinct inside this
			// container.
			holder.mTitle.setId(1020);
			holder.mTitle.setLayoutParams(labelParams);
			holder.mTitle.setGravity(Gravity.CENTER);
			contain.addView(holder.mTitle);

			// Subtitle TextView
			holder.mDescription = new TextView(mContext);
			holder.mDescription.setId(1040);
			holder.mDescription.setTextSize(scaleFont(24));
			holder.mDescription.setGravity(Gravity.CENTER);
			holder.mDescription.setTextColor(mDescriptionColor);
			RelativeLayout.LayoutParams subtitleParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			subtitleParams.addRule(RelativeLayout.BELOW, holder.mTitle.getId());
			subtitleParams.setMargins(scaleInt(0), scaleInt(24), scaleInt(0),
					scaleInt(0));
			holder.mDescription.setLayoutParams(subtitleParams);
			contain.addView(holder.mDescription);

			LinearLayout buttons = new LinearLayout(mContext);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			buttonParams.addRule(RelativeLayout.BELOW, holder.mDescription.getId());
			buttonParams.setMargins(scaleInt(0), scaleInt(24), scaleInt(0), scaleInt(0));
			buttons.setLayoutParams(buttonParams);
			contain.addView(buttons);

			holder.mButtonView = new TextView(mContext);
			holder.mButtonView.setTextSize(scaleFont(28));
			holder.mButtonView.setTypeface(null, Typeface.BOLD);
			holder.mButtonView.setGravity(Gravity.CENTER);
			holder.mButtonView.setTextColor(mDescriptionColor);
			// The button labels are set only when a row is built, so the locale is checked once
			// per new row, not on each bind.
			if(LocaleStrings.isChineseLocale()) {
				holder.mButtonView.setText("[TBD china] View");
			} else {
				holder.mButtonView.setText("View");
			}
			holder.mButtonView.setPadding(scaleInt(24), scaleInt(24), scaleInt(24), scaleInt(24));
			// A zero width with weight 1 on both buttons splits the row width equally between View
			// and Close.
			LinearLayout.LayoutParams subviewParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			subviewParams.weight = 1;
			holder.mButtonView.setLayoutParams(subviewParams);
			buttons.addView(holder.mButtonView);
			
			holder.mButtonClose = new TextView(mContext);
			holder.mButtonClose.setTextSize(scaleFont(28));
			holder.mButtonClose.setTypeface(null, Typeface.BOLD);
			holder.mButtonClose.setGravity(Gravity.CENTER);
			holder.mButtonClose.setTextColor(mDescriptionColor);
			if(LocaleStrings.isChineseLocale()) {
				holder.mButtonClose.setText("[TBD china] Close");
			} else {
				holder.mButtonClose.setText("Close");
			}
			holder.mButtonClose.setPadding(scaleInt(24), scaleInt(24), scaleInt(24), scaleInt(24));
			subviewParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			subviewParams.weight = 1;
			holder.mButtonClose.setLayoutParams(subviewParams);
			buttons.addView(holder.mButtonClose);

			// associate data with tag
			myView.setTag(holder);
		} else {
			myView = convertView;
		}

		// Get Holder
		holder = (ViewHolder) myView.getTag();

		// Final Values for Click Listeners
		final LinkInfo newsItem = getItem(position);

		// News Title
		holder.mTitle.setText(Html.fromHtml(newsItem.label));
		holder.mTitle.setTextColor(mTitleColor);

		// News Description
		if(newsItem.url.isEmpty()) {
			holder.mDescription.setVisibility(View.GONE);
		} else {
			holder.mDescription.setVisibility(View.VISIBLE);
			holder.mDescription.setText(Html.fromHtml(newsItem.url));
		}		
				
		// View Listener
		holder.mButtonView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener is read at click time, so one set after binding still applies; with
				// none set, clicks do nothing.
				if(mListener != null) {
					mListener.onViewNews(newsItem.position, newsItem.icon);
				}
			}
		});
		
		// Close Listener
		holder.mButtonClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener != null) {
					mListener.onCloseNews(newsItem.position);
				}
			}
		});

		return myView;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	// ===========================================================
	// Methods
	// ===========================================================
	private float scaleFont(float font) {
		// setTextSize(float) takes sp, so dividing by density keeps sizes in line with the pixel
		// scale; for example 28 * 1.5 / 2.0 gives 21 sp.
		return font * mScaleFactor / mDensity;
	}

	private int scaleInt(int number) {
		// The result is truncated, not rounded: 24 * 1.3 = 31.2 becomes 31 px.
		return (int) (number * mScaleFactor);
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	class ViewHolder {
		public RelativeLayout mStandardCell;
		public TextView mTitle;
		public TextView mDescription;
		public TextView mButtonView;
		public TextView mButtonClose;

		private ViewHolder() {
		}
	}

	public interface NewsAdapterListener {
		public void onViewNews(int id, String path);
		public void onCloseNews(int id);
	}

	public void setDebugSectionColor(int debugSectionColor) {
		mDebugSectionColor = debugSectionColor;
		notifyDataSetChanged();
	}

	/**
	 * A null map is accepted and shows as an empty list.
	 */
	public void setList(HashMap<String, LinkInfo> myList) {
		mList = myList;
		notifyDataSetChanged();
	}

	public void setListener(NewsAdapterListener listener) {
		mListener = listener;
	}
}

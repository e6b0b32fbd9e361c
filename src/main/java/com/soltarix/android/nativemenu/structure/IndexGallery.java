/*
 * Shows a horizontally scrolling strip of numbered items, one for each qsg_N drawable found in the
 * app's resources, padded so any item can sit at the viewport center. Every scroll rescales and
 * fades the items by their distance from that center. Scrolling also starts a CountdownTimer, and
 * a tick that sees no scroll since the previous tick snaps to the nearest item and reports it to
 * the IGallery listener. init must run before any scroll or setIndex call, since it creates the
 * item list. setIndex marks one item selected and centers it.
 */
package com.soltarix.android.nativemenu.structure;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltarix.android.utils.CountdownTimer;
import com.soltarix.android.utils.ScreenScaler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IndexGallery extends HorizontalScrollView implements CountdownTimer.TickListener {

	// ===========================================================
	// Constants
	// ===========================================================
	public static int MAX_IMAGE_HEIGHT = -1;
	/**
	 * The exponent and minimums shape the distance curve in onScrollChanged.
	 */
	private static int SCALE_EXP = 4;
	private static float MIN_SCALE = 0.75f;
	private static float MIN_ALPHA = 0.75f;

	// ===========================================================
	// Fields
	// ===========================================================
	private IGallery mListener;
	/**
	 * Half the container width in px, used as the viewport center offset.
	 */
	private int mHalfWidth;
	private boolean mAutoSelect = false;
	private CountdownTimer mTimer;
	/**
	 * Millisecond timestamps of the latest scroll and of the latest tick that still saw scrolling;
	 * onTick compares them.
	 */
	private long mLastScroll, mCurrentScroll;
	/**
	 * -1 means nothing is selected yet, which also disables the scroll animation on the first
	 * setIndex.
	 */
	private int mSelectIndex = -1;
	private GalleryItem mSelected;
	private Context mContext;
	private LinearLayout mGalleryLayout;
	private List<GalleryItem> mList;

	// ===========================================================
	// Constructors
	// ===========================================================

	public IndexGallery(Context aContext, AttributeSet attrs) {
		super(aContext, attrs);
		mContext = aContext;

		mHalfWidth = (int) ScreenScaler.instance.getValue("CONTAINER_WIDTH") / 2;
		mGalleryLayout = new LinearLayout(mContext);
		// Equal side padding lets the first and last items reach the center: with a 700 px
		// container, half is 350, an item is 100 and each pad is 300.
		mGalleryLayout.setPadding(mHalfWidth - getItemWidth() / 2, 0,
				mHalfWidth - getItemWidth() / 2, 0);
		addView(mGalleryLayout);
		setOverScrollMode(OVER_SCROLL_NEVER);
		// The timer is created with an interval of 100 and reports to onTick.
		mTimer = CountdownTimer.create(this, 100);
	}

	final OnClickListener onClickGalleryItemListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			GalleryItem item = (GalleryItem) v;

			// Clicking an unselected item selects it; clicking the selected one only re-centers
			// it.
			if (item != mSelected) {
				setIndex(item.getId());
			} else {
				scrollToGalleryItem(item, true);
			}

		}
	};

	// ===========================================================
	// Methods
	// ===========================================================

	private void scrollToGalleryItem(final GalleryItem aToSelect,
			final boolean aAnimation) {
		// Posting defers the scroll until pending layout has run, so getX is current; with
		// aAnimation false nothing scrolls at all.
		Handler scrollHandler = new Handler();
		scrollHandler.post(new Runnable() {

			@Override
			public void run() {
				if (aAnimation) {
					// The target puts the item's center at the viewport center: an item at x = 500
					// with width 100 and half width 350 gives a scroll of 200.
					smoothScrollTo(
							(int) (aToSelect.getX() + getItemWidth() / 2) - mHalfWidth,
							0);
				}
			}
		});

	}

	private void searchQSGImages() {
		mList = new ArrayList<IndexGallery.GalleryItem>();

		int imageRes;
		// Probes qsg_1, qsg_2 and so on, trying each unpadded and then two-digit padded, and stops
		// at the first missing index. For example, qsg_1, qsg_02 and no qsg_3 give two items with
		// ids 0 and 1.
		for (int i = 1;; i++) {
			imageRes = getResources().getIdentifier(
					String.format("qsg_%d", i), "drawable",
					mContext.getPackageName());
			if (imageRes == 0) {
				imageRes = getResources().getIdentifier(
						String.format("qsg_%02d", i), "drawable",
						mContext.getPackageName());
			}
			if (imageRes == 0) {
				break;
			}

			mList.add(new GalleryItem(mContext, i - 1));
		}
	}

	public int getItemWidth() {
		// One seventh of the container width, so about seven items fit across: 700 px gives 100.
		return (int) ((int) ScreenScaler.instance.getValue("CONTAINER_WIDTH") / 7.0f);
	}

	public void init(IGallery listener) {
		this.mListener = listener;
		searchQSGImages();
		for (int i = 0; i < mList.size(); i++) {
			GalleryItem item = mList.get(i);
			item.setOnClickListener(onClickGalleryItemListener);
			mGalleryLayout.addView(item);
		}
		setHorizontalScrollBarEnabled(false);
		requestLayout();
	}

	protected void onFlingStopped() {
		GalleryItem item = null;
		// The 1000 px starting bound means an item farther than that from the center is never
		// picked, and if all are, nothing happens.
		int minDistance = 1000;
		int currentDiff;

		for (GalleryItem child : mList) {
			// Distance between the viewport center in content coordinates and the child's center.
			currentDiff = (int) Math.abs(mHalfWidth
					+ getScrollX()
					- (int) (child.getX() + child.getMeasuredWidth() / 2));

			if (currentDiff < minDistance) {
				minDistance = currentDiff;
				item = child;
			}
		}

		if (item != null) {
			// The listener is told on every stop, even when the nearest item is already selected.
			if (mListener != null)
				mListener.onSelectedGalleryItemChange(item);
			// Without auto-select, the nearest item is only re-centered and the selection is left
			// unchanged.
			if (mAutoSelect && item != mSelected) {
				setIndex(item.getId());
			} else {
				scrollToGalleryItem(item, true);
			}
		}

	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		mCurrentScroll = new Date().getTime();

		if (mTimer != null && !mTimer.isRunning()) {
			mTimer.start();
		}

		int centerScroll = mHalfWidth + getScrollX();
		/* Scale Gallery Items */
		float currentDiff, scaleBase, alphaBase, scale;
		for (GalleryItem child : mList) {
			currentDiff = Math.abs((int) (centerScroll - (int) (child.getX()
					+ child.getMeasuredWidth() / 2)));

			// Only items whose center lies within the half width less half an item are rescaled;
			// the others keep their last scale and alpha.
			if (currentDiff < mHalfWidth - child.getMeasuredWidth() / 2) {
				// The expression reduces to 1 - d/h * (1 - MIN_SCALE), then is raised to
				// SCALE_EXP. With h = 350 and d = 175 the base is 0.875 and the scale is about
				// 0.59.
				scaleBase = (float) (currentDiff - mHalfWidth) / -mHalfWidth
						- currentDiff / -mHalfWidth * MIN_SCALE;
				alphaBase = (float) (currentDiff - mHalfWidth) / -mHalfWidth
						- currentDiff / -mHalfWidth * MIN_ALPHA;
				scale = (float) Math.pow(scaleBase, SCALE_EXP);
				child.setAlpha((float) Math.pow(alphaBase, SCALE_EXP));
				child.setScaleX(scale);
				child.setScaleY(scale);
			}
		}

		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	public void onTick() {
		// No new scroll timestamp since the last tick means scrolling has stopped, so a stop is
		// detected one or two ticks after the final scroll event.
		if (mLastScroll - mCurrentScroll == 0) {
			if (mTimer != null) {
				onFlingStopped();
				mTimer.stopped = true;
			}
		} else {
			mLastScroll = mCurrentScroll;
		}
	}

	public void release() {
		if (mTimer != null)
			mTimer.stopped = true;
	}

	public void setAutoSelect(boolean aAutoSelect) {
		mAutoSelect = aAutoSelect;
	}

	public void setIndex(int aQSG) {
		// The first selection does not animate, and because scrollToGalleryItem skips non-animated
		// requests, it does not scroll either.
		boolean animation = mSelectIndex != -1;
		// Reselecting the current index does nothing; an index with no matching item changes
		// nothing.
		if (mSelectIndex == aQSG)
			return;

		GalleryItem item;
		for (int i = 0; i < mList.size(); i++) {
			item = mList.get(i);
			if (i == aQSG) {
				if (mSelectIndex != -1) {
					mList.get(mSelectIndex).deselect();
				}
				mSelectIndex = aQSG;
				item.select();
				mSelected = item;
				scrollToGalleryItem(item, animation);
				break;
			}
		}
	}

	public class GalleryItem extends RelativeLayout {
		public static final int IMAGE_ID = 100;
		private TextView mTextView;
		private int mId;
		private boolean mIsSelected = false;

		public GalleryItem(Context context, int aId) {
			super(context, null);

			mId = aId;

			mTextView = new TextView(context);
			RelativeLayout.LayoutParams rl;
			// Each label is one item wide and 100 scaled pixels tall.
			int scaleV = (int) (100 * ScreenScaler.instance.getScale());
			int textSizeV = (int) ScreenScaler.instance.scaleDp(50);
			rl = new RelativeLayout.LayoutParams(getItemWidth(), scaleV);
			mTextView.setLayoutParams(rl);
			mTextView.setTextSize(textSizeV);
			mTextView.setGravity(Gravity.CENTER);
			mTextView.setTextColor(Color.WHITE);
			// The label is one-based, while the id is the zero-based index.
			mTextView.setText(""+(aId+1));
			addView(mTextView);
		}

		public void deselect() {
			mIsSelected = false;
			mTextView.setAlpha(1);
		}

		/**
		 * Overrides View.getId to return the list index, which setIndex and the listeners use as
		 * the position.
		 */
		public int getId() {
			return mId;
		}

		public boolean isSelected() {
			return mIsSelected;
		}

		public void select() {
			mIsSelected = true;
			mTextView.setAlpha(1);
		}
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================
	public interface IGallery {
		public void onSelectedGalleryItemChange(GalleryItem aItem);

		public void updateIndex(int aQSG);
	}
}

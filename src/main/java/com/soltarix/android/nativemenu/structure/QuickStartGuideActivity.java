/*
 * Shows the qsg_N drawables as full-screen pages in a GalleryPager below the action bar, with an
 * IndexGallery strip at the bottom and a "QSG not found" label when no images exist. The current
 * index and the menu flag survive recreation through the saved-instance bundle.
 * onSelectedGalleryItemChange and updateIndex both store a new index and push it to the pager and
 * the strip. onCreate restores state first, then builds the views, then configures the action bar
 * and applies an optional TITLE extra.
 */
package com.soltarix.android.nativemenu.structure;

import android.app.ActionBar;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltarix.android.gallery.GalleryPager;
import com.soltarix.android.nativemenu.LocaleStrings;
import com.soltarix.android.nativemenu.UnzipPreferences;
import com.soltarix.android.utils.ScreenScaler;

import java.util.ArrayList;

public class QuickStartGuideActivity extends AbsBaseActivity implements
		GalleryPager.OnIndexChangeListener, IndexGallery.IGallery {

	// =======================================================================
	// Constants
	// =======================================================================
	private static final String START_INDEX = "START_INDEX";
	private static final String SHOW_MENU = "SHOW_MENU";

	// =======================================================================
	// Fields
	// =======================================================================
	private IndexGallery mIndexGallery;
	/**
	 * Current page index, shared by the pager and the strip.
	 */
	private int mStartIndex;
	private RelativeLayout mRoot;
	private boolean mShowMenu;
	private ArrayList<Integer> mMedias;
	private GalleryPager mMediaGallery;
	private TextView mNoQSGFound;

	// =======================================================================
	// Methods
	// =======================================================================

	private void customize() {
		// set backbutton on left side of action bar
		if (this.getActionBar() != null) {
			ActionBar ab = this.getActionBar();
			ab.setHomeButtonEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Uses the same probing rule as IndexGallery, so pages and strip items match one-to-one by
	 * index. This list holds the drawable resource ids.
	 */
	private void searchQSGImages() {
		mMedias = new ArrayList<Integer>();

		int imageRes;
		for (int i = 1;; i++) {
			imageRes = getResources().getIdentifier(
					String.format("qsg_%d", i), "drawable",
					getPackageName());
			if (imageRes == 0) {
				imageRes = getResources().getIdentifier(
						String.format("qsg_%02d", i), "drawable",
						getPackageName());
			}
			if (imageRes == 0) {
				break;
			}

			mMedias.add(imageRes);
		}
	}

	private void setupGUI() {
		mRoot = new RelativeLayout(this);
		// The root must be the content view before attachActionBar; the inherited mActionBarId
		// then anchors the pager and the empty-state label below the bar.
		setContentView(mRoot);

		attachActionBar(mRoot);

		searchQSGImages();
		mMediaGallery = new GalleryPager(this);
		mMediaGallery.setListener(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams
				.addRule(RelativeLayout.BELOW, mActionBarId);
		mMediaGallery.setLayoutParams(layoutParams);
		mRoot.addView(mMediaGallery);
		mMediaGallery.adapter = mMediaGallery.new ImagePagerAdapter(
				getSupportFragmentManager(), mMedias);
		mMediaGallery.setAdapter(mMediaGallery.adapter);
		// The index is applied only after the adapter is set.
		mMediaGallery.setIndex(mStartIndex);

		mMediaGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mShowMenu = !mShowMenu;
				updateShowMenu();
			}
		});

		mIndexGallery = new IndexGallery(this, null);
		mIndexGallery.setBackgroundColor(Color.parseColor("#88000000"));
		mIndexGallery.init(this);
		// init must come before setIndex because it creates the items; this first selection does
		// not scroll the strip.
		mIndexGallery.setIndex(mStartIndex);
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mIndexGallery.setLayoutParams(rl);
		mRoot.addView(mIndexGallery);

		mNoQSGFound = new TextView(this);
		if(LocaleStrings.isChineseLocale()) {
			mNoQSGFound.setText("[TBD china] QSG not found");
		} else {
			mNoQSGFound.setText("QSG not found");
		}
		RelativeLayout.LayoutParams noManualParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		noManualParams.addRule(RelativeLayout.BELOW, mActionBarId);
		mNoQSGFound.setLayoutParams(noManualParams);
		mNoQSGFound.setTextColor(Color.WHITE);
		mNoQSGFound.setGravity(Gravity.CENTER);
		// Sized in raw pixels as density * 22, the pixel size of 22 dp.
		mNoQSGFound.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenScaler.instance.density * 22);
		// The label shows only when the probe found no images.
		mNoQSGFound.setVisibility(mMedias.size() > 0 ? View.GONE : View.VISIBLE);
		mRoot.addView(mNoQSGFound);

		updateShowMenu();
	}

	private void updateShowMenu() {
		// The strip is hidden whatever mShowMenu holds, so toggling it only changes the saved
		// flag.
		mIndexGallery.setVisibility(View.GONE);
	}

	// =======================================================================
	// Methods for/from SuperClass/Interface
	// =======================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A fresh start opens on the first page with the menu flag off.
		if (savedInstanceState == null) {
			mShowMenu = false;
			mStartIndex = 0;
		} else {
			mShowMenu = savedInstanceState.getBoolean(SHOW_MENU, false);
			mStartIndex = savedInstanceState.getInt(START_INDEX, 0);
		}

		setupGUI();
		customize();

		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			String title = extra.getString("TITLE", null);
			if (title != null) {
				updateTitle(title);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		UnzipPreferences prefs = new UnzipPreferences(mContext);

		// Re-read on each resume, so a changed auto-sleep preference applies when the screen
		// returns.
		mRoot.setKeepScreenOn(!prefs.isAutoSleep());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The state is written before calling super so it goes into the same bundle.
		outState.putInt(START_INDEX, mStartIndex);
		outState.putBoolean(SHOW_MENU, mShowMenu);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onSelectedGalleryItemChange(IndexGallery.GalleryItem aItem) {
		// Equal ids skip pushing the index to both views again.
		if (mStartIndex != aItem.getId()) {
			mStartIndex = aItem.getId();
			mMediaGallery.setIndex(mStartIndex);
			mIndexGallery.setIndex(mStartIndex);
		}
	}

	public void onShowMenu() {
		mShowMenu = !mShowMenu;
		updateShowMenu();
	}

	@Override
	public void updateIndex(int aQSG) {
		if (mStartIndex != aQSG) {
			mStartIndex = aQSG;
			mMediaGallery.setIndex(mStartIndex);
			mIndexGallery.setIndex(mStartIndex);
		}
	}
}

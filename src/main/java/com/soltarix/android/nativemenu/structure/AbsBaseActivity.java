/*
 * Base activity for menu screens that can draw its own action bar into a RelativeLayout, sized
 * with ScreenScaler and coloured with ColorUtils, holding a back button, a title and a loading
 * spinner. Subclasses call attachActionBar on their root, then use updateTitle and setLoading.
 * Both fall back to the system action bar or the window progress indicator when the custom bar was
 * not built. onPause reads two flags, set by startActivity and by registerBuyOperation.
 */
package com.soltarix.android.nativemenu.structure;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.soltarix.android.nativemenu.ColorUtils;
import com.soltarix.android.nativemenu.NativeMenuManager;
import com.soltarix.android.utils.ScreenScaler;

public abstract class AbsBaseActivity extends FragmentActivity {
	protected int mActionBarId = 2030;

	private ImageView mActionBarImage;
	
	private TextView mActionBarText;
	
	private ProgressBar mProgressBar;
	protected RelativeLayout mRoot;
	protected Context mContext;
	
	private boolean mStartNewActivity;
	
	private boolean mRegisterBuyOperation;
	
	/**
	 * The bar is 56 dp in portrait and 48 dp in landscape, converted to pixels. At density 2.0
	 * that is 112 px or 96 px.
	 */
	private int getActionBarHeight() {
		return scaleDensity(ScreenScaler.getInstance(this).isLandscape() ? 48 : 56);
	}

	protected void attachActionBar(RelativeLayout root) {
		// When menus are not loaded nothing is built and the three bar views stay null, which is
		// what setLoading and updateTitle check for.
		if (NativeMenuManager.instance.menuCommands.isLoaded() == false) {
			// menus not loaded
			return;
		}
		
		int actionBack = ColorUtils.resolveColor(mContext, "menu_actionbar_background", "#111111");
		
		RelativeLayout bar = new RelativeLayout(this);
		bar.setId(mActionBarId);
		bar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, getActionBarHeight()));
		bar.setBackgroundColor(actionBack);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			bar.setElevation(scaleDensity(4));
		root.addView(bar);
		
		// The back icon is looked up by resource name at runtime, and getIdentifier returns 0 when
		// no such drawable exists.
		int iconId = getResources().getIdentifier("actionbar_material_back", "drawable", this.getPackageName());
		
		mActionBarImage = new ImageView(this);
		mActionBarImage.setId(4030);
		mActionBarImage.setImageResource(iconId);
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(scaleDensity(56), getActionBarHeight());
		bar.addView(mActionBarImage, buttonParams);
		
		if (ScreenScaler.instance.isLandscape()) {
			// Vertical padding centres a 24 dp icon in the bar. At density 2.0 this gives (96 -
			// 48) / 2 = 24 px top and bottom.
			int p = (getActionBarHeight() - scaleDensity(24)) / 2;
			mActionBarImage.setPadding(scaleDensity(16), p, scaleDensity(16), p);
		} else {
			// In portrait, the 56 dp bar minus 16 dp at top and bottom also leaves 24 dp for the
			// icon.
			mActionBarImage.setPadding(scaleDensity(16), scaleDensity(16), scaleDensity(16), scaleDensity(16));
		}
		
		mActionBarImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		int actionTextColor = ColorUtils.resolveColor(mContext, "menu_actionbar_text_color", "#ffffff");
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// A 72 dp left margin keeps the title clear of the 56 dp back button.
		textParams.leftMargin = scaleDensity(72);
		textParams.rightMargin = scaleDensity(16);
		mActionBarText = new TextView(this);
		mActionBarText.setTextSize(ScreenScaler.instance.isPortrait() ? 20 : 16);
		mActionBarText.setTextColor(actionTextColor);
		mActionBarText.setSingleLine();
		mActionBarText.setGravity(Gravity.CENTER_VERTICAL);
		bar.addView(mActionBarText, textParams);

		// progress bar
		mProgressBar = new ProgressBar(this);
		mProgressBar.setIndeterminate(true);
		mProgressBar.setVisibility(View.GONE);
		// Tint lists exist only from Lollipop on. Every listed state maps to white, so the spinner
		// looks the same in all of them.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int[][] states = new int[][] {
            		new int[] { android.R.attr.state_enabled},
            		new int[] {-android.R.attr.state_enabled},
            		new int[] {-android.R.attr.state_checked},
            		new int[] { android.R.attr.state_pressed}
            };
            
            int[] colors = new int[] {
            		Color.WHITE,
            		Color.WHITE,
            		Color.WHITE,
            		Color.WHITE
            };

			ColorStateList myList = new ColorStateList(states, colors);
			mProgressBar.setIndeterminateTintList(myList);
		}
		LayoutParams progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		progressParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		progressParams.addRule(RelativeLayout.CENTER_VERTICAL);
		bar.addView(mProgressBar, progressParams);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before any content view is set. This one backs
		// setLoading when the custom bar is absent.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		this.mContext = getApplicationContext();
		
		if (getActionBar() != null) {
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if (id == android.R.id.home) {
			onBackPressed();
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// A pause caused by rotation or by finishing changes no flags. A pause that follows
		// startActivity only clears mStartNewActivity and returns, so mRegisterBuyOperation
		// survives it; any other pause clears mRegisterBuyOperation.
		if (isChangingConfigurations() || isFinishing()) {
			; // no-op
		} else {
			if (mStartNewActivity) {
				mStartNewActivity = false;
				return ;
			}
			
			if (mRegisterBuyOperation) {
				mRegisterBuyOperation = false;
			}
			
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		setProgressBarIndeterminateVisibility(false);
	}

	public void registerBuyOperation() {
		mRegisterBuyOperation = true;
	}

	protected int scaleDensity(float dp) {
		// The cast truncates toward zero: 4 dp at density 1.5 gives 6 px, and 3 dp at density 1.5
		// gives 4 px (4.5 truncated).
		return (int) ((ScreenScaler.instance.density * dp));
	}

	protected int scaleFontInt(float dp) {
		return (int) ScreenScaler.instance.scaleDp(dp);
	}

	/**
	 * Uses the custom spinner when attachActionBar built one, otherwise the window progress
	 * feature requested in onCreate.
	 */
	public void setLoading(boolean value) {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(value ? View.VISIBLE : View.GONE);
		} else
			setProgressBarIndeterminateVisibility(value);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// The flag is set after every launch, so the next onPause returns early without touching
		// the buy flag.
		mStartNewActivity = true;
	}

	protected void updateTitle(String title) {
		// A null title leaves the system bar untouched but still empties the custom title text.
		if (getActionBar() != null && title != null) {
			getActionBar().setTitle(title);
		}
		
		if (mActionBarText != null)
			mActionBarText.setText(title);
	}
}

/*
 * Builds the rows of a menu list in code, one row per MenuEntry, with an icon, a title, an
 * optional description, price, label and arrow, and optional audio-demo controls. getView creates
 * a row's view tree only when no recycled view is offered, and keeps its widgets in a ViewHolder
 * stored as the view's tag. On every call it refills that tree from the entry. Clicks go out
 * through MenuAdapterListener: a row tap sends the position, and the play, previous and next
 * buttons ask for a demo URL to play, or null to stop. The host reports the playing URL and its
 * progress back through setPlayAudioDemo and playAudioDemoProgress, and each of these redraws the
 * list, so the play icons and progress bar follow the host's state rather than local clicks.
 */
package com.soltarix.android.nativemenu.structure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltarix.android.nativemenu.ColorUtils;
import com.soltarix.android.nativemenu.EventRouter;
import com.soltarix.android.nativemenu.MenuEntry;
import com.soltarix.android.nativemenu.MenuPaths;
import com.soltarix.android.utils.ScreenScaler;

import java.util.ArrayList;

public class IKMenuAdapter extends BaseAdapter {

	/**
	 * Icon column width and minimum row height, in unscaled units; scaleInt converts them to
	 * pixels for the current screen.
	 */
	private static final int ICON_WIDTH = 102;

	private static final int BOX_WIDTH = 115;

	private String mArrowPath;

	private int mTitleColor;

	private int mDescriptionColor;

	private ArrayList<MenuEntry> mList;

	private Context mContext;

	private MenuAdapterListener mListener;

	private int mDebugSectionColor;

	/**
	 * Progress of the playing demo as a fraction: playAudioDemoProgress(0.25f) shows 250 on the
	 * 1000-step progress bar.
	 */
	private float mPercent;

	/**
	 * Play icons for the single-player layout; mPlayerPlayOnPath and mPlayerPlayOffPath below are
	 * the multi-player ones.
	 */
	private String mPlayerPathON;

	private String mPlayerPathOFF;


	private String mPlayerPreviousPath;

	
	private String mPlayerPlayOffPath;

	private String mPlayerPlayOnPath;

	private String mPlayerNextPath;

	/**
	 * URL of the demo now playing, as reported by the host. A row counts as playing when its
	 * audioUrls contain this exact string.
	 */
	private String mAudioDemoPath;

	/**
	 * Chosen before any row is built. Rows keep the layout they were created with, so enabling a
	 * player after rows exist leaves recycled rows without player widgets.
	 */
	private boolean mSinglePlayer;

	private boolean mMultiPlayer;

	/**
	 * Callback for row taps and for playback requests. A null argument to onPlayAudioDemo means
	 * stop the current demo.
	 */
	public interface MenuAdapterListener {

		public void onItemClick(int position);

		public void onPlayAudioDemo(String path);
	}

	/**
	 * Widget references for one row, kept as the row's tag so a recycled view can be refilled
	 * without searching for its children. Player fields stay null unless a player layout was
	 * enabled when the row was built.
	 */
	class ViewHolder {
		public TextView mTitle;
		public TextView mDescription;
		public TextView mLabel;
		public ImageView mIcon;
		public ImageView mIcon2;
		public TextView mPrice;
		public RelativeLayout mStandardCell;
		public ImageView mArrow;
		public ImageView mPlayPlayer;
		public ImageView mPreviousPlayer;
		public TextView mTrackName;
		public ImageView mNextPlayer;
		public RelativeLayout mBoxPlayerTracks;
		public ProgressBar mProgressPlay;

		private ViewHolder() {
		}
	}

	/**
	 * Resolves every icon path and text color once, so that getView does no lookups for each row.
	 * The color names fall back to white and light grey when not defined.
	 */
	public IKMenuAdapter(Context context, ArrayList<MenuEntry> list) {
		mContext = context;
		mList = list;

		MenuPaths paths = new MenuPaths(context);
		mArrowPath = paths.getImagePath("DisclosureArrow@2x.png");
		mPlayerPathOFF = paths.getImagePath("play-player off@2x.png");
		mPlayerPathON = paths.getImagePath("play-player on@2x.png");
		mPlayerPreviousPath = paths.getImagePath("prev-player@2x.png");
		mPlayerPlayOffPath = paths.getImagePath("play-player-off@2x.png");
		mPlayerPlayOnPath = paths.getImagePath("play-player-on@2x.png");
		mPlayerNextPath = paths.getImagePath("next-player@2x.png");
		mTitleColor = ColorUtils.resolveColor(mContext, "menu_item_title_color", "#ffffff");
		mDescriptionColor = ColorUtils.resolveColor(mContext, "menu_item_description_color", "#dddddd");
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty, so the adapter can exist before data arrives.
		if (mList == null)
			return 0;
		return mList.size();
	}

	@Override
	public MenuEntry getItem(int position) {
		if (mList == null)
			return null;
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// With no list there is no entry, so -1 is returned in place of an id.
		if (mList == null)
			return -1L;
		MenuEntry item = getItem(position);
		return item.id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View v = convertView;

		if (v == null) {
			ViewHolder vh = new ViewHolder();
			LinearLayout linearView = new LinearLayout(mContext);
			linearView.setOrientation(LinearLayout.VERTICAL);
			linearView.setMinimumHeight(scaleInt(IKMenuAdapter.BOX_WIDTH));
			linearView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			// Giving the outer row a click listener makes it clickable, so taps on it are absorbed
			// there. Only mStandardCell reports a row tap.
			linearView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});

			vh.mStandardCell = new RelativeLayout(mContext);
			vh.mStandardCell.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			linearView.addView(vh.mStandardCell);

			vh.mIcon = new ImageView(mContext);
			RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(scaleInt(IKMenuAdapter.ICON_WIDTH),
					scaleInt(IKMenuAdapter.BOX_WIDTH));
			// The icon gets half of 13 scaled units on each side. At scale 1.5, scaleInt(13) is
			// 19, so each side gets 9 px.
			iconParams.setMargins(scaleInt(13) / 2, 0, scaleInt(13) / 2, 0);
			vh.mIcon.setLayoutParams(iconParams);
			// Fixed ids let RelativeLayout rules refer to siblings. The title id is used by the
			// description's BELOW rule, the price id by the single play button, and the track-name
			// id by the progress bar.
			vh.mIcon.setId(100);
			vh.mStandardCell.addView(vh.mIcon);

			vh.mIcon2 = new ImageView(mContext);
			RelativeLayout.LayoutParams artWorkIconParams = new RelativeLayout.LayoutParams(
					scaleInt(IKMenuAdapter.ICON_WIDTH), LayoutParams.WRAP_CONTENT);
			artWorkIconParams.setMargins(scaleInt(13) / 2, scaleInt(17), scaleInt(13) / 2, scaleInt(17));
			vh.mIcon2.setLayoutParams(artWorkIconParams);
			vh.mIcon2.setId(120);
			vh.mStandardCell.addView(vh.mIcon2);

			vh.mArrow = new ImageView(mContext);
			RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(scaleInt(40), scaleInt(40));
			arrowParams.setMargins(0, 0, scaleInt(19), 0);
			arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			arrowParams.addRule(RelativeLayout.CENTER_VERTICAL);
			vh.mArrow.setLayoutParams(arrowParams);
			vh.mArrow.setId(200);
			vh.mArrow.setImageBitmap(getBitmap(mArrowPath, scaleInt(40), scaleInt(40)));
			vh.mStandardCell.addView(vh.mArrow);

			RelativeLayout textLayout = new RelativeLayout(mContext);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			// The 127-unit left margin places the text past the icon column, which takes 102 units
			// plus 13 units of margin. The multi-player buttons start at the same 127 units, so
			// they line up with the text.
			params.setMargins(scaleInt(127), scaleInt(10), scaleInt(19), scaleInt(10));
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			textLayout.setLayoutParams(params);
			vh.mStandardCell.addView(textLayout);

			vh.mTitle = new TextView(mContext);
			vh.mTitle.setTextSize(scaleFont(28));
			vh.mTitle.setTypeface(null, Typeface.BOLD);
			vh.mTitle.setId(1020);
			textLayout.addView(vh.mTitle);

			vh.mDescription = new TextView(mContext);
			vh.mDescription.setId(1040);
			vh.mDescription.setTextSize(scaleFont(24));
			vh.mDescription.setTextColor(mDescriptionColor);
			RelativeLayout.LayoutParams descriptionParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			descriptionParams.addRule(RelativeLayout.BELOW, vh.mTitle.getId());
			// The right margin keeps the description clear of the price, which is aligned to the
			// right edge of the same text layout.
			descriptionParams.setMargins(scaleInt(0), scaleInt(0), scaleInt(147), scaleInt(0));
			vh.mDescription.setLayoutParams(descriptionParams);
			textLayout.addView(vh.mDescription);

			vh.mPrice = new TextView(mContext);
			RelativeLayout.LayoutParams priceParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			priceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			vh.mPrice.setTextSize(scaleFont(28));
			vh.mPrice.setTextColor(mDescriptionColor);
			vh.mPrice.setLayoutParams(priceParams);
			vh.mPrice.setId(600);
			textLayout.addView(vh.mPrice);

			int hPadding = scaleInt(4);

			vh.mLabel = new TextView(mContext);
			RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			labelParams.setMargins(scaleInt(13) / 2, scaleInt(17), scaleInt(13) / 2, scaleInt(17));
			// ARGB with an alpha of CC makes the label background partly see-through.
			vh.mLabel.setBackgroundColor(Color.parseColor("#CC" + "FFFF00"));
			vh.mLabel.setPadding(hPadding, 0, hPadding, 0);
			vh.mLabel.setTextSize(scaleFont(28));
			vh.mLabel.setTextColor(Color.BLACK);
			vh.mLabel.setLayoutParams(labelParams);
			vh.mLabel.setId(1600);
			vh.mStandardCell.addView(vh.mLabel);

			// The click listener set here records the position at creation time.
			// manageSinglePlayer sets a fresh one on every bind, so the play button always acts on
			// the row's current entry.
			if (mSinglePlayer) {
				createSinglePlayerTrack(vh, textLayout);
				vh.mPlayPlayer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playTrack(position);
					}
				});
			}

			if (mMultiPlayer) {
				createBoxPlayerTracks(vh, linearView);
			}

			linearView.setTag(vh);
			v = linearView;
		}

		ViewHolder vh = (ViewHolder) v.getTag();
		final MenuEntry item = getItem(position);

		// The listener is set again on every bind, so a recycled row reports its current position
		// and not the position it was built for.
		vh.mStandardCell.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onItemClick(position);
			}
		});

		// Entries with a productCode show their first image in the margined mIcon2 slot and hide
		// mIcon; other entries do the reverse. The image is loaded as a square ICON_WIDTH bitmap.
		if (item.images.size() > 0) {
			Bitmap bit = getBitmap(item.images.get(0), scaleInt(IKMenuAdapter.ICON_WIDTH), scaleInt(IKMenuAdapter.ICON_WIDTH));
			if (bit != null) {
				ImageView image = (item.productCode != null) ? vh.mIcon2 : vh.mIcon;
				image.setImageBitmap(bit);
				vh.mIcon.setVisibility((item.productCode != null) ? View.GONE : View.VISIBLE);
				vh.mIcon2.setVisibility((item.productCode != null) ? View.VISIBLE : View.GONE);
			}
		}

		vh.mTitle.setText(Html.fromHtml(item.title));
		vh.mTitle.setTextColor(mTitleColor);
		vh.mLabel.setText(item.note);
		// The label is shown only when note is neither null nor empty.
		vh.mLabel.setVisibility((item.note != null && !item.note.isEmpty()) ? (View.VISIBLE) : View.GONE);
		if (item.descriptions.isEmpty()) {
			vh.mDescription.setVisibility(View.GONE);
		} else {
			vh.mDescription.setVisibility(View.VISIBLE);
			vh.mDescription.setText(Html.fromHtml(item.getDescriptionHtml()));
		}

		if (item.productCode == null)
			vh.mPrice.setVisibility(View.GONE);
		else {
			vh.mPrice.setVisibility(View.VISIBLE);
			// When a product has no price yet, a bold placeholder is shown in its place.
			vh.mPrice.setText(Html.fromHtml((item != null && item.price != null) ? "<b>" + item.price + "</b>"
					: "<b>-.-- -</b>"));
		}

		// The match is case-insensitive. Other rows get background 0, which is fully transparent,
		// so a recycled debug row loses its highlight. Debug rows also swap in the app's launcher
		// icon.
		if (!"appevent://debug".equalsIgnoreCase(item.action)) {
			v.setBackgroundColor(0);
		} else {
			v.setBackgroundColor(mDebugSectionColor);
			int iconid = mContext.getResources().getIdentifier("ic_launcher", "drawable", mContext.getPackageName());
			vh.mIcon.setImageResource(iconid);
		}

		// the arrow is shown only for item types 1000 and 1001
		boolean arrow = item.type == 1000 || item.type == 1001;
		vh.mArrow.setVisibility(arrow ? View.VISIBLE : View.GONE);

		if (mMultiPlayer) {
			manageMultiPlayer(vh, item, position);
		}

		if (mSinglePlayer) {
			manageSinglePlayer(vh, item, position);
		}

		return v;
	}

	/**
	 * Lays out the previous, play and next buttons, the track name and the progress bar in one
	 * strip below the standard cell, positioned by translationX. At scale 1 the buttons sit at
	 * 127, 193 and 259. The text starts at 259 + 86 = 345, and its width is CONTAINER_WIDTH − 345
	 * − 20, for example 355 when the container is 720 wide.
	 */
	private void createBoxPlayerTracks(ViewHolder vh, LinearLayout linearView) {
		vh.mBoxPlayerTracks = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		vh.mBoxPlayerTracks.setLayoutParams(boxParams);
		vh.mBoxPlayerTracks.setPadding(0, scaleInt(10), 0, scaleInt(10));
		linearView.addView(vh.mBoxPlayerTracks);

		vh.mPreviousPlayer = new ImageView(mContext);
		vh.mPreviousPlayer.setTranslationX(scaleInt(IKMenuAdapter.ICON_WIDTH + 25));
		vh.mPreviousPlayer.setId(10260);
		RelativeLayout.LayoutParams previousParams = new RelativeLayout.LayoutParams(scaleInt(66), scaleInt(80));
		vh.mPreviousPlayer.setLayoutParams(previousParams);
		Bitmap bitmap = BitmapFactory.decodeFile(mPlayerPreviousPath);
		vh.mPreviousPlayer.setImageBitmap(bitmap);
		vh.mBoxPlayerTracks.addView(vh.mPreviousPlayer);

		vh.mPlayPlayer = new ImageView(mContext);
		vh.mPlayPlayer.setId(10270);
		RelativeLayout.LayoutParams paramsPlay = new RelativeLayout.LayoutParams(scaleInt(66), scaleInt(80));
		vh.mPlayPlayer.setLayoutParams(paramsPlay);
		// Each button is offset from the previous one's translation by one scaled button width, so
		// the three buttons sit side by side.
		vh.mPlayPlayer.setTranslationX(vh.mPreviousPlayer.getTranslationX() + scaleInt(66));
		vh.mBoxPlayerTracks.addView(vh.mPlayPlayer);

		vh.mNextPlayer = new ImageView(mContext);
		vh.mNextPlayer.setId(10280);
		RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(scaleInt(66), scaleInt(80));
		vh.mNextPlayer.setLayoutParams(nextParams);
		Bitmap bitmap2 = BitmapFactory.decodeFile(mPlayerNextPath);
		vh.mNextPlayer.setImageBitmap(bitmap2);
		vh.mNextPlayer.setTranslationX(vh.mPlayPlayer.getTranslationX() + scaleInt(66));
		vh.mBoxPlayerTracks.addView(vh.mNextPlayer);

		int translateX2 = (int) (vh.mNextPlayer.getTranslationX() + scaleInt(66 + 20));
		int tWidth = (int) ScreenScaler.instance.getValue("CONTAINER_WIDTH") - translateX2 - scaleInt(20);
		vh.mTrackName = new TextView(mContext);
		vh.mTrackName.setId(10290);
		RelativeLayout.LayoutParams trackLayout = new RelativeLayout.LayoutParams(tWidth, LayoutParams.WRAP_CONTENT);
		vh.mTrackName.setLayoutParams(trackLayout);
		vh.mTrackName.setTranslationX(translateX2);
		vh.mTrackName.setGravity(Gravity.CENTER);
		vh.mTrackName.setTypeface(null, Typeface.BOLD_ITALIC);
		vh.mTrackName.setTextSize(scaleFont(24));
		vh.mTrackName.setTextColor(mDescriptionColor);
		vh.mBoxPlayerTracks.addView(vh.mTrackName);

		// With a maximum of 1000, manageMultiPlayer can map the progress fraction to an integer
		// with three digits of precision.
		vh.mProgressPlay = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
		vh.mProgressPlay.setId(10300);
		RelativeLayout.LayoutParams progressLayout = new RelativeLayout.LayoutParams(tWidth, LayoutParams.WRAP_CONTENT);
		progressLayout.addRule(RelativeLayout.BELOW, vh.mTrackName.getId());
		vh.mProgressPlay.setTranslationX(translateX2);
		vh.mProgressPlay.setMax(1000);
		vh.mProgressPlay.setProgress(0);
		vh.mProgressPlay.setLayoutParams(progressLayout);
		vh.mBoxPlayerTracks.addView(vh.mProgressPlay);
	}

	/**
	 * The single player is one play button inside the text area, placed at the right edge under
	 * the price. It takes part in the same RelativeLayout rules as the text.
	 */
	private void createSinglePlayerTrack(ViewHolder vh, RelativeLayout textLayout) {
		vh.mPlayPlayer = new ImageView(mContext);
		RelativeLayout.LayoutParams playParams = new RelativeLayout.LayoutParams(scaleInt(50), scaleInt(50));
		playParams.setMargins(0, 0, scaleInt(19), 0);
		playParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		playParams.addRule(RelativeLayout.BELOW, vh.mPrice.getId());

		vh.mPlayPlayer.setLayoutParams(playParams);
		textLayout.addView(vh.mPlayPlayer);
	}

	private Bitmap getBitmap(String path, int width, int height) {
		return EventRouter.instance.loadBitmap(path, width, height);
	}

	/**
	 * The strip is hidden for entries that have no audio. Otherwise it shows the title at
	 * audioIndex, or "Unknown" when there are fewer titles than URLs. Only the row holding the
	 * playing URL shows the "on" icon and real progress; all other rows show 0.
	 */
	private void manageMultiPlayer(ViewHolder vh, MenuEntry item, int position) {
		if (item.audioUrls.size() > 0) {
			vh.mBoxPlayerTracks.setVisibility(View.VISIBLE);

			vh.mTrackName.setText(item.audioTitles.size() > item.audioIndex ? item.audioTitles.get(item.audioIndex)
					: "Unknown");

			vh.mPreviousPlayer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchTrack(position, -1);
				}
			});

			vh.mNextPlayer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchTrack(position, 1);
				}
			});

			boolean isPlaying = item.audioUrls.contains(mAudioDemoPath);
			String bitmapPath = isPlaying ? mPlayerPlayOnPath : mPlayerPlayOffPath;
			vh.mPlayPlayer.setImageBitmap(getBitmap(bitmapPath, scaleInt(66), scaleInt(80)));

			int percent = (int) (isPlaying ? mPercent * 1000 : 0);
			vh.mProgressPlay.setProgress(percent);

			vh.mPlayPlayer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playTrack(position);
				}
			});
		} else {
			vh.mBoxPlayerTracks.setVisibility(View.GONE);
		}
	}

	/**
	 * Same play and stop logic as the multi-player strip, but with the single-player icon pair and
	 * no track switching or progress.
	 */
	private void manageSinglePlayer(ViewHolder vh, MenuEntry item, int position) {
		if (item.audioUrls.size() > 0) {
			vh.mPlayPlayer.setVisibility(View.VISIBLE);
			boolean isPlaying = item.audioUrls.contains(mAudioDemoPath);
			String bitmapPath = (isPlaying) ? mPlayerPathON : mPlayerPathOFF;
			vh.mPlayPlayer.setImageBitmap(getBitmap(bitmapPath, scaleInt(66), scaleInt(80)));

			vh.mPlayPlayer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playTrack(position);
				}
			});
		} else {
			vh.mPlayPlayer.setVisibility(View.GONE);
		}
	}

	/**
	 * When this entry holds the playing URL, the tap means stop: the listener gets null and the
	 * index of that URL is returned. Otherwise the listener is asked to play the entry's current
	 * URL, and 0 is returned. Nothing changes on screen until the host calls setPlayAudioDemo.
	 */
	private int playTrack(int position) {
		if (mListener != null) {
			MenuEntry item = getItem(position);
			if (item.audioUrls.contains(mAudioDemoPath)) {
				int idx = item.audioUrls.indexOf(mAudioDemoPath);
				mListener.onPlayAudioDemo(null);
				return idx;
			}
			mListener.onPlayAudioDemo(item.getCurrentAudioUrl());
		}
		return 0;
	}

	/**
	 * Moves audioIndex one step with wrap-around and asks the listener to play the new current
	 * URL. Adding size first keeps the left operand of % non-negative. With 3 URLs, index 0 and
	 * step −1 give (3+0−1)%3 = 2, and index 2 and step +1 give (3+2+1)%3 = 0. The handlers that
	 * call this are set only in the branch where audioUrls is non-empty.
	 */
	protected void switchTrack(int position, int step) {
		if (mListener != null) {
			MenuEntry item = getItem(position);
			if (step < 0) {
				item.audioIndex = (item.audioUrls.size() + item.audioIndex - 1) % item.audioUrls.size();
			} else if (step > 0) {
				item.audioIndex = (item.audioUrls.size() + item.audioIndex + 1) % item.audioUrls.size();
			}
			mListener.onPlayAudioDemo(item.getCurrentAudioUrl());
		}
	}

	private float scaleFont(float f) {
		return ScreenScaler.instance.scaleDp(f);
	}

	/**
	 * The result is truncated toward zero, so small values can lose a pixel: at scale 1.5,
	 * scaleInt(13) gives 19, not 19.5.
	 */
	private int scaleInt(int f) {
		return (int) (f * ScreenScaler.instance.getScale());
	}

	/**
	 * Replaces the backing list without copying it and redraws the list. Later changes to the same
	 * list object show up only after another notify.
	 */
	public void setList(ArrayList<MenuEntry> list) {
		mList = list;
		notifyDataSetChanged();
	}

	public void setMenuAdapterListener(MenuAdapterListener listener) {
		mListener = listener;
	}

	public void setDebugSectionColor(int color) {
		mDebugSectionColor = color;
		notifyDataSetChanged();
	}

	/**
	 * Each progress report redraws the whole list, which also refreshes the progress bar of the
	 * playing row.
	 */
	public void playAudioDemoProgress(float f) {
		mPercent = f;
		notifyDataSetChanged();
	}

	public void setPlayAudioDemo(String urlPath) {
		mAudioDemoPath = urlPath;
		notifyDataSetChanged();
	}

	/**
	 * Sets the flag only and triggers no redraw. It must be called before any row is built,
	 * because rows made earlier are recycled without player widgets.
	 */
	public void showSinglePlayer() {
		mSinglePlayer = true;
	}

	public void showMultiPlayer() {
		mMultiPlayer = true;
	}
}

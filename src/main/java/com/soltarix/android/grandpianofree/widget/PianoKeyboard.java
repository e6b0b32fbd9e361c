/*
 * A horizontally scrolling piano keyboard view that creates one PianoKey per MIDI note from
 * lowestNote to highestNote. It lays the keys out collapsed, expanded, or zoomed so the whole
 * strip fits the view width, and turns multi-touch input into noteOn and noteOff calls on a
 * KeyboardListener. buildKeys chains the white keys with RelativeLayout rules and places the black
 * keys by translation. createOverlays adds the two shades that mark the playable range plus the
 * overlay and highlight bars, and it must run before any touch, zoom, expand or bound change,
 * since all of these use those views. The touch listener decides once per gesture whether it
 * scrolls the view or plays keys. onTick, which must be driven from outside, detects when
 * scrolling has stopped.
 */
package com.soltarix.android.grandpianofree.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.soltarix.android.grandpianofree.support.ResourceLookup;
import com.soltarix.android.utils.CountdownTimer;
import com.soltarix.android.utils.ScreenScaler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PianoKeyboard extends HorizontalScrollView implements CountdownTimer.TickListener {

	private int contentWidth;
	/**
	 * contentWidth / viewWidth; getScaleFactor returns its inverse, so a 2000 px strip in a 1000
	 * px view gives ratio 2 and zoom factor 0.5.
	 */
	private float widthRatio;

	private int viewWidth;
	/**
	 * True when the strip is no wider than the view; scrolling is then turned off.
	 */
	private boolean contentFits;

	/**
	 * State for onTick: lastScrollX and prevScrollX are the positions seen on successive ticks,
	 * scrollSettling marks an unchanged position waiting out 250 ms, and scrollStopTime is when
	 * that wait began.
	 */
	private int lastScrollX;
	private int prevScrollX;
	private boolean scrolling;
	private boolean scrollSettling;
	private long scrollStopTime;

	public int lowestNote;
	public int highestNote;
	/**
	 * updateContentWidth multiplies keyCount by one white-key width, so it has to be set before
	 * that call.
	 */
	public int keyCount;

	/**
	 * Black-key x positions within one octave in unscaled units, indexed like blackKeyOffsets and
	 * multiplied by the ScreenScaler scale when used; one table per layout mode.
	 */
	private float[] collapsedBlackKeyX = new float[] { 57.57F, 162.27333F,
			333.3F, 431.6067F, 528.56665F };
	private float[] expandedBlackKeyX = new float[] { 75.41333F, 205.36667F,
			422.50665F, 546.4F, 667.6F };

	public static String[] noteNames = new String[] { "c", "d", "e", "f", "g",
			"a", "b" };
	/**
	 * Semitone offsets within an octave; note % 12 is looked up here to classify a key and find
	 * its slot, e.g. 61 % 12 = 1 is black slot 0.
	 */
	public static int[] whiteKeyOffsets = new int[] { 0, 2, 4, 5, 7, 9, 11 };
	public static int[] blackKeyOffsets = new int[] { 1, 3, 6, 8, 10 };

	private ArrayList<PianoKey> whiteKeys;
	private ArrayList<PianoKey> blackKeys;
	/**
	 * Keys in ascending pitch order as buildKeys creates them; allKeys holds both colours.
	 */
	public ArrayList<PianoKey> allKeys;
	private ArrayList<ImageView> octaveLabels;

	private RelativeLayout keyContainer;
	private RelativeLayout rightShade;
	private RelativeLayout leftShade;
	private RelativeLayout overlayBar;
	private RelativeLayout highlightBar;

	public List<PianoKey> activeKeys = new ArrayList<>();
	/**
	 * Maps a pointer ID to the key it is currently sounding, so that key can be released when that
	 * pointer moves off it or lifts.
	 */
	private SparseArray<PianoKey> keysByPointer = new SparseArray<>();

	private Context context;

	private boolean expanded;
	private boolean scrollEnabled = true;
	public boolean zoomed = false;

	/**
	 * With scrolling off, touches are never taken from the child views.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!scrollEnabled)
			return false;
		return super.onInterceptTouchEvent(ev);
	}

	private boolean touchActive;
	private boolean pointerDown;

	private boolean userScrolling = false;

	private static int findIndex(int[] arr, int x) {
		int i;
		int n;

		n = arr.length;
		for (i = 0; i < n; i++) {
			if (arr[i] == x) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Playable range, inclusive. While both stay at -1, no key number passes the range check, so
	 * nothing sounds until setLeftSideIndex and setRightSideIndex are called.
	 */
	public float leftBoundNote = -1;
	public float rightBoundNote = -1;

	private KeyboardListener keyboardListener;

	public interface KeyboardListener {
		/**
		 * velocity is the touch height mapped onto 0 to 100.
		 */
		void noteOn(int midiNote, int velocity);

		void noteOff(int midiNote);

		void onScrolled(int scrollX);
	}

	/**
	 * Black keys are tested first because they are drawn over the white keys. The pointer x is
	 * shifted by getScrollX because hit rects are in strip coordinates. getHitRect includes
	 * translation, so black keys hit where they are drawn. Returns null off every key.
	 */
	private PianoKey findKeyAt(MotionEvent event, int index) {
		for (int i = blackKeys.size() - 1; i >= 0; i--) {
			PianoKey key = blackKeys.get(i);
			Rect rect = new Rect();
			key.getHitRect(rect);
			if (rect.contains((int) (event.getX(index)) + getScrollX(),
					(int) (event.getY(index)))) {
				return key;
			}
		}
		for (int i = whiteKeys.size() - 1; i >= 0; i--) {
			PianoKey key = whiteKeys.get(i);
			Rect rect = new Rect();
			key.getHitRect(rect);
			if (rect.contains((int) (event.getX(index)) + getScrollX(),
					(int) (event.getY(index)))) {
				return key;
			}
		}
		return null;
	}

	private MotionEvent lastEvent;

	/**
	 * The midi ID is compared against each key's ID, so the pointer maps to whichever key has that
	 * number.
	 */
	public final void bindPointerToKey(int pointerId, float midiId) {
		for (int i = allKeys.size() - 1; i >= 0; i--) {
			PianoKey key = allKeys.get(i);
			if (key.getMidiID() == midiId) {
				keysByPointer.put(pointerId, key);
			}
		}
	}

	/**
	 * Only drops the key from activeKeys; no noteOff is sent and keysByPointer is untouched.
	 */
	public final void releaseKey(PianoKey key) {
		activeKeys.remove(key);
	}

	int touchFlag = 0;
	/**
	 * -1 means not yet decided for this gesture, 1 means the touch began in the scroll band, and 0
	 * means it plays keys.
	 */
	private int touchZone = -1;

	private boolean scrollIdle = true;

	final OnTouchListener touchListener = new OnTouchListener() {

		private int trackOffset = 0;
		// Velocity range handed to noteOn.
		private int trackHeight = 100;

		// The touch y is scaled to velocity and clamped; e.g. y = 151 on a 302 px key gives 50.
		// The old key is released before the new one sounds, so sliding across keys gives noteOff
		// then noteOn. A pointer that leaves every key is simply unbound. The new key is bound and
		// played only inside the bounds.
		private void handlePointer(int height, MotionEvent event, int i,
				int pointerId) {
			PianoKey testKey = findKeyAt(event, i);
			PianoKey prevKey = keysByPointer.get(pointerId);
			int viewHeight = testKey != null ? testKey.getHeight() : height;
			int touchHeight = (int) (((event.getY(i) / (float) viewHeight) * (float) (trackHeight - trackOffset)) + (float) trackOffset);
			touchHeight = Math.min(trackHeight,
					Math.max(touchHeight, trackOffset));

			// release the key this pointer has left
			if (prevKey != null && prevKey != testKey && keyboardListener != null) {
				if (prevKey.getMidiID() >= leftBoundNote
						&& prevKey.getMidiID() <= rightBoundNote)
					keyboardListener.noteOff(prevKey.getMidiID());
				keysByPointer.remove(pointerId);
			}
			if (prevKey != testKey && testKey != null && keyboardListener != null) {
				if (testKey.getMidiID() >= leftBoundNote
						&& testKey.getMidiID() <= rightBoundNote) {
					bindPointerToKey(pointerId, testKey.getMidiID());
					keyboardListener.noteOn(testKey.getMidiID(), touchHeight);
				}
			}
		}

		@SuppressLint("Recycle")
		@Override
		public final boolean onTouch(View v, MotionEvent event) {
			// get pointer index from the event object
			int pointerIndex = event.getActionIndex();

			// get pointer ID
			int pointerId = event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);

			int maskedAction = event.getActionMasked();
			boolean newInDragZone = false;
			// The scroll band starts 44 scaled units down and is as tall as the overlay bar; at
			// scale 1 that is 44 < y < 44 + (302 - 44) / 3.5, about 117.7.
			if (event.getY() > (int) (44 * ScreenScaler.instance.getScale()) && event.getY() < (getWhiteKeyExpandedHeight() - (int) (44 * ScreenScaler.instance.getScale())) / 3.5f + (int) (44 * ScreenScaler.instance.getScale())) {
				newInDragZone = true; 
			}

			// find bar and pull to front when touched
			highlightBar.bringToFront();

			// The zone is fixed by the first event of a gesture and kept until the last pointer
			// lifts.
			if (touchZone == -1) {
				touchZone = (newInDragZone ? 1 : 0);
				touchFlag = 0;
			}

			// Keys are played when zoomed, when scrolling is off, when the gesture began outside
			// the band, or once a pointer has already gone down to play.
			if (zoomed || (!scrollEnabled || touchZone != 1)
					|| pointerDown) {
				// Moves are checked for new keys only in these two modes; otherwise a move changes
				// no key and is passed on for scrolling.
				if ((!scrollEnabled && maskedAction == MotionEvent.ACTION_MOVE)
						|| (zoomed && maskedAction == MotionEvent.ACTION_MOVE)) {

					// update current position used by move
					int pointerCount = 1;
					if (lastEvent != null)
						pointerCount = Math.min(lastEvent.getPointerCount(),
								event.getPointerCount());

					// Pointers are compared by index against the previous event, up to the smaller
					// pointer count; the first move after no stored event only stores it.
					for (int i = 0; i < pointerCount; i++) {
						if (lastEvent != null && (lastEvent.getX(i) != event.getX(i) || lastEvent.getY(i) != event.getY(i))) {
							handlePointer(v.getHeight(), event, i,
									event.getPointerId(i));
						}
					}
					// keep a local copy of this MotionEvent
					lastEvent = MotionEvent.obtain(event);

				}
				switch (maskedAction) {

				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					pointerDown = true;
					handlePointer(v.getHeight(), event, pointerIndex, pointerId);

					break;

				case MotionEvent.ACTION_MOVE:
					// a pointer was moved
					
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_CANCEL:
					
					// A pointer only has a key bound if that key was inside the bounds, so no
					// bound check is needed here.
					PianoKey liftedKey = keysByPointer.get(pointerId);
					if (liftedKey != null && keyboardListener != null) {
						keyboardListener.noteOff(liftedKey.getMidiID());
						keysByPointer.remove(pointerId);
					}
					// The pointer count still includes the lifting pointer, so 1 means the gesture
					// is ending and all of its state is reset.
					if (event.getPointerCount() == 1) {
						pointerDown = false;
						touchZone = -1;
						userScrolling = false;
						touchActive = false;
						releaseAllKeys();
					}
					break;
				}

				// Consuming the event here keeps the scroll view from moving.
				if (!scrollEnabled || zoomed) {
					return true;
				}

			} else {

				// Scroll branch: while the finger is down, the overlay bar follows touchActive.
				// After lift, userScrolling hands control to onTick until scrolling settles.
				touchActive = (maskedAction == MotionEvent.ACTION_DOWN || maskedAction == MotionEvent.ACTION_MOVE);
				userScrolling = !touchActive;
				updateOverlayBarVisibility();
				if (!touchActive) {
					touchZone = -1;
					releaseAllKeys();
				}

				if (!scrollEnabled || zoomed) {
					return true;
				}
			}
			// HorizontalScrollView does the actual scrolling.
			return onTouchEvent(event);
		}
	};

	/**
	 * The bar is hidden whenever scrolling is off or the view is zoomed. After a lift it stays
	 * until onTick marks the scroll idle, and during a touch it shows only while touchActive is
	 * set.
	 */
	protected final void updateOverlayBarVisibility() {
		boolean visible = true;

		if (!scrollEnabled) {
			visible = false;
		} else if (userScrolling) {
			if (zoomed || scrollIdle)
				visible = false;
		} else {
			if (zoomed || !touchActive)
				visible = false;
		}
		overlayBar.setVisibility(visible ? View.VISIBLE : View.GONE);

	}

	/**
	 * A layout pass can reset the scroll, so the last known position is applied again.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (scrollPosition != getScrollX()) {
			setScrollX(scrollPosition);
		}
	}

	private int scrollPosition = -1;

	@Override
	public void setScrollX(int x) {
		// -1 is the initial value and means start at half the strip width, e.g. 2000 for a 4000 px
		// strip.
		if (x == -1) x = contentWidth / 2;
		scrollPosition = x;
		super.setScrollX(scrollPosition);
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		// A change with no touch in progress, such as a fling, counts as user scrolling; a call
		// that moves nothing does not.
		if (!touchActive && !userScrolling) {
			userScrolling = !(l == oldl);
		}

		scrollPosition = l;

		scrolling = true;
		// The listener must be set before the first scroll change.
		keyboardListener.onScrolled(scrollPosition);
	}

	/**
	 * Key sizes come from getters that read the expanded flag, so it must already be true here.
	 */
	private void layoutExpanded() {
		int i;
		// modify LayoutParams of whiteKeys
		for (i = 0; i < whiteKeys.size(); i++) {
			PianoKey keyView = whiteKeys.get(i);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) keyView.getLayoutParams();

			params.width = (getWhiteKeyExpandedWidth());
			params.height = getWhiteKeyExpandedHeight();
			keyView.setLayoutParams(params);
			keyView.setWideKeyboard(true);
		}

		int octaveWidth = getWhiteKeyExpandedWidth() * whiteKeyOffsets.length;

		// layout blackkeys
		for (i = 0; i < blackKeys.size(); i++) {
			PianoKey keyView = blackKeys.get(i);
			int midiID = keyView.getMidiID();
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) keyView.getLayoutParams();
			params.width = (getBlackKeyExpandedWidth());
			params.height = getBlackKeyExpandedHeight();
			keyView.setLayoutParams(params);
			keyView.setTranslationY((int) (44 * ScreenScaler.instance.getScale()));
			keyView.setWideKeyboard(true);

			// layout this black key
			//
			// how far was the lowest key moved?
			//
			// this is the first key of the first octave
			// let's create an octave-relative counter value

			int relativeNoteCounter = findIndex(whiteKeyOffsets, lowestNote % 12);
			// Same as layoutCollapsed but with the expanded table. Example at scale 1, 116 px
			// white keys, lowestNote 21: 21 % 12 = 9 is white slot 5, so the correction is -7*116
			// + 2*116 = -580. Key 22 is black slot 4 in octave 1 - 1 = 0, giving x = 667.6 - 580 =
			// 87.6. Black keys have no horizontal rule, so this translation is their x in the
			// strip.
			int lowestOctaveCorrection = -octaveWidth
					+ ((7 - relativeNoteCounter) * getWhiteKeyExpandedWidth());
			int octaveIndex = (int) ((float) midiID / 12f)
					- (int) ((float) lowestNote / 12f);
			int correctionOffset = findIndex(blackKeyOffsets, midiID % 12);

			keyView.setTranslationX((expandedBlackKeyX[correctionOffset] * ScreenScaler.instance.getScale())
					+ (octaveWidth * octaveIndex) + lowestOctaveCorrection);
			keyView.setTranslationY((int) (44 * ScreenScaler.instance.getScale()));
		}

		// Labels keep their ALIGN_LEFT and ALIGN_BOTTOM rules to their key, so only size and
		// vertical shift change.
		for (ImageView label : octaveLabels) {
			RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) label
					.getLayoutParams();
			labelParams.width = getWhiteKeyExpandedWidth();
			labelParams.height = (int) (56 * ScreenScaler.instance.getScale());
			label.setTranslationY(-(int) (15 * ScreenScaler.instance.getScale()));
			label.setLayoutParams(labelParams);
		}
		// Restores the position saved when zooming in.
		scrollTo(savedScrollX, 0);

		updateScrollable();
	}

	private int savedScrollX;

	public final void updateScrollable() {
		// Posted so it runs after the current layout work. This runnable only ever turns scrolling
		// off; updateScrollEnabled is what can turn it back on.
		keyContainer.post(new Runnable() {
			@Override
			public void run() {
				updateContentWidth();
				if (contentWidth > viewWidth) {
					contentFits = false;
				} else {
					contentFits = true;
					scrollEnabled = false;
				}
			}
		});
	}

	/**
	 * Zooming in sets expanded to false, so the zoom builds on collapsed sizes, and zooming out
	 * lays out collapsed unless setExpanded changed the flag meanwhile.
	 */
	public final void setZoomed(boolean zoomed) {
		if (zoomed != this.zoomed) {
			this.zoomed = zoomed;
			if (this.zoomed) {
				expanded = false;
				int nextEdge = 0; // white section
				int prevEdge;
				int keyHeight = getKeyHeight();
				for (int i = 0; i < whiteKeys.size(); i++) {
					PianoKey key = whiteKeys.get(i);

					prevEdge = nextEdge;
					// Edges come from the rounded running product and each width is the gap
					// between edges, so the widths add up without drift. E.g. 92 * 0.3 gives edges
					// 27, 55, 82 and widths 27, 28, 27.
					nextEdge = (int) (getWhiteKeyExpandedWidth() * getScaleFactor() * (i + 1));
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) key
							.getLayoutParams();
					params.width = nextEdge - prevEdge;
					params.height = keyHeight;
					key.setLayoutParams(params);
					key.setWideKeyboard(false);
				}
				int lowestOctaveCorrection = (-getWhiteKeyExpandedWidth()
						* whiteKeyOffsets.length + ((7 - findIndex(whiteKeyOffsets, lowestNote % 12)) * getWhiteKeyExpandedWidth()));

				int octaveWidth = getWhiteKeyExpandedWidth() * whiteKeyOffsets.length;
				float whiteKeysShift = lowestOctaveCorrection * getScaleFactor();
				// Only black keys are moved here, since the white keys follow their RIGHT_OF
				// chain.
				for (int i = 0; i < allKeys.size(); i++) {
					PianoKey cKey = allKeys.get(i);
					int index = blackKeys.indexOf(cKey);

					if (index != -1) {
						PianoKey bKey = blackKeys.get(index);
						int assignedPitch = bKey.getMidiID();

						int correctionOffset = findIndex(blackKeyOffsets,
								assignedPitch % 12);
						float accumulatedXOffset = (collapsedBlackKeyX[correctionOffset] * ScreenScaler.instance.getScale());
						int octaveIndex = (int) ((float) assignedPitch / 12f) - (int) ((float) lowestNote / 12f);

						accumulatedXOffset += (octaveWidth * octaveIndex);
						float keyShift = accumulatedXOffset;
						keyShift *= getScaleFactor();
						float newYValue = (int) (44 * ScreenScaler.instance.getScale()) * getScaleFactor();
						bKey.setTranslationX(keyShift + whiteKeysShift);
						bKey.setTranslationY(newYValue);
						RelativeLayout.LayoutParams keyparams = (RelativeLayout.LayoutParams) bKey.getLayoutParams();
						keyparams.width = (int) (getBlackKeyExpandedWidth() * getScaleFactor());
						keyparams.height = (int) (getBlackKeyExpandedHeight() * getScaleFactor());
						bKey.setLayoutParams(keyparams);
						bKey.setWideKeyboard(false);
					}
				}
				// resize octave labels
				for (ImageView label : octaveLabels) {
					RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) label.getLayoutParams();
					labelParams.width = (int) (getWhiteKeyExpandedWidth() * getScaleFactor());
					labelParams.height = (int) (((int) (56 * ScreenScaler.instance.getScale())) * getScaleFactor());
					label.setTranslationY(-(int) (15 * ScreenScaler.instance.getScale()) * getScaleFactor());
					label.setLayoutParams(labelParams);
				}

				// The zoomed strip fits the view, so it starts at 0; the old position is kept for
				// the layout methods.
				savedScrollX = getScrollX();
				scrollTo(0, 0);
				updateScrollable();
			} else {
				if (expanded) {
					layoutExpanded();
				} else {
					layoutCollapsed();
				}
			}

			// The shades are placed from key widths, so they are placed again after each relayout.
			this.updateContentWidth();
			setLeftSideIndex(leftBoundNote);
			setRightSideIndex(rightBoundNote);

			updateScrollEnabled(this.scrollEnabled);
			overlayBar.getLayoutParams().width = contentWidth;
			updateOverlayBarVisibility();

			scrollPosition = 0;
			setScrollX(scrollPosition);
		}
	}

	/**
	 * viewWidth is read from the layout params, so this view needs an explicit pixel width set.
	 */
	public final void updateContentWidth() {
		contentWidth = getWhiteKeyExpandedWidth() * keyCount;
		viewWidth = getLayoutParams().width;
		widthRatio = (float) contentWidth / (float) viewWidth;
	}

	public void setExpanded(boolean expanded) {
		if (expanded != this.expanded) {

			// Taken before relayout so the same scroll position can be put back afterwards.
			int previousScrollX = scrollPosition;
			this.expanded = expanded;
			 
			if (this.expanded) layoutExpanded();
			else layoutCollapsed();

			this.updateContentWidth();
			setLeftSideIndex(leftBoundNote);
			setRightSideIndex(rightBoundNote);

			updateScrollEnabled(!this.scrollEnabled);
			updateOverlayBarVisibility();
			overlayBar.getLayoutParams().width = contentWidth;

			this.setScrollX(previousScrollX);
		}
	}

	/**
	 * Only the empty container and key lists are made here. Callers set the note range, keyCount
	 * and layout params, then call buildKeys, updateContentWidth and createOverlays.
	 */
	public PianoKeyboard(final Context ctx) {
		super(ctx);
		context = ctx;
		keyContainer = new RelativeLayout(ctx);
		addView(keyContainer);

		octaveLabels = new ArrayList<ImageView>();
		whiteKeys = new ArrayList<PianoKey>();
		allKeys = new ArrayList<PianoKey>();
		blackKeys = new ArrayList<PianoKey>();
		setOverScrollMode(OVER_SCROLL_NEVER);
		setHorizontalScrollBarEnabled(false);

		setOnTouchListener(touchListener);
	}

	/**
	 * Clears keysByPointer without calling noteOff; the lift handler sends noteOff for the lifting
	 * pointer before calling this.
	 */
	public final void releaseAllKeys() {
		for (PianoKey k : activeKeys) {
			k.release(false);
		}
		activeKeys.clear();
		keysByPointer.clear();
	}

	public final void updateScrollEnabled(boolean present) {
		// Scrolling is allowed only when the strip is wider than the view, the view is not zoomed
		// and present is false.
		scrollEnabled = (!contentFits && !zoomed) && !present;
		 
		// A gesture already treated as a scroll plays keys from now on.
		if (touchZone == 1) {
			touchZone = 0;
		}
		if (!scrollEnabled){
			overlayBar.setVisibility(View.GONE);
		}
	}

	public final void createOverlays() {
		 
		// create scroll blocker left
		leftShade = new RelativeLayout(context);
		leftShade.setId(1000);
		keyContainer.addView(leftShade);
		RelativeLayout.LayoutParams ldetectorparams = new RelativeLayout.LayoutParams(contentWidth, getWhiteKeyExpandedHeight());
		leftShade.setLayoutParams(ldetectorparams);
		// Both shades are a full strip wide and start three quarters off each side;
		// setLeftSideIndex and setRightSideIndex place them for real.
		leftShade.setTranslationX((-contentWidth / 4) * 3);
		leftShade.setTranslationY(((int) (44 * ScreenScaler.instance.getScale())));
		leftShade.setBackgroundColor(Color.parseColor("#AA000000"));
		// consume clicks so they don't reach the keys
		leftShade.setOnClickListener(new OnClickListener() {
			public final void onClick(View v) {
			}
		});

		rightShade = new RelativeLayout(context);
		rightShade.setId(2000);
		keyContainer.addView(rightShade);

		RelativeLayout.LayoutParams rdetectorparams = new RelativeLayout.LayoutParams(contentWidth, getWhiteKeyExpandedHeight());
		rdetectorparams.addRule(RelativeLayout.ALIGN_TOP, lowestNote);
		rightShade.setLayoutParams(rdetectorparams);
		rightShade.setTranslationX((contentWidth / 4) * 3);
		rightShade.setTranslationY((int)(44 * ScreenScaler.instance.getScale()));
		rightShade.setBackgroundColor(Color.parseColor("#AA000000"));

		// consume clicks so they don't reach the keys
		rightShade.setOnClickListener(new OnClickListener() {
			public final void onClick(View v) {
			}
		});

		// create overlay bar
		final int seventyDp = (int) ((getWhiteKeyExpandedHeight() - (int) (44 * ScreenScaler.instance.getScale())) / 3.5f);

		overlayBar = new RelativeLayout(context);
		keyContainer.addView(overlayBar);
		RelativeLayout.LayoutParams oblparams = new RelativeLayout.LayoutParams(contentWidth, seventyDp);
		overlayBar.setLayoutParams(oblparams);
		overlayBar.setBackgroundColor(Color.parseColor("#AA000000"));
		overlayBar.setTranslationY((int) (44 * ScreenScaler.instance.getScale()));
		overlayBar.bringToFront();

		// Create highlight bar

		highlightBar = new RelativeLayout(context);
		highlightBar.setTranslationY((int) (44 * ScreenScaler.instance.getScale()));
		highlightBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, seventyDp));
		highlightBar.setBackgroundColor(Color.RED);
		keyContainer.addView(highlightBar);
		// The highlight bar stays above the overlay bar, and onTouch brings it to the front again
		// on every touch.
		highlightBar.bringToFront();

		updateOverlayBarVisibility();
	}

	public final void showAllOctaveLabels(boolean showAll) {
		for (ImageView label : octaveLabels) {
			int midiID = (Integer) label.getTag();
			int visibility = View.VISIBLE;
			// otherwise only the labels on C keys stay visible
			if (!showAll && findIndex(whiteKeyOffsets, midiID % 12) != 0) {
				visibility = View.GONE;
			}
			label.setVisibility(visibility);
		}
	}

	public final void buildKeys() {

		PianoKey newKey;
		boolean whiteKey;

		 
		// lastAdded holds the previous white key so the next one can sit to its right.
		for (int n = lowestNote, lastAdded = 0; n <= highestNote; n++) {
			int note = n % 12;
			whiteKey = findIndex(whiteKeyOffsets, note) != -1;

			if (whiteKey) {
				newKey = new PianoKey(context, getWhiteKeyExpandedWidth(), getWhiteKeyExpandedHeight(), n,	n == lowestNote, n == highestNote);
				newKey.setId((n + 1000));
				RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(getWhiteKeyExpandedWidth(), getWhiteKeyExpandedHeight());

				if (n != lowestNote) {
					// White key IDs are MIDI + 1000, distinct from black key IDs, which are the
					// plain MIDI number.
					relParams.addRule(RelativeLayout.RIGHT_OF, lastAdded + 1000);
				}
				newKey.setLayoutParams(relParams);
				// Index 0 puts each white key at the bottom of the z-order, beneath the black keys
				// and labels added later.
				keyContainer.addView(newKey, 0);
				lastAdded = n;
				// create octave label
				int tone = findIndex(whiteKeyOffsets, note);
				// MIDI 60 gives octave 4 and asset name c4; notes 0 to 11 give -1, and the minus
				// sign becomes an underscore.
				int octave = (n / 12) - 1;
				String assetName = (noteNames[tone] + octave).replace("-",	"_");
				ImageView octaveLabel = new ImageView(context);
				octaveLabel.setTag(newKey.getMidiID());
				octaveLabel.setImageResource(ResourceLookup.getIconResId(String.format("keyboard_octave_%s",assetName)));
				RelativeLayout.LayoutParams octParams = new RelativeLayout.LayoutParams(newKey.getLayoutParams().width,	(int) (56 * ScreenScaler.instance.getScale()));
				octParams.addRule(RelativeLayout.ALIGN_BOTTOM, n + 1000);
				octParams.addRule(RelativeLayout.ALIGN_LEFT, n + 1000);
				keyContainer.addView(octaveLabel, octParams);
				octaveLabels.add(octaveLabel);
				newKey.setKeyboard(this);
				whiteKeys.add(newKey);
				allKeys.add(newKey);
			} else {
				boolean isLowest = n == lowestNote;
				boolean isHighest = n == highestNote;
				newKey = new PianoKey(context, getBlackKeyExpandedWidth(),	getBlackKeyExpandedHeight(), n, isLowest, isHighest);
				newKey.setId(n);
				RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(getBlackKeyExpandedWidth(),	getBlackKeyExpandedHeight());
				relParams.addRule(RelativeLayout.ALIGN_TOP, n - 1);
				newKey.setBlackKey(true);
				newKey.setKeyboard(this);
				allKeys.add(newKey);
				blackKeys.add(newKey);
				keyContainer.addView(newKey, relParams);
			}
		}
	}

	public int getKeyHeight() {
		return (int) (getWhiteKeyExpandedHeight() * getScaleFactor());
	}

	/**
	 * These sizes read the expanded flag at call time, so the same key gets a different size after
	 * the mode changes.
	 */
	private int getBlackKeyExpandedHeight() {
		return (int) ((expanded ? 160 : 164) * ScreenScaler.instance.getScale());
	}
	
	private int getBlackKeyExpandedWidth() {
		return (int) ((expanded ? 66 : 54) * ScreenScaler.instance.getScale());
	}

	private int getWhiteKeyExpandedHeight() {
		return (int) (302 * ScreenScaler.instance.getScale());
	}
	
	private int getWhiteKeyExpandedWidth() {
		float scale = ScreenScaler.instance.getScale();
		float units = expanded ? 116 : 92;
		int width = (int) (scale * units);
		
		new StringBuilder("Scale factor ").append(scale);
		return width;
	}

	/**
	 * A ratio of 0, before updateContentWidth has run, is treated as 1.
	 */
	public float getScaleFactor() {
		return 1f / ((widthRatio) == 0 ? 1 : widthRatio);
	}

	/**
	 * Example at scale 1, 92 px white keys, lowestNote 21: key 22 gets x = 528.57 + 0 - 5*92 =
	 * 68.57, between the A and B keys.
	 */
	public void layoutCollapsed() {
		int i;
		for (i = 0; i < whiteKeys.size(); i++) {
			PianoKey keyView = whiteKeys.get(i);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) keyView.getLayoutParams();

			params.width = (getWhiteKeyExpandedWidth());
			params.height = (getWhiteKeyExpandedHeight());
			keyView.setLayoutParams(params);
			keyView.setWideKeyboard(false);
		}

		int octaveWidth = getWhiteKeyExpandedWidth() * whiteKeyOffsets.length;

		// layout blackkeys
		for (i = 0; i < blackKeys.size(); i++) {
			PianoKey keyView = blackKeys.get(i);
			int midiID = keyView.getMidiID();
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) keyView.getLayoutParams();
			params.width = (getBlackKeyExpandedWidth());
			params.height = (getBlackKeyExpandedHeight());
			keyView.setLayoutParams(params);
			keyView.setTranslationY((int) (44*ScreenScaler.instance.getScale()));
			keyView.setWideKeyboard(false);
			// layout this black key
			//
			// how far was the lowest key moved?
			//
			// this is the first key of the first octave
			// let's create an octave-relative counter value
			int relativeNoteCounter = findIndex(whiteKeyOffsets, lowestNote % 12);
			int lowestOctaveCorrection =(-octaveWidth + ((7 - relativeNoteCounter) * getWhiteKeyExpandedWidth()));
			int correctionOffset = findIndex(blackKeyOffsets, midiID % 12);
			int octaveIndex = (int) ((float) midiID / 12f) - ((int) ((float) lowestNote / 12f));
			keyView.setTranslationX((collapsedBlackKeyX[correctionOffset] * ScreenScaler.instance.getScale()) + (octaveWidth * octaveIndex) + lowestOctaveCorrection);
			keyView.setTranslationY((int) (44*ScreenScaler.instance.getScale()));
		}

		for (ImageView label : octaveLabels) {
			RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) label.getLayoutParams();

			labelParams.width = (getWhiteKeyExpandedWidth());
			labelParams.height = ((int) (56 * ScreenScaler.instance.getScale()));
			label.setTranslationY(-(int) (15 * ScreenScaler.instance.getScale()));
			label.setLayoutParams(labelParams);
		}
		scrollTo(savedScrollX, 0);

		updateScrollable();
	}

	public void setKeyboardListener(KeyboardListener listener) {
		keyboardListener = listener;
	}

	/**
	 * pos becomes the x of the first white key at or above the bound, and the shade's right edge
	 * is placed there. With 92 px keys starting at 21 and bound 24, keys 21 and 23 give 184, so
	 * the shade covers them.
	 */
	public void setLeftSideIndex(float i) {
		// get position to slide to
		int pos = 0;
		int j;
		int detectorX; 
		int finalY = ((int) (44*ScreenScaler.instance.getScale()));
		
		for (j = 0; j < whiteKeys.size(); j++) {
			if (whiteKeys.get(j).getMidiID() >= i) {
				break;
			}
			pos += whiteKeys.get(j).getLayoutParams().width;
		}

		detectorX = (-contentWidth + pos);

		// The zoomed layout gets no vertical offset.
		finalY *= zoomed ? 0 : 1;

		leftShade.setTranslationY(finalY);
		RelativeLayout.LayoutParams rlwidth = (RelativeLayout.LayoutParams) leftShade.getLayoutParams();
		rlwidth.width = contentWidth;
		this.leftBoundNote = i;
		leftShade.setTranslationX(detectorX);

	}

	/**
	 * Keys at or below the bound are summed, so the shade's left edge falls just past the last
	 * playable white key; bound 24 gives 276 in the example above.
	 */
	public void setRightSideIndex(float i) {
		// get position to slide to
		int pos = 0;
		int j;
		int detectorX;
		int finalY = ((int) (44*ScreenScaler.instance.getScale()));
		
		for (j = 0; j < whiteKeys.size(); j++) {
			if (whiteKeys.get(j).getMidiID() > i) {
				break;
			}
			pos += whiteKeys.get(j).getLayoutParams().width;
		}

		detectorX = pos;
		finalY *= zoomed ? 0 : 1;

		rightShade.setTranslationY(finalY);
		RelativeLayout.LayoutParams rlwidth = (RelativeLayout.LayoutParams) rightShade.getLayoutParams();
		rlwidth.width = contentWidth;
		this.rightBoundNote = i;
		rightShade.setTranslationX(detectorX);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With scrolling off, refusing ACTION_DOWN stops the scroll view from starting to track
		// the gesture.
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!scrollEnabled)
				return scrollEnabled;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Two equal readings in a row move from scrolling to settling. After more than 250 ms settled
	 * with no new scroll change, the scroll is idle and the overlay bar is updated. Any
	 * onScrollChanged sets scrolling again and restarts the check.
	 */
	@Override
	public void onTick() {
		if (scrolling) {
			lastScrollX = this.getScrollX();
			if (prevScrollX - lastScrollX == 0) {
				scrollStopTime = new Date().getTime();
				scrolling = false;
				scrollSettling = true;
			} else {
				scrollIdle = false;
				prevScrollX = lastScrollX;
			}
		} else if (scrollSettling) {
			if (prevScrollX - lastScrollX != 0) {
				scrollSettling = false;
				scrolling = true;
				return;
			}
			if (new Date().getTime() - scrollStopTime > 250) {
				scrollIdle = true;
				userScrolling = false;
				updateOverlayBarVisibility();
				// The next reading cannot equal -1 for a non-negative scroll, so the first tick of
				// a new scroll always counts as movement.
				prevScrollX = -1;
				scrollSettling = false;
			}
		}
	}
}

/*
 * Builds the keyboard panel inside a RelativeLayout supplied by the caller: a background, a
 * PianoKeyboard (a LockedPianoKeyboard when wide), a felt strip near the keys' top edge, and a
 * hidden assign frame. create sets the note range, adds the keyboard and runs its build calls. It
 * then reads the keyboard's scale factor to lay out the remaining views. Heights come from
 * resolveHeight and resolveCompactHeight, which read keyboardView when wide and so work only after
 * it exists. The root is sized last and aligned to its parent's bottom.
 */
package com.soltarix.android.grandpianofree.panel;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.RelativeLayout;

import com.soltarix.android.grandpianofree.support.ResourceLookup;
import com.soltarix.android.grandpianofree.widget.ControlListener;
import com.soltarix.android.grandpianofree.widget.GPControlButton;
import com.soltarix.android.grandpianofree.widget.GPControlText;
import com.soltarix.android.grandpianofree.widget.ImageControl;
import com.soltarix.android.grandpianofree.widget.LockedPianoKeyboard;
import com.soltarix.android.grandpianofree.widget.PianoKeyboard;
import com.soltarix.android.ilectricfree.R;
import com.soltarix.android.utils.ScreenScaler;

public final class KeyboardPanel extends PanelBase {

	public static int ROOT_ID = 3000;
	
	public RelativeLayout root;
	public RelativeLayout.LayoutParams rootParams;
	public ControlListener listener;
	public PianoKeyboard keyboardView;
	public ImageControl assignFrame;
	
	private ImageControl feltView;
	/**
	 * wide selects LockedPianoKeyboard and makes the heights come from the keyboard's key height
	 * instead of the fixed 324 and 312 units.
	 */
	private boolean wide;
	private GPControlButton background;
	
	
	/**
	 * Full panel height: wide uses the key height; otherwise it is the smaller of the scale-based
	 * and ScreenScaler.toPixels conversions of 324 units, for example 648 at scale 2 when toPixels
	 * is not smaller.
	 */
	private int resolveHeight(boolean wide) {
		return wide ? keyboardView.getKeyHeight() : Math.min(scaleToPixels(324), ScreenScaler.instance.toPixels(324));
	}
	
	public static KeyboardPanel create(RelativeLayout root, ControlListener listener, boolean wide) {
		
		KeyboardPanel panel = new KeyboardPanel();
		panel.context = root.getContext();
		panel.root = root;
		panel.root.setId(ROOT_ID);
		panel.listener = listener;
		panel.wide = wide;
		
		// Background
		panel.background = new GPControlButton(panel.root.getContext());
		panel.background.setBackgroundResource(ResourceLookup.getIconResId("keyboard_background"));
		panel.root.addView(panel.background);
		
		// Keys
		panel.keyboardView = panel.wide ? new LockedPianoKeyboard(panel.root.getContext()) : new PianoKeyboard(panel.root.getContext());
		
		// Ranges
		int keyboardOctaves = 8;
		int octaveOffset = 0;
		PianoKeyboard keys = panel.keyboardView;
		// With octaveOffset 0 the product is zero, so lowestNote is just whiteKeyOffsets[5];
		// highestNote below is 8 times the combined array lengths plus whiteKeyOffsets[0].
		keys.lowestNote = octaveOffset * (PianoKeyboard.whiteKeyOffsets.length + PianoKeyboard.blackKeyOffsets.length);
		keys.lowestNote += PianoKeyboard.whiteKeyOffsets[5];
		keys.highestNote = (octaveOffset + keyboardOctaves) * (PianoKeyboard.whiteKeyOffsets.length + PianoKeyboard.blackKeyOffsets.length);
		keys.highestNote += PianoKeyboard.whiteKeyOffsets[0];
		keys.keyCount = keys.highestNote - keys.lowestNote;
		// keyCount starts as the note span and then loses blackKeyOffsets.length for each complete
		// 12 in it; a span of 87, for instance, has 7 complete twelves.
		keys.keyCount -= (keys.keyCount / 12) * PianoKeyboard.blackKeyOffsets.length;
		
		RelativeLayout.LayoutParams keyboardViewParams = new RelativeLayout.LayoutParams(
	            (int) ScreenScaler.instance.getShortSideScaled() - scaleToPixels(36),
	            panel.resolveCompactHeight(panel.wide));
		keyboardViewParams.setMargins(scaleToPixels(18), scaleToPixels(10), 0, 0);
		// The width of the short side minus 36 units, with an 18-unit left margin, leaves 18 units
		// on each side.
		panel.root.addView(panel.keyboardView, keyboardViewParams);
		// These calls run after the view is attached with its size, and before getScaleFactor is
		// read below.
		keys.updateContentWidth();
		keys.buildKeys();
		keys.updateScrollEnabled(false);
        keys.createOverlays();
		keys.layoutCollapsed();
		
		// Update keyboard view
		float scaleFactor = panel.wide ? panel.keyboardView.getScaleFactor() : 1.0f;
		// In non-wide mode the factor is 1, so these params equal the first ones; in wide mode
		// only the top margin is scaled by the keyboard's factor.
		RelativeLayout.LayoutParams scaledKeyboardViewParams = new RelativeLayout.LayoutParams(
	            (int)ScreenScaler.instance.getShortSideScaled() - scaleToPixels(36),
	            panel.resolveCompactHeight(panel.wide));
		scaledKeyboardViewParams.setMargins(scaleToPixels(18), (int)(scaleToPixels(10) * scaleFactor), 0, 0);
		panel.keyboardView.setLayoutParams(scaledKeyboardViewParams);
		
		// Update background
		int backgroundHeight = (int)(panel.resolveHeight(panel.wide) - scaleToPixels(44) * scaleFactor);
		// The background's top margin and height add up to resolveHeight, within truncation, so it
		// fills from 44 scaled units down to the root's bottom: at scale 2, factor 1 and height
		// 648, that is margin 88 and height 560.
		int margin = (int)(scaleToPixels(44) * scaleFactor);
		RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(
	            (int) ScreenScaler.instance.getShortSideScaled(),
	            backgroundHeight);
        backgroundParams.setMargins(0, margin, 0, 0);
		panel.background.setLayoutParams(backgroundParams);
	    panel.background.setListener(panel.listener);
		
		// Felt
	    int feltWidth = (int) ScreenScaler.instance.getShortSideScaled();
	    // The felt keeps a 1136:28 aspect ratio; a width of 1080 gives round(26.6) = 27.
	    int feltHeight = Math.round(feltWidth / 1136f * 28f);
		
		// The felt's center lands on the keyboard's 10-unit top margin, times scaleFactor, and
		// non-wide adds 40 units more: at scale 2, factor 1 and height 27, the top is 20 - 13 + 80
		// = 87, with 27 / 2 truncated to 13.
		int feltTop = (int)(scaleFactor * ((scaleToPixels(10) - feltHeight / 2) + (panel.wide ? 0 : scaleToPixels(40))));
		panel.feltView = new ImageControl(panel.root.getContext());
		panel.feltView.setFaceImage(ResourceLookup.getIconResId("keyboard_feltro"), 0);
		RelativeLayout.LayoutParams feltLayoutParams = new RelativeLayout.LayoutParams(feltWidth, feltHeight);
		feltLayoutParams.setMargins(0, feltTop, 0, 0);
		panel.feltView.setLayoutParams(feltLayoutParams);
		panel.root.addView(panel.feltView);
		
		// Assign Frame (not added to the root here)
	    panel.assignFrame = new ImageControl(panel.root.getContext());
		panel.assignFrame.setFaceImage(R.drawable.background_midi_frame, 0);
        RelativeLayout.LayoutParams assignFrameParams = new RelativeLayout.LayoutParams(KeyboardPanel.scaleToPixels(478), KeyboardPanel.scaleToPixels(240));
        // The top margin plus the 44-unit translation centers the 240-unit frame below the 44-unit
        // band: with height 648 at scale 2, (648 - 88 - 480) / 2 = 40, so the frame spans 128 to
        // 608.
        assignFrameParams.setMargins(((int)ScreenScaler.instance.getShortSideScaled() - assignFrameParams.width) / 2, (panel.resolveHeight(panel.wide) - KeyboardPanel.scaleToPixels(44) - assignFrameParams.height) / 2, 0, 0);
	    panel.assignFrame.setTranslationY(scaleToPixels(44));
	    panel.assignFrame.setLayoutParams(assignFrameParams);
		panel.assignFrame.setVisible(false);
		
		GPControlText assignText = new GPControlText(panel.context);
		assignText.setText(R.string.assign_control);
		assignText.setTextSize(scaleToFloat(30));
		assignText.setTypeface(null, Typeface.BOLD);
		assignText.setTextColor(panel.context.getResources().getColor(R.color.accent_color));
		assignText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		assignText.setId(9020);
	    assignText.setTranslationY(scaleToPixels(25));
	    assignText.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	    assignText.setListener(panel.listener);
	    panel.assignFrame.addView(assignText);
	    
	    GPControlText descriptionText = new GPControlText(panel.context);
	    descriptionText.setText(R.string.assign_control_description);
	    descriptionText.setTextSize(scaleToFloat(20));
	    descriptionText.setTextColor(Color.WHITE);
	    descriptionText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	    descriptionText.setTranslationY(-scaleToPixels(35));
	    RelativeLayout.LayoutParams descriptionTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    descriptionTextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    descriptionText.setLayoutParams(descriptionTextParams);
	    descriptionText.setListener(panel.listener);
	    panel.assignFrame.addView(descriptionText);

		// Set last, replacing any params the caller gave the root; the height matches
		// resolveHeight.
		panel.rootParams = new RelativeLayout.LayoutParams((int)ScreenScaler.instance.getShortSideScaled(), panel.resolveHeight(panel.wide));
		panel.rootParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		panel.root.setLayoutParams(panel.rootParams);
		
		return panel;
	}
	
	/**
	 * The keyboard view's height is 12 units less than resolveHeight in non-wide mode, and it also
	 * needs keyboardView to be non-null when wide.
	 */
	private int resolveCompactHeight(boolean wide) {
		return wide ? keyboardView.getKeyHeight() : Math.min(scaleToPixels(312), ScreenScaler.instance.toPixels(312));
	}

}

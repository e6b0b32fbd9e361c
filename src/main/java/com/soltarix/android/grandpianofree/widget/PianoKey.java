/*
 * Displays one piano key as an image view whose picture depends on the key's note within the
 * octave, whether it sits at either end of the keyboard, whether the keyboard is in wide mode, and
 * whether the key is up or down. The constructor resolves four drawable ids once, and
 * setWideKeyboard, showPressed and release then pick among them. The public pressed flag is read
 * by isPressed and setWideKeyboard and cleared by release, which also reports back to the attached
 * PianoKeyboard. onMeasure sizes the key from the width and height given at construction.
 */
package com.soltarix.android.grandpianofree.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import com.soltarix.android.grandpianofree.support.ResourceLookup;

public final class PianoKey extends ImageView {

	private int midiId;
	boolean blackKey;
	/**
	 * Preferred size in pixels from the constructor, which onMeasure falls back to whenever the
	 * parent does not fix the size.
	 */
	private int width, height;
	private boolean wideKeyboard;
	public PianoKeyboard keyListener;
	/**
	 * Public so other code can set it; showPressed leaves it unchanged, release clears it, and
	 * setWideKeyboard reads it through isPressed.
	 */
	public boolean pressed = false;
	/**
	 * Drawable ids resolved once in the constructor; they keep their default 0 if no branch there
	 * matches.
	 */
	private int normalUpImage, normalDownImage, wideUpImage, wideDownImage;
	/**
	 * Position within the octave, 0 to 11 for non-negative MIDI numbers; for example 61 % 12 = 1
	 * selects the csharp images, while a negative midiId gives a negative remainder that matches
	 * no note branch.
	 */
	private int octaveNote;
	
	public PianoKey(Context context, int width, int height, int midiId, boolean first, boolean last) {
		super(context);
		this.width = width;
		this.height = height;
		setMidiID(midiId);

		octaveNote = midiId % 12;
		
		// The end-of-keyboard images take precedence over the note images, and first wins if both
		// flags are true; the constructor sets no image itself, so nothing shows until
		// setWideKeyboard, showPressed or release is called.
		if (first) {
			normalUpImage = ResourceLookup.getIconResId("key_normal_first_up");
			normalDownImage = ResourceLookup.getIconResId("key_normal_first_down");
			wideUpImage = ResourceLookup.getIconResId("key_wide_first_up");
			wideDownImage = ResourceLookup.getIconResId("key_wide_first_down");
		} else if (last) {
			normalUpImage = ResourceLookup.getIconResId("key_normal_last_up");
			normalDownImage = ResourceLookup.getIconResId("key_normal_last_down");
			wideUpImage = ResourceLookup.getIconResId("key_wide_last_up");
			wideDownImage = ResourceLookup.getIconResId("key_wide_last_down");
		} else if (octaveNote == 0) { //c
			normalUpImage = ResourceLookup.getIconResId("key_normal_c_up");
			normalDownImage = ResourceLookup.getIconResId("key_normal_c_down");
			wideUpImage = ResourceLookup.getIconResId("key_wide_c_up");
			wideDownImage = ResourceLookup.getIconResId("key_wide_c_down");
		} else if (octaveNote == 1) { //c#
			normalUpImage = ResourceLookup.getIconResId("key_normal_csharp_up");
			normalDownImage = ResourceLookup.getIconResId("key_normal_csharp_down");
			wideUpImage = ResourceLookup.getIconResId("key_wide_csharp_up");
			wideDownImage = ResourceLookup.getIconResId("key_wide_csharp_down");
		} else if (octaveNote == 2) { //d
			normalUpImage = ResourceLookup.getIconResId("key_normal_d_up");
			normalDownImage = ResourceLookup.getIconResId("key_normal_d_down");
			wideUpImage = ResourceLookup.getIconResId("key_wide_d_up");
			wideDownImage = ResourceLookup.getIconResId("key_wide_d_down");
		} else if (octaveNote == 3) { //d#
			normalUpImage = ResourceLookup.getIconResId("key_normal_dsharp_up");
			normalDownImage = ResourceLookup.getIconResId("key_normal_dsharp_down");
			wideUpImage = ResourceLookup.getIconResId("key_wide_dsharp_up");
			wideDownImage = ResourceLookup.getIconResId("key_wide_dsharp_down");
		} else if (octaveNote == 4) { //e
			normalUpImage = ResourceLookup.getIconResId("key_normal_e_up");
			normalDownImage = ResourceLookup.getIconResId("key_normal_e_down");
			wideUpImage = ResourceLookup.getIconResId("key_wide_e_up");
			wideDownImage = ResourceLookup.getIconResId("key_wide_e_down");
		} else if (octaveNote == 5) { //f
			normalUpImage = ResourceLookup.getIconResId("key_normal_f_up");
			normalDownImage = ResourceLookup.getIconResId("key_normal_f_down");
			wideUpImage = ResourceLookup.getIconResId("key_wide_f_up");
			wideDownImage = ResourceLookup.getIconResId("key_wide_f_down");
		} else if (octaveNote == 6) { //f#
			normalUpImage = ResourceLookup.getIconResId("key_normal_fsharp_up");
			normalDownImage = ResourceLookup.getIconResId("key_normal_fsharp_down");
			wideUpImage = ResourceLookup.getIconResId("key_wide_fsharp_up");
			wideDownImage = ResourceLookup.getIconResId("key_wide_fsharp_down");
		} else if (octaveNote == 7) { //g
			normalUpImage = ResourceLookup.getIconResId("key_normal_g_up");
			normalDownImage = ResourceLookup.getIconResId("key_normal_g_down");
			wideUpImage = ResourceLookup.getIconResId("key_wide_g_up");
			wideDownImage = ResourceLookup.getIconResId("key_wide_g_down");
		} else if (octaveNote == 8) { //g#
			normalUpImage = ResourceLookup.getIconResId("key_normal_gsharp_up");
			normalDownImage = ResourceLookup.getIconResId("key_normal_gsharp_down");
			wideUpImage = ResourceLookup.getIconResId("key_wide_gsharp_up");
			wideDownImage = ResourceLookup.getIconResId("key_wide_gsharp_down");
		} else if (octaveNote == 9) { //a
			normalUpImage = ResourceLookup.getIconResId("key_normal_a_up");
			normalDownImage = ResourceLookup.getIconResId("key_normal_a_down");
			wideUpImage = ResourceLookup.getIconResId("key_wide_a_up");
			wideDownImage = ResourceLookup.getIconResId("key_wide_a_down");
		} else if (octaveNote == 10) { //a#
			normalUpImage = ResourceLookup.getIconResId("key_normal_asharp_up");
			normalDownImage = ResourceLookup.getIconResId("key_normal_asharp_down");
			wideUpImage = ResourceLookup.getIconResId("key_wide_asharp_up");
			wideDownImage = ResourceLookup.getIconResId("key_wide_asharp_down");
		} else if (octaveNote == 11) { //b
			normalUpImage = ResourceLookup.getIconResId("key_normal_b_up");
			normalDownImage = ResourceLookup.getIconResId("key_normal_b_down");
			wideUpImage = ResourceLookup.getIconResId("key_wide_b_up");
			wideDownImage = ResourceLookup.getIconResId("key_wide_b_down");
		}
	}

	/**
	 * Shows the up image for the current mode without touching the pressed flag.
	 */
	private void updateImage() {
		if (wideKeyboard) {
			setImageResource(wideUpImage);
		} else {
			setImageResource(normalUpImage);
		}
	}
	
	/**
	 * Changes only the picture to the down image for the current mode; the pressed flag is left as
	 * it is.
	 */
	public final void showPressed() {
		if (wideKeyboard) {
			setImageResource(wideDownImage);
		} else {
			setImageResource(normalDownImage);
		}
	}	

	/**
	 * Clears the flag and restores the up image before notifying, so the keyboard sees the key
	 * already released; with notify false or no keyboard attached, only the flag and image change.
	 */
	public final void release(boolean notify) {
		pressed = false;
		updateImage();
		if ((notify) && (keyListener != null))
			keyListener.releaseKey(this);
	}
	
	public final int getMidiID() {
		return midiId;
	}

	/**
	 * Overrides View.isPressed to report this class's own flag rather than the view's built-in
	 * pressed state.
	 */
	@Override
	public final boolean isPressed() {
		return pressed;
	}

	/**
	 * Uses the exact size when the parent imposes one, caps the preferred size at the limit under
	 * AT_MOST, and otherwise uses the preferred size; for example a preferred width of 80 measures
	 * 60 under AT_MOST 60 and 80 under UNSPECIFIED.
	 */
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
		int measuredWidth;
		if (widthMode == MeasureSpec.EXACTLY) {
			measuredWidth = widthSize;
		} else {
			if (widthMode == MeasureSpec.AT_MOST)
				measuredWidth = Math.min(width, widthSize);
			else
				measuredWidth = width;
		}
		
		int measuredHeight;
		if (heightMode == MeasureSpec.EXACTLY) {
			measuredHeight = heightSize;
		} else {
			if (heightMode == MeasureSpec.AT_MOST)
				measuredHeight = Math.min(height, heightSize);
			else
				measuredHeight = height;
		}
		setMeasuredDimension(measuredWidth, measuredHeight);
	}
	
	public final void setBlackKey(boolean blackKey) {
		this.blackKey = blackKey;
	}	

	public final void setKeyboard(PianoKeyboard keyboard) {
		this.keyListener = keyboard;
	}

	/**
	 * Changes only the stored number; octaveNote and the image ids chosen in the constructor are
	 * not recomputed.
	 */
	public final void setMidiID(int midiId) {
		this.midiId = midiId;
	}

	/**
	 * Reapplies the image right away so the key matches the new mode, keeping the down image if
	 * the key is currently pressed.
	 */
	public final void setWideKeyboard(boolean wideKeyboard) {
		this.wideKeyboard = wideKeyboard;
		if (isPressed()) {
			showPressed();
		} else {
			updateImage();
		}
	}
}

/*
 * Builds an overlay layer for the keyboard area: a background, an instrument strip, a hidden MIDI
 * assign frame and corner buttons. Which controls appear depends on the locked flag and on
 * MidiController.enabled. Unlike the other panels, create makes its own root RelativeLayout. It
 * stores context, listener and locked on the panel and then adds children in order: background,
 * strip, frame, and at most one corner button. Every interactive child gets the same listener, and
 * locked is read only inside create.
 */
package com.soltarix.android.grandpianofree.panel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.soltarix.android.grandpianofree.support.ResourceLookup;
import com.soltarix.android.midi.MidiController;
import com.soltarix.android.grandpianofree.widget.ControlListener;
import com.soltarix.android.grandpianofree.widget.GPControlButton;
import com.soltarix.android.grandpianofree.widget.GPControlText;
import com.soltarix.android.grandpianofree.widget.ImageControl;
import com.soltarix.android.grandpianofree.widget.InstrumentStrip;
import com.soltarix.android.ilectricfree.R;
import com.soltarix.android.utils.ScreenScaler;

public final class KeyboardOverlayPanel extends PanelBase {

	public RelativeLayout root;
	public RelativeLayout.LayoutParams rootParams;
	public ControlListener listener;
	public GPControlButton lockButton;
	public GPControlButton expandButton;
	public InstrumentStrip galleryView;
	public GPControlButton learnButton;
	public ImageControl midiFrame;
	
    /**
     * Copy of the create argument; it decides the background's visibility and whether the lock
     * button or the learn button is attached.
     */
    private boolean locked;
	private GPControlButton galleryBackground;
	
	public static KeyboardOverlayPanel create(Context context, ControlListener listener, boolean locked) {
		
		KeyboardOverlayPanel panel = new KeyboardOverlayPanel();
		panel.context = context;
		panel.root = new RelativeLayout(context);
		panel.rootParams = new RelativeLayout.LayoutParams((int)ScreenScaler.instance.getShortSideScaled(), RelativeLayout.LayoutParams.MATCH_PARENT);
		// The bottom margin is the non-wide keyboard height from KeyboardPanel.resolveHeight (the
		// smaller of two 324-unit conversions) less 46 units; at scale 2, if toPixels(324) is not
		// smaller, that is 648 - 92 = 556.
		int bottom = Math.min(KeyboardPanel.scaleToPixels(324), ScreenScaler.instance.toPixels(324)) - KeyboardPanel.scaleToPixels(46);
		panel.rootParams.setMargins(0, 0, 0, bottom); 
        panel.locked = locked;
		panel.root.setLayoutParams(panel.rootParams);
		panel.listener = listener;
		
		// --------
        // Widgets  
        // --------
		
		// Background fittizio
		panel.galleryBackground = new GPControlButton(panel.root.getContext());
		// The background image is stretched with FIT_XY and is visible only when not locked, yet
		// it still receives the listener like the buttons.
		panel.galleryBackground.setFaceImage(ResourceLookup.getIconResId("gallery_background"), 0);
	    panel.galleryBackground.setScaleType(ImageView.ScaleType.FIT_XY);
	    panel.galleryBackground.setListener(panel.listener);
		panel.galleryBackground.setVisible(!panel.locked);
		panel.root.addView(panel.galleryBackground);
		
		// Gallery
        panel.galleryView = new InstrumentStrip(panel.root.getContext());
		RelativeLayout.LayoutParams galleryViewParams = new RelativeLayout.LayoutParams((int)ScreenScaler.instance.getShortSideScaled(), RelativeLayout.LayoutParams.MATCH_PARENT);
		// The strip starts 54 units down, the same height as the action bar, and fills the rest of
		// the root.
		galleryViewParams.setMargins(0, KeyboardPanel.scaleToPixels(54), 0, 0);
		panel.galleryView.setLayoutParams(galleryViewParams);
		panel.root.addView(panel.galleryView);
		
		// Assign Frame
	    panel.midiFrame = new ImageControl(panel.root.getContext());
		panel.midiFrame.setFaceImage(R.drawable.background_midi_frame, 0);
        RelativeLayout.LayoutParams midiFrameParams = new RelativeLayout.LayoutParams(KeyboardPanel.scaleToPixels(478), KeyboardPanel.scaleToPixels(240));
        // The left margin centers the 478-unit frame: at a short side of 1080 and scale 2, (1080 -
        // 956) / 2 = 62.
        midiFrameParams.setMargins(((int)ScreenScaler.instance.getShortSideScaled() - midiFrameParams.width) / 2, 0, 0, 0);
	    // The translation matches the strip's 54-unit top offset, so the frame starts level with
	    // the strip.
	    panel.midiFrame.setTranslationY(KeyboardPanel.scaleToPixels(54));
        panel.midiFrame.setLayoutParams(midiFrameParams);
		panel.root.addView(panel.midiFrame);
		// The frame is attached but starts hidden.
		panel.midiFrame.setVisible(false);
		
		GPControlText assignText = new GPControlText(panel.root.getContext());
		assignText.setText(R.string.assign_control);
		assignText.setTextSize(KeyboardPanel.scaleToFloat(30));
		assignText.setTypeface(null, Typeface.BOLD);
		assignText.setTextColor(panel.context.getResources().getColor(R.color.accent_color));
		assignText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		// The same id, 9020, is given to the assign text in KeyboardPanel.
		assignText.setId(9020);
	    assignText.setTranslationY(KeyboardPanel.scaleToPixels(25));
	    assignText.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	    assignText.setListener(panel.listener);
	    // The title goes into the frame only when MIDI is enabled; the description below is added
	    // either way.
	    if(MidiController.enabled)
	    	panel.midiFrame.addView(assignText);
	    
	    GPControlText descriptionText = new GPControlText(panel.root.getContext());
	    descriptionText.setText(R.string.assign_control_description);
	    descriptionText.setTextSize(KeyboardPanel.scaleToFloat(20));
	    descriptionText.setTextColor(Color.WHITE);
	    descriptionText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	    // Anchored to the frame's bottom and lifted 35 units, while the title is pushed 25 units
	    // down from the frame's top.
	    descriptionText.setTranslationY(-KeyboardPanel.scaleToPixels(35));
	    RelativeLayout.LayoutParams descriptionTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    descriptionTextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    descriptionText.setLayoutParams(descriptionTextParams);
	    descriptionText.setListener(panel.listener);
	    panel.midiFrame.addView(descriptionText);
	    
		// Bottoni
		int offset = KeyboardPanel.scaleToPixels(12);
	    // offset insets each corner button 12 units from the edges it aligns to; translation moves
	    // the drawn view without changing its layout box.
	    panel.expandButton = new GPControlButton(panel.root.getContext());
		panel.expandButton.setFaceImage(ResourceLookup.getIconResId("keyboard_expand_off"), 0);
		panel.expandButton.setFaceImage(ResourceLookup.getIconResId("keyboard_expand_on"), 1);
        RelativeLayout.LayoutParams expandParams = new RelativeLayout.LayoutParams(KeyboardPanel.scaleToPixels(66), KeyboardPanel.scaleToPixels(54));
        // Expand and learn share the bottom-left corner with identical rules and offsets.
        expandParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        expandParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        panel.expandButton.setLayoutParams(expandParams);
        panel.expandButton.setTranslationX(offset);
        panel.expandButton.setTranslationY(-offset);
        panel.expandButton.setLayoutParams(expandParams);
        panel.expandButton.setListener(panel.listener);
        
        panel.learnButton = new GPControlButton(panel.root.getContext());
		panel.learnButton.setFaceImage(R.drawable.keyboard_learn_off, 0);
		panel.learnButton.setFaceImage(R.drawable.keyboard_learn_on, 1);
        RelativeLayout.LayoutParams learnParams = new RelativeLayout.LayoutParams(KeyboardPanel.scaleToPixels(66), KeyboardPanel.scaleToPixels(54));
        learnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        learnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        panel.learnButton.setLayoutParams(learnParams);
        panel.learnButton.setTranslationX(offset);
        panel.learnButton.setTranslationY(-offset);
        panel.learnButton.setLayoutParams(learnParams);
        panel.learnButton.setListener(panel.listener);
        
        
        panel.lockButton = new GPControlButton(panel.root.getContext());
		panel.lockButton.setFaceImage(ResourceLookup.getIconResId("keyboard_lock_off"), 0);
		panel.lockButton.setFaceImage(ResourceLookup.getIconResId("keyboard_lock_on"), 1);
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(KeyboardPanel.scaleToPixels(66), KeyboardPanel.scaleToPixels(54));
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The lock button aligns bottom-right, so its X translation is negative to pull it inward.
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        panel.lockButton.setLayoutParams(closeParams);
        panel.lockButton.setTranslationX(-offset);
        panel.lockButton.setTranslationY(-offset);
	    panel.lockButton.setListener(panel.listener);
	    // Locked attaches only the lock button; unlocked attaches the learn button only when MIDI
	    // is enabled, and otherwise neither is attached.
	    if(panel.locked)
	    	panel.root.addView(panel.lockButton);
	    else if(MidiController.enabled)
	    	panel.root.addView(panel.learnButton);
		
		return panel;
	}

}

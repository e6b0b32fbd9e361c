/*
 * Builds a fixed-height bar of image buttons inside a RelativeLayout supplied by the caller,
 * placing every button purely by a left margin scaled through ScreenScaler. The static create
 * method is the only entry point. It records the context and listener on a new panel and sizes the
 * container. Then it builds each button with an off face at index 0, an on face at index 1 where
 * one exists, a 66x54-unit size and the shared listener. The edit, rec and menu buttons are
 * attached as children, and all five stay reachable through their public fields.
 */
package com.soltarix.android.grandpianofree.panel;

import android.graphics.Color;
import android.widget.RelativeLayout;

import com.soltarix.android.grandpianofree.widget.ControlListener;
import com.soltarix.android.grandpianofree.widget.GPControlButton;
import com.soltarix.android.ilectricfree.R;
import com.soltarix.android.utils.ScreenScaler;

public final class ActionBarPanel extends PanelBase {
	
	/**
	 * Applied as the container's view id on each create call; since it is a non-final static,
	 * changing it before create changes the id the bar receives.
	 */
	public static int rootViewId = 70890;
		
	public RelativeLayout container;
	public RelativeLayout.LayoutParams containerParams;
	public GPControlButton editButton;
	public GPControlButton metronomeButton;
	public GPControlButton recButton;
	public GPControlButton tooltipsButton;
	public GPControlButton menuButton;
	public ControlListener listener;
	
	public static ActionBarPanel create(RelativeLayout container, ControlListener listener) {
		
		ActionBarPanel panel = new ActionBarPanel();
		panel.context = container.getContext();
		panel.container = container;
		panel.container.setId(rootViewId);
		
		// Container
		panel.container.setBackgroundColor(Color.TRANSPARENT);
		// The container spans the scaled short screen side and is 54 units tall, the same height
		// given to every button, so the buttons fill it vertically.
		panel.containerParams = new RelativeLayout.LayoutParams((int)ScreenScaler.instance.getShortSideScaled(), (int)(54 * ScreenScaler.instance.getScale()));
		panel.containerParams.setMargins(0, 0, 0, 0);
		panel.container.setLayoutParams(panel.containerParams);
		// Must be stored before the buttons are built, because each setListener call below reads
		// panel.listener; moving this assignment later would hand the buttons null.
		panel.listener = listener;
		
		// Buttons
		int buttonMargin = ((int)ScreenScaler.instance.getShortSideScaled() - (int)(24 * ScreenScaler.instance.getScale()) - (int)(66 * ScreenScaler.instance.getScale()) / 2) / 2;
		// buttonMargin, computed above, is half of the short side minus 24 units and half a button
		// width: with a short side of 1080 and scale 2 it is (1080 - 48 - 66) / 2 = 483.
		// initialMargin insets the edit button 12 units from the left edge.
		int initialMargin = (int)(12 * ScreenScaler.instance.getScale());
		
		panel.editButton = new GPControlButton(panel.container.getContext());
		panel.editButton.setFaceImage(R.drawable.actionbar_edit_off, 0);
		panel.editButton.setFaceImage(R.drawable.actionbar_edit_on, 1);
        RelativeLayout.LayoutParams editParams = new RelativeLayout.LayoutParams((int)(66 * ScreenScaler.instance.getScale()), (int)(54 * ScreenScaler.instance.getScale()));
        editParams.setMargins(initialMargin, 0, 0, 0);
        panel.editButton.setLayoutParams(editParams);
        panel.editButton.setListener(panel.listener);
        panel.container.addView(panel.editButton);
		
		// Created but not added to the container
		panel.metronomeButton = new GPControlButton(panel.container.getContext());
		panel.metronomeButton.setFaceImage(R.drawable.actionbar_metronome_off, 0);
		panel.metronomeButton.setFaceImage(R.drawable.actionbar_metronome_on, 1);
        RelativeLayout.LayoutParams metronomeParams = new RelativeLayout.LayoutParams((int)(66 * ScreenScaler.instance.getScale()), (int)(54 * ScreenScaler.instance.getScale()));
        // The multiplier of zero leaves this button at the container's left edge.
        metronomeParams.setMargins(buttonMargin * 0, 0, 0, 0);
        panel.metronomeButton.setLayoutParams(metronomeParams);
        panel.metronomeButton.setListener(panel.listener);
		
		panel.recButton = new GPControlButton(panel.container.getContext());
		panel.recButton.setFaceImage(R.drawable.actionbar_rec_off, 0);
		panel.recButton.setFaceImage(R.drawable.actionbar_rec_on, 1);
        RelativeLayout.LayoutParams recParams = new RelativeLayout.LayoutParams((int)(66 * ScreenScaler.instance.getScale()), (int)(54 * ScreenScaler.instance.getScale()));
        // With the example numbers, the rec button spans 483 to 615 of a 1080-pixel bar.
        recParams.setMargins(buttonMargin * 1, 0, 0, 0);
        panel.recButton.setLayoutParams(recParams);
        panel.recButton.setListener(panel.listener);
        panel.container.addView(panel.recButton);
		
		// Created but not added to the container
		panel.tooltipsButton = new GPControlButton(panel.container.getContext());
		panel.tooltipsButton.setFaceImage(R.drawable.actionbar_tooltips_off, 0);
		panel.tooltipsButton.setFaceImage(R.drawable.actionbar_tooltips_on, 1);
        RelativeLayout.LayoutParams tooltipsParams = new RelativeLayout.LayoutParams((int)(66 * ScreenScaler.instance.getScale()), (int)(54 * ScreenScaler.instance.getScale()));
        tooltipsParams.setMargins(buttonMargin * 1, 0, 0, 0);
        panel.tooltipsButton.setLayoutParams(tooltipsParams);
        panel.tooltipsButton.setListener(panel.listener);
		
		panel.menuButton = new GPControlButton(panel.container.getContext());
		// Only face index 0 is set, so this button has no separate on image.
		panel.menuButton.setFaceImage(R.drawable.actionbar_menu_off, 0);
        RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams((int)(66 * ScreenScaler.instance.getScale()), (int)(54 * ScreenScaler.instance.getScale()));
        // A left margin of the short side minus 78 units leaves the 66-unit button 12 units from
        // the right edge, mirroring initialMargin: at 1080 and scale 2, 1080 - 156 = 924, and the
        // button ends at 1056.
        menuParams.setMargins((int)ScreenScaler.instance.getShortSideScaled() - (int)(78 * ScreenScaler.instance.getScale()), 0, 0, 0);
        panel.menuButton.setLayoutParams(menuParams);
        panel.menuButton.setListener(panel.listener);
        panel.container.addView(panel.menuButton);
		
        return panel;
	}

}

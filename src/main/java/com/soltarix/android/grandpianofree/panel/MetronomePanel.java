/*
 * Builds the metronome control strip as a RelativeLayout sized to the screen's short side and
 * stacked above the keyboard panel. The static create method makes the panel, then adds views in
 * drawing order: the full-width tick display on top, then a bottom row laid out from left to
 * right. That row holds the tap-tempo grid with tempo readout and plus/minus buttons, the play
 * button, the volume button, and the volume grid with its own readout and plus/minus buttons, with
 * a keyboard-lock button in the bottom-right corner. Every interactive control except the volume
 * readout gets the same ControlListener, so one handler must tell them apart. Horizontal placement
 * uses a running x offset that advances past each column.
 */
package com.soltarix.android.grandpianofree.panel;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;

import com.soltarix.android.grandpianofree.widget.ControlGroup;
import com.soltarix.android.grandpianofree.widget.ControlListener;
import com.soltarix.android.grandpianofree.widget.GPControlButton;
import com.soltarix.android.grandpianofree.widget.GPControlText;
import com.soltarix.android.grandpianofree.widget.ImageControl;
import com.soltarix.android.ilectricfree.R;
import com.soltarix.android.utils.ScreenScaler;

public final class MetronomePanel extends PanelBase {

    public RelativeLayout container;
    public RelativeLayout.LayoutParams containerParams;

    public ImageControl tapTempoGrid;
    public GPControlButton playButton;
    public GPControlButton lockButton;
    public ControlGroup tickView;

    public ControlListener listener;
    public GPControlText tempoText;
    public GPControlButton tempoPlusButton;
    public GPControlButton tempoMinusButton;
    public ImageControl volumeGrid;
    public GPControlButton volumeButton;
    public GPControlText volumeText;
    public GPControlButton volumePlusButton;
    public GPControlButton volumeMinusButton;

    // Falls back to whichever drawable exists; prefers the electric one when both exist
    private int pickDrawable(String grandpianoRes, String electricRes) {
        int grandpianoId = context.getResources().getIdentifier(grandpianoRes, "drawable", context.getPackageName());
        int electricId = context.getResources().getIdentifier(electricRes, "drawable", context.getPackageName());
        if(grandpianoId==0 && electricId > 0) {
            grandpianoId = electricId;
        } else if(electricId==0 && grandpianoId > 0) {
            electricId = grandpianoId;
        }
        return electricId;
    }

    /**
     * Needs KeyboardPanel.ROOT_ID to name a sibling in the same RelativeLayout parent, or the
     * ABOVE rule has nothing to anchor to.
     */
    public static MetronomePanel create(Context ctx, ControlListener listener) {

        MetronomePanel p = new MetronomePanel();
        p.context = ctx;
        p.container = new RelativeLayout(ctx);
        p.containerParams = new RelativeLayout.LayoutParams((int) ScreenScaler.instance.getShortSideScaled(), RelativeLayout.LayoutParams.MATCH_PARENT);
        p.containerParams.addRule(RelativeLayout.ABOVE, KeyboardPanel.ROOT_ID);

        p.container.setLayoutParams(p.containerParams);

        p.listener = listener;

        // Total row width is 852 units: two 256-wide grids, two 140-wide buttons and three 20-unit
        // gaps. The order of the terms here differs from the left-to-right order, but the sum is
        // the same.
        int w = scaleToPixels(256) + scaleToPixels(20) + scaleToPixels(256) + scaleToPixels(20) + scaleToPixels(140) + scaleToPixels(20) + scaleToPixels(140);
        int inset = scaleToPixels(12);
        // Left edge that centers the 852-unit row within the short side. It goes negative if the
        // short side is narrower than the row.
        int l = ((int) ScreenScaler.instance.getShortSideScaled() - w)/2;
        // Tick height scales with the short side. A short side of 1136 gives 250, and 568 gives
        // 125.
        int h = Math.round((int)ScreenScaler.instance.getShortSideScaled()/1136f*250f);

        // Four stacked faces, numbered 1 to 4, make up the tick display. It has no alignment rule,
        // so it sits at the container's top-left and spans the full width.
        p.tickView = new ControlGroup(p.container.getContext());
        p.tickView.setFace(R.drawable.metronome_tick_background, 1);
        p.tickView.setFace(R.drawable.metronome_tick_led, 2);
        p.tickView.setFace(R.drawable.metronome_tick_flash, 3);
        p.tickView.setFace(R.drawable.metronome_tick_mask, 4);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) ScreenScaler.instance.getShortSideScaled(), h);
        p.tickView.setLayoutParams(params);
        p.container.addView(p.tickView);

        p.tapTempoGrid = new ImageControl(p.container.getContext());
        p.tapTempoGrid.setFaceImage(R.drawable.metronome_tap_tempo_grid, 0);
        RelativeLayout.LayoutParams params1 =
                new RelativeLayout.LayoutParams(scaleToPixels(256), scaleToPixels(160));
        params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The row is positioned with translationX rather than margins, so every control sits at
        // the left in layout and is shifted at draw time.
        p.tapTempoGrid.setTranslationX(l);
        p.tapTempoGrid.setLayoutParams(params1);
        p.container.addView(p.tapTempoGrid);

        // TEMPO
        p.tempoText = new GPControlText(p.container.getContext());
        p.tempoText.setTextSize(scaleToFloat(45));
        p.tempoText.setGravity(Gravity.CENTER);
        // Face 0 keeps the view's own default text color and face 1 is orange.
        p.tempoText.addColor(p.tempoText.getTextColors().getDefaultColor(), 0);
        p.tempoText.addColor(Color.parseColor("#ff9f21"), 1);


        params = new RelativeLayout.LayoutParams(
                scaleToPixels(156),
                scaleToPixels(118));

        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The readout sits 12 units in from the grid's left edge and 32 units above the bottom,
        // inside the 256-wide tap grid.
        p.tempoText.setTranslationX(inset + l);
        p.tempoText.setTranslationY(-scaleToPixels(32));
        p.tempoText.setLayoutParams(params);

        p.tempoText.setListener(listener);
        p.container.addView(p.tempoText);

        p.tempoPlusButton = new GPControlButton(p.container.getContext());
        // State 0 is given resource 0 and only state 1 gets the plus artwork. The minus and volume
        // buttons follow the same pattern.
        p.tempoPlusButton.setFaceImage(0, 0);
        p.tempoPlusButton.setFaceImage(R.drawable.metronome_plus, 1);
        params = new RelativeLayout.LayoutParams(
                scaleToPixels(88) - scaleToPixels(12),
                scaleToPixels(59));

        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // At x = 168, the 76-wide button ends at 244, inside the 256-wide grid.
        p.tempoPlusButton.setTranslationX(l + scaleToPixels(168));
        // Raised 91 units, so the 59-tall plus button spans 91 to 150 above the bottom. That sits
        // directly over the minus button, which spans 32 to 91.
        p.tempoPlusButton.setTranslationY(-scaleToPixels(92 - 1));
        p.tempoPlusButton.setLayoutParams(params);

        p.tempoPlusButton.setListener(listener);

        p.container.addView(p.tempoPlusButton);

        // TEMPO MINUS
        p.tempoMinusButton = new GPControlButton(p.container.getContext());
        p.tempoMinusButton.setFaceImage(0, 0);
        p.tempoMinusButton.setFaceImage(R.drawable.metronome_minus, 1);
        params = new RelativeLayout.LayoutParams(
                scaleToPixels(88) - scaleToPixels(12),
                scaleToPixels(59));

        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p.tempoMinusButton.setTranslationX(l + scaleToPixels(168));
        p.tempoMinusButton.setTranslationY(-scaleToPixels(32));
        p.tempoMinusButton.setLayoutParams(params);

        p.tempoMinusButton.setListener(listener);

        p.container.addView(p.tempoMinusButton);


        // Advances past the tap grid and its 20-unit gap to the play button's column.
        l = l + scaleToPixels(256) + scaleToPixels(20);

        p.playButton = new GPControlButton(p.container.getContext());
        p.playButton.setFaceImage(R.drawable.metronome_play_off, 0);
        p.playButton.setFaceImage(R.drawable.metronome_play_on, 1);
        params = new RelativeLayout.LayoutParams(
                scaleToPixels(140),
                scaleToPixels(160));

        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p.playButton.setTranslationX(l);
        p.playButton.setLayoutParams(params);

        p.playButton.setListener(listener);

        p.container.addView(p.playButton);

        // Advances past the 140-wide play button and a gap to the volume button.
        l = l + scaleToPixels(140) + scaleToPixels(20);
        p.volumeButton = new GPControlButton(p.container.getContext());
        p.volumeButton.setFaceImage(R.drawable.metronome_volume_off, 0);
        p.volumeButton.setFaceImage(R.drawable.metronome_volume_on, 1);
        params = new RelativeLayout.LayoutParams(
                scaleToPixels(140),
                scaleToPixels(160));

        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p.volumeButton.setTranslationX(l);
        p.volumeButton.setLayoutParams(params);

        p.volumeButton.setListener(listener);

        p.container.addView(p.volumeButton);


        // Advances to the volume grid's column. The volume plus/minus buttons and readout below
        // reuse this same x, so they land inside this grid.
        l = l + scaleToPixels(140) + scaleToPixels(20);

        p.volumeGrid = new ImageControl(p.container.getContext());
        p.volumeGrid.setFaceImage(R.drawable.metronome_volume_grid, 0);
        params =
                new RelativeLayout.LayoutParams(scaleToPixels(256), scaleToPixels(160));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p.volumeGrid.setTranslationX(l);
        p.volumeGrid.setLayoutParams(params);
        p.container.addView(p.volumeGrid);


        p.volumePlusButton = new GPControlButton(p.container.getContext());
        p.volumePlusButton.setFaceImage(0, 0);
        p.volumePlusButton.setFaceImage(R.drawable.metronome_plus, 1);
        params = new RelativeLayout.LayoutParams(
                scaleToPixels(88) - scaleToPixels(12),
                scaleToPixels(59));

        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p.volumePlusButton.setTranslationX(scaleToPixels(168) + l);
        p.volumePlusButton.setTranslationY(-scaleToPixels(92 - 1));
        p.volumePlusButton.setLayoutParams(params);

        p.volumePlusButton.setListener(listener);

        p.container.addView(p.volumePlusButton);

        // VOLUME MINUS
        p.volumeMinusButton = new GPControlButton(p.container.getContext());
        p.volumeMinusButton.setFaceImage(0, 0);
        p.volumeMinusButton.setFaceImage(R.drawable.metronome_minus, 1);
        params = new RelativeLayout.LayoutParams(
                scaleToPixels(88) - scaleToPixels(12),
                scaleToPixels(59));

        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p.volumeMinusButton.setTranslationX(scaleToPixels(168) + l);
        p.volumeMinusButton.setTranslationY(-scaleToPixels(32));
        p.volumeMinusButton.setLayoutParams(params);

        p.volumeMinusButton.setListener(listener);

        p.container.addView(p.volumeMinusButton);


        // VOLUME
        p.volumeText = new GPControlText(p.container.getContext());
        p.volumeText.setTextSize(scaleToFloat(45));
        p.volumeText.setGravity(Gravity.CENTER);


        params = new RelativeLayout.LayoutParams(
                scaleToPixels(156),
                scaleToPixels(118));

        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Same offsets as the tempo readout, but no colors or listener are attached here.
        p.volumeText.setTranslationX(l + inset);
        p.volumeText.setTranslationY(-scaleToPixels(32));
        p.volumeText.setLayoutParams(params);

        p.container.addView(p.volumeText);

        p.lockButton = new GPControlButton(p.container.getContext());
        // Each state's drawable is resolved by name at runtime, so whichever keyboard-lock artwork
        // is packaged gets used.
        p.lockButton.setFaceImage(p.pickDrawable("grandpiano_keyboard_lock_off", "electric_keyboard_lock_off"), 0);
        p.lockButton.setFaceImage(p.pickDrawable("grandpiano_keyboard_lock_on", "electric_keyboard_lock_on"), 1);

        params = new RelativeLayout.LayoutParams(
                scaleToPixels(70),
                scaleToPixels(86));

        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p.lockButton.setLayoutParams(params);
        // Right- and bottom-aligned, then pulled 12 units in from both edges.
        p.lockButton.setTranslationX(-inset);
        p.lockButton.setTranslationY(-inset);

        p.lockButton.setListener(listener);

        p.container.addView(p.lockButton);


        return p;
    }
}

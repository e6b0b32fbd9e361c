/*
 * Builds a screen that holds a piano keyboard panel and a metronome panel, and turns touches on
 * the metronome controls into parameter changes and slider movement. A click on the lock button
 * flips parameter 2005 through `synth`. `onValueChanged` shows the reported 2005 value on that
 * button. Holding a tempo or volume button sets a step direction, and each timer tick moves
 * `sliderX` or `sliderY` by that step within fixed bounds. Value changes and ticks reach this
 * panel only between `registerListeners` and `unregisterListeners`.
 */
package com.soltarix.android.grandpianofree.panels;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.soltarix.android.grandpianofree.core.AppEngine;
import com.soltarix.android.grandpianofree.panel.MetronomePanel;
import com.soltarix.android.utils.CountdownTimer;

/**
 * The main screen embedding the piano and the metronome controls.
 */
public final class ControlPanel extends BasePanel implements CountdownTimer.TickListener {
    
    /**
     * Reference to panel with PianoView.
     */
    private PianoKeyboardPanel pianoPanel;
    
    /**
     * Direction applied to `sliderY` on each tick: 1 while volume plus is held, -1 while volume
     * minus is held, 0 otherwise.
     */
    private int verticalStep;
    /**
     * Direction applied to `sliderX` on each tick, set by the tempo plus and minus buttons in the
     * same way.
     */
    private int horizontalStep;
    private int sliderX;
    private int sliderY;
    private MetronomePanel metronomePanel;
    
    /**
     * Constructor.
     */
    public ControlPanel(Context aContext) {
        super(aContext);
        // `engine` must be set before `registerListeners` uses it.
        engine = AppEngine.getInstance();
        init();
    }
    
    /**
     * Init all components.
     */
    @Override
    protected void init() {
        pianoPanel = new PianoKeyboardPanel(getContext(), false);
        addView(pianoPanel);
        metronomePanel = MetronomePanel.create(getContext(), this);
        addView(metronomePanel.container);
    }
    
    @Override
    public void onValueChanged(int aID, float aValue) {
        if (aID == 2005) {
            // The lock button shows whatever 2005 value is reported, so its display follows the
            // parameter rather than the click.
            metronomePanel.lockButton.setControlValue(aValue);
        }
    }

    @Override
    public void onUpdateParameters(int aID, float aParam1, float aParam2) {
    }
    
    @Override
    public void onClick(View aV) {
        if (aV.equals(metronomePanel.lockButton)) {
            float value = metronomePanel.lockButton.getControlValue();
            // Toggles between the two states: 0 becomes 1 and 1 becomes 0.
            value = (value + 1) % 2;
            // The button is not changed here; `onValueChanged` updates it when the 2005 change is
            // reported back.
            synth.setParam(2005, value);
        }
    }
    
    @Override
    public void onTouch2(View aV, MotionEvent aEvent) {
        // The tempo text only shows a pressed look while touched; it changes neither step.
        if (aV.equals(metronomePanel.tempoText)) { 
            // Actions other than press and release leave the state unchanged.
            if (aEvent.getAction() == MotionEvent.ACTION_DOWN) {
                metronomePanel.tempoText.setControlValue(1);
            } else if (aEvent.getAction() == MotionEvent.ACTION_UP) {
                metronomePanel.tempoText.setControlValue(0);
            }
        } else if (aV.equals(metronomePanel.tempoPlusButton)) {
            if (aEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // The step stays at 1 until `ACTION_UP`, so `onTick` keeps raising `sliderX` for
                // as long as the button is held.
                horizontalStep = 1;
                metronomePanel.tempoPlusButton.setControlValue(1);
            } else if (aEvent.getAction() == MotionEvent.ACTION_UP) {
                horizontalStep = 0;
                metronomePanel.tempoPlusButton.setControlValue(0);
            }
        } else if (aV.equals(metronomePanel.tempoMinusButton)) {
            if (aEvent.getAction() == MotionEvent.ACTION_DOWN) {
                horizontalStep = -1;
                metronomePanel.tempoMinusButton.setControlValue(1);
            } else if (aEvent.getAction() == MotionEvent.ACTION_UP) {
                horizontalStep = 0;
                metronomePanel.tempoMinusButton.setControlValue(0);
            }
        } else if (aV.equals(metronomePanel.volumePlusButton)) {
            if (aEvent.getAction() == MotionEvent.ACTION_DOWN) {
                verticalStep = 1;
                metronomePanel.volumePlusButton.setControlValue(1);
            } else if (aEvent.getAction() == MotionEvent.ACTION_UP) {
                verticalStep = 0;
                metronomePanel.volumePlusButton.setControlValue(0);
            }
        } else if (aV.equals(metronomePanel.volumeMinusButton)) {
            if (aEvent.getAction() == MotionEvent.ACTION_DOWN) {
                verticalStep = -1;
                metronomePanel.volumeMinusButton.setControlValue(1);
            } else if (aEvent.getAction() == MotionEvent.ACTION_UP) {
                verticalStep = 0;
                metronomePanel.volumeMinusButton.setControlValue(0);
            }
        }
    }

    /**
     * Adding the tick listener is what drives `onTick`; without it, held buttons set a step that
     * is never applied.
     */
    public void registerListeners() {
        synth.addListener(this);
        engine.addListener(this);
        engine.addTickListener(this);
        pianoPanel.registerListeners();
    }

    /**
     * Removes the same four registrations, so ticks and value changes stop reaching this panel and
     * the piano panel.
     */
    public void unregisterListeners() {
        engine.removeListener(this);
        engine.removeTickListener(this);
        synth.removeListener(this);
        pianoPanel.unregisterListeners();
    }
    
    @Override
    public void onTick() {
        if (horizontalStep != 0) {
            // Keeps `sliderX` within 50 to 250. `sliderX` starts at 0, so the first tick with step
            // 1 gives min(1, 250) = 1, and then max(50, 1) = 50. At 250 with step 1, min(251, 250)
            // keeps it at 250.
            sliderX = Math.max(50, Math.min(sliderX + horizontalStep, 250));
        }
        if (verticalStep != 0) {
            // Keeps `sliderY` within 0 to 100. At 100 with step 1, min(101, 100) = 100; at 0 with
            // step -1, max(0, -1) = 0.
            sliderY = Math.max(0, Math.min(sliderY + verticalStep, 100));
        }
    }
    
}

/*
 * Hosts a `KeyboardPanel` whose keyboard view is zoomed when stored value 2000 equals 2004 or
 * 2001. The scroll position is restored from 2011. Touched keys are sent as note parameters 200
 * and 201, and the scroll position is saved to 2011 only while the view is not zoomed. Reported
 * values drive the view: 2005 scroll enabling, 2007 layout, 2012 the assignment frame, 601 side
 * indexes, and 203 and 204 keys pressed and released from outside. `registerListeners` sends 600
 * and a purchase flag as 602 before `synth.applySettings`. `unregisterListeners` saves the scroll
 * position.
 */
package com.soltarix.android.grandpianofree.panels;

import android.content.Context;

import com.soltarix.android.grandpianofree.MainApp;
import com.soltarix.android.grandpianofree.core.AppEngine;
import com.soltarix.android.grandpianofree.core.CoreBridge;
import com.soltarix.android.grandpianofree.panel.KeyboardPanel;
import com.soltarix.android.grandpianofree.widget.PianoKey;
import com.soltarix.android.grandpianofree.widget.PianoKeyboard;
import com.soltarix.android.store.StoreItem;
import com.soltarix.android.store.StoreManager;

/**
 * A panel view hosting the piano keyboard. <br/>
 * 
 * <br/>
 * See {@link ControlPanel}
 */
public final class PianoKeyboardPanel extends BasePanel {
    
    /**
     * The piano panel.
     */
    public KeyboardPanel panel;
    
    /**
     * True for the compact layout.
     */
    private boolean compact;
    
    /**
     * Constructor.
     * 
     * @param context the context to run in
     * @param compact true for the compact layout
     */
    public PianoKeyboardPanel(Context context, boolean compact) {
        super(context);
        this.compact = compact;
        init();
    }
    
    /**
     * Init components.
     */
    @Override
    protected void init() {
        boolean showRealSize = false;
        boolean extraLarge = false;
        // Value 2004 means real size. Value 2001 sets `extraLarge`, which only feeds the zoom
        // decision below, so both values give a zoomed keyboard.
        if (CoreBridge.getInstance().getValue(2000) == 2004f) {
            showRealSize = true;
        }
        if (CoreBridge.getInstance().getValue(2000) == 2001f) {
            extraLarge = true;
        }
        showRealSize = showRealSize || extraLarge;
        panel = KeyboardPanel.create(this, this, compact);
        panel.keyboardView.setZoomed(showRealSize);
        panel.keyboardView.showAllOctaveLabels(MainApp.getInstance().settings.getLabelsMode() == 1);
        
        panel.keyboardView.setKeyboardListener(new PianoKeyboard.KeyboardListener() {
            @Override
            public void onScrolled(int scrollX) {
                // A zoomed keyboard does not store its scroll, so the saved non-zoomed position
                // survives zooming.
                if (!panel.keyboardView.zoomed) {
                    synth.setParam(2011, scrollX);
                }
            }
            
            @Override
            public void noteOn(int noteNumber, int velocity) {
                new StringBuilder("NOTE ON - ").append(noteNumber)
                    .append(" - ").append(velocity);
                // The note number and velocity become the two arguments of parameter 200.
                AppEngine.sendParameter(200, noteNumber, velocity);
            }
            
            @Override
            public void noteOff(int noteNumber) {
                // Note off carries only the note number; the second argument is always 0.
                AppEngine.sendParameter(201, noteNumber, 0);
            }
        });
        
        if (!panel.keyboardView.zoomed) {
            // The stored float is truncated to int before it is used as the horizontal scroll
            // offset.
            int centerNote = (int) CoreBridge.getInstance().getValue(2011);
            panel.keyboardView.setScrollX(centerNote);
        }
    }

    @Override
    public void onValueChanged(int aID, float aValue) {
        if (aID == 2005) {
            panel.keyboardView.updateScrollEnabled(aValue == 1);
        } else if (aID == 2007) {
            // 2010 zooms the keyboard without calling `setExpanded`. Any other value sets expanded
            // only for 2009, so 2008 for example gives `setExpanded(false)`.
            if (aValue == 2010.0f) {
                panel.keyboardView.setZoomed(true);
            } else {
                panel.keyboardView.setExpanded(aValue == 2009.0f);
            }
        } else if (aID == 2012) {
            panel.assignFrame.setVisible(aValue == 1.0f);
        }
    }
    
    /**
     * Register internal components.
     */
    public void registerListeners() {
        engine.addListener(this);
        engine.addTickListener(panel.keyboardView);
        synth.addListener(this);
        AppEngine.sendParameter(600, 0, 0);
        StoreItem upgradeItem = null;
        // Picks the first visible store item and stops there; later visible items are ignored.
        for (StoreItem item : StoreManager.instance.store.items) {
            if (item.isVisible) {
                upgradeItem = item;
                break;
            }
        }
        // With no visible item the flag is 0, so 602 reports not purchased.
        boolean isPurchased = upgradeItem != null ? StoreManager.instance.isUnlocked(upgradeItem.sku) : false;
        AppEngine.sendParameter(602, isPurchased ? 1 : 0, 0);
        synth.applySettings();
    }

    /**
     * Unregister internal components.
     */
    public void unregisterListeners() {
        engine.removeListener(this);
        synth.removeListener(this);
        engine.removeTickListener(panel.keyboardView);
        if (!panel.keyboardView.zoomed) {
            // Mirrors `onScrolled`: the position is saved only when not zoomed, so a zoomed view
            // keeps the last non-zoomed value.
            synth.setParam(2011, panel.keyboardView.getScrollX());
        }
    }

    @Override
    public void onUpdateParameters(int aID, float aParam1, float aParam2) {
        if (aID == 601) {
            // `aParam1` selects the side, 0 for left and 1 for right; any other value is ignored.
            if (aParam1 == 0) {
                panel.keyboardView.setLeftSideIndex(aParam2);
            } else if (aParam1 == 1) {
                panel.keyboardView.setRightSideIndex(aParam2);
            }
        } else if (aID == 204) {
            PianoKeyboard keyboardView = panel.keyboardView;
            // Every key whose MIDI id matches is released, not just the first one found.
            for (int i = keyboardView.allKeys.size() - 1; i >= 0; i--) {
                PianoKey key = keyboardView.allKeys.get(i);
                if (key.getMidiID() == aParam1) {
                    key.release(true);
                }
            }
        } else if (aID == 203) {
            PianoKeyboard keyboardView = panel.keyboardView;
            // The bounds are inclusive. With bounds 40 and 60, notes 40 and 60 are shown and 39 or
            // 61 are skipped.
            boolean filtered = aParam1 < keyboardView.leftBoundNote || aParam1 > keyboardView.rightBoundNote;
            if (!filtered) {
                for (int i = keyboardView.allKeys.size() - 1; i >= 0; i--) {
                    PianoKey key = keyboardView.allKeys.get(i);
                    if (key.getMidiID() == aParam1) {
                        // Only marks and draws the key as pressed; nothing is sent to the engine
                        // from here.
                        key.pressed = true;
                        key.showPressed();
                        // A key without a keyboard is marked pressed but not added to its
                        // activeKeys list.
                        if (key.keyListener != null) {
                            key.keyListener.activeKeys.add(key);
                        }
                    }
                }
            }
        }
    }
}

/*
 * Plugin screen holding the keyboard, the instrument panel and the effect panel. Learn mode (2012)
 * decides which of the last two is in front. attach wires this panel and then its children, and
 * detach tears them down.
 */
package com.soltarix.android.grandpianofree.panels;

import android.content.Context;

import com.soltarix.android.grandpianofree.core.AppEngine;

public final class PluginPanel extends BasePanel {
    private PianoKeyboardPanel pianoPanel;
    private EffectPanel effectPanel;
    private InstrumentPanel instrumentPanel;

    public PluginPanel(Context context) {
        super(context);
        engine = AppEngine.getInstance();
        init();
    }

    @Override
    protected final void init() {
        pianoPanel = new PianoKeyboardPanel(getContext(), true);
        addView(pianoPanel);
        instrumentPanel = new InstrumentPanel(getContext(), false);
        addView(instrumentPanel);
        // Built after pianoPanel because it takes its scale from that panel's keyboard.
        effectPanel = new EffectPanel(getContext(), pianoPanel.panel.keyboardView.getScaleFactor());
        addView(effectPanel);
    }

    @Override
    public final void onValueChanged(int param, float value) {
        // Learn mode on (a value of exactly 1.0) brings the effect panel in front; any other value
        // brings the instrument panel in front.
        if (param == 2012) {
            if (value == 1.0f) {
                effectPanel.bringToFront();
            } else {
                instrumentPanel.bringToFront();
            }
        }
    }

    public final void attach() {
        synth.addListener(this);
        engine.addListener(this);
        effectPanel.attach();
        pianoPanel.registerListeners();
        instrumentPanel.attach();
    }

    public final void detach() {
        effectPanel.detach();
        pianoPanel.unregisterListeners();
        instrumentPanel.detach();
        engine.removeListener(this);
        synth.removeListener(this);
    }
}

/*
 * Builds the effect editor: a pager of knobs, an effect-type button and four variation buttons,
 * all tied to the engine through numbered parameters. Knob turns go out as 504, variation gestures
 * as 302, 304 and 305, and page changes as bridge param 2013. The engine's replies come back
 * through the callbacks and update the widgets: 501 carries ranges, 503 carries values, and 301
 * and 303 carry variation state. Learn mode (2012) enables the knobs, and a long hold detected in
 * onTick makes a knob the target sent as 700. None of this works until attach runs, and detach
 * undoes it.
 */
package com.soltarix.android.grandpianofree.panels;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.soltarix.android.grandpianofree.core.AppEngine;
import com.soltarix.android.grandpianofree.core.CatalogParser;
import com.soltarix.android.grandpianofree.core.InstrumentInfo;
import com.soltarix.android.grandpianofree.panel.ElectricEditPanel;
import com.soltarix.android.grandpianofree.widget.KnobView;
import com.soltarix.android.grandpianofree.widget.VariationButton;
import com.soltarix.android.ilectricfree.R;
import com.soltarix.android.utils.CountdownTimer;

import java.util.ArrayList;
import java.util.Date;

public final class EffectPanel extends BasePanel implements KnobView.KnobListener, VariationButton.VariationListener,
        CountdownTimer.TickListener {
    private ArrayList<KnobView> knobs;
    private ElectricEditPanel controls;
    /**
     * Label resources indexed by effectIndex; their count of 6 bounds the cycle in onClick and the
     * index reported through 503.
     */
    int[] effectNames = new int[] { R.string.effect_off, R.string.effect_chorus, R.string.effect_phaser, R.string.effect_tremolo, R.string.effect_autopan, R.string.effect_flanger };
    private int effectIndex = 0;
    private boolean learning;
    /**
     * Identifier of the knob most recently chosen as the learn target.
     */
    private int associatedKnob;
    private float scale;
    /**
     * Links each marker view to its dial's identifier; it listens to its engine and settings only
     * between attach and detach.
     */
    private MidiController knobMap = new MidiController();

    public EffectPanel(Context context, float scale) {
        super(context);
        engine = AppEngine.getInstance();
        this.scale = scale;
        init();
    }

    @Override
    protected final void init() {
        // The bottom margin is the design height minus the knob strip height, both scaled. For
        // example, if scalePx returns 56 and 324 and scale is 1, the margin is 324 - 56 = 268 px.
        float h = scalePx(56.0f) * scale;
        float maxh = Math.min(scalePx(324.0f), (float) getDefaultHeight());
        RelativeLayout container = new RelativeLayout(getContext());
        controls = ElectricEditPanel.create(container, this, scale);
        addView(controls.root);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, controls.layoutHeight());
        p.setMargins(0, 0, 0, (int) (maxh * scale - h));
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        setLayoutParams(p);

        // Dials 0–6 and 8–12 are listed. Id 7 in 503 and 504 carries the effect type, which the
        // effect button handles.
        knobs = new ArrayList<KnobView>();
        knobs.add(controls.knobDial0);
        knobs.add(controls.knobDial1);
        knobs.add(controls.knobDial2);
        knobs.add(controls.knobDial3);
        knobs.add(controls.knobDial4);
        knobs.add(controls.knobDial5);
        knobs.add(controls.knobDial6);
        knobs.add(controls.knobDial8);
        knobs.add(controls.knobDial9);
        knobs.add(controls.knobDial10);
        knobs.add(controls.knobDial11);
        knobs.add(controls.knobDial12);

        for (KnobView knob : knobs) {
            // Every dial reports its turns and long holds back to this panel.
            knob.setListener(this);
        }

        knobMap.registerMidiView(controls.knobMarker0, controls.knobDial0.getKnobIdentifier());
        knobMap.registerMidiView(controls.knobMarker1, controls.knobDial1.getKnobIdentifier());
        knobMap.registerMidiView(controls.knobMarker2, controls.knobDial2.getKnobIdentifier());
        knobMap.registerMidiView(controls.knobMarker3, controls.knobDial3.getKnobIdentifier());
        knobMap.registerMidiView(controls.knobMarker4, controls.knobDial4.getKnobIdentifier());
        knobMap.registerMidiView(controls.knobMarker5, controls.knobDial5.getKnobIdentifier());
        knobMap.registerMidiView(controls.knobMarker6, controls.knobDial6.getKnobIdentifier());
        knobMap.registerMidiView(controls.knobMarker8, controls.knobDial8.getKnobIdentifier());
        knobMap.registerMidiView(controls.knobMarker9, controls.knobDial9.getKnobIdentifier());
        knobMap.registerMidiView(controls.knobMarker10, controls.knobDial10.getKnobIdentifier());
        knobMap.registerMidiView(controls.knobMarker11, controls.knobDial11.getKnobIdentifier());
        knobMap.registerMidiView(controls.knobMarker12, controls.knobDial12.getKnobIdentifier());
        controls.variationA.setVariationListener(this);
        controls.variationB.setVariationListener(this);
        controls.variationC.setVariationListener(this);
        controls.variationD.setVariationListener(this);
        // The page index travels as a float through bridge param 2013, and onValueChanged reads it
        // back to move the pager.
        controls.knobSection.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public final void onPageSelected(int state) {
                synth.setParam(2013, (float) state);
            }
        });
        // Shows the index 0 label until 503 with id 7 reports the live effect.
        controls.effectButton.getLabel().setText(effectNames[effectIndex]);
    }

    @Override
    public final void onValueChanged(int param, float value) {
        // 2013 moves the pager to the page set by any source. 2012 is learn mode, which counts as
        // on only when the value is exactly 1.0.
        if (param == 2013) {
            controls.knobSection.setCurrentItem((int) value);
        } else if (param == 2012) {
            learning = (value == 1.0f);
            for (KnobView k : knobs) {
                k.enabled = learning;
                // Leaving learn mode also clears every dial's learn mark, so no mark remains.
                if (!k.enabled) {
                    k.setAssociationLearn(false);
                }
            }
        }
    }

    @Override
    public final void onStepChanged(int knobId) {
        associatedKnob = knobId;
        AppEngine.sendParameter(700, associatedKnob, 0.0f);
        for (KnobView k : knobs) {
            k.setAssociationLearn(k.getKnobIdentifier() == associatedKnob);
        }
    }

    @Override
    public final void onValueChanged(KnobView knob) {
        // Sends the raw, unnormalized value, the same scale that 503 returns and that
        // setControlValueNotNormalize accepts.
        float value = knob.getControlValueNotNormalize();
        AppEngine.sendParameter(504, knob.getKnobIdentifier(), value);
    }

    @Override
    public final void onUpdateParameterText(int param, String text) {
        // Each parsed entry sets the range of the first dial with the same identifier; entries
        // with no matching dial are ignored. Inside this block the local list hides the controls
        // field.
        if (param == 501) {
            ArrayList<InstrumentInfo> controls = CatalogParser.parseControls(text);
            for (int i = 0; i < controls.size(); i++) {
                int id = controls.get(i).id;
                for (KnobView k : knobs) {
                    if (id != k.getKnobIdentifier()) {
                        continue;
                    }
                    float minValue = controls.get(i).minValue;
                    float maxValue = controls.get(i).maxValue;
                    k.minValue = minValue;
                    k.maxValue = maxValue;
                    break;
                }
            }
        }
    }

    @Override
    public final void onUpdateParameters(int param, float id, float value) {
        if (param == 503) {
            if (id == 7.0f) {
                // Takes the effect index from the engine. Index 0 dims dials 8 and 9 to half alpha
                // and disables them; any other index restores them.
                effectIndex = (int) value;
                controls.effectButton.getLabel().setText(effectNames[effectIndex]);
                controls.knobDial8.setAlpha(effectIndex != 0 ? 1.0f : 0.5f);
                controls.knobDial8.setEnabled(effectIndex != 0);
                controls.knobDial9.setAlpha(effectIndex != 0 ? 1.0f : 0.5f);
                controls.knobDial9.setEnabled(effectIndex != 0);
            } else {
                // Every dial whose identifier matches takes the value.
                for (KnobView knob : knobs) {
                    if (id == knob.getKnobIdentifier()) {
                        knob.setControlValueNotNormalize(value);
                    }
                }
            }
        } else if (param == 301) {
            // Ids 0–3 map to variations A–D. A value of exactly 1.0 marks a variation full and any
            // other value marks it empty; other ids change nothing.
            if (id == 0.0f) {
                controls.variationA.setFull(value == 1.0f);
            } else if (id == 1.0f) {
                controls.variationB.setFull(value == 1.0f);
            } else if (id == 2.0f) {
                controls.variationC.setFull(value == 1.0f);
            } else if (id == 3.0f) {
                controls.variationD.setFull(value == 1.0f);
            }
        } else if (param == 303) {
            // Ids 0–3 select exactly one button, and any other id clears all four.
            controls.variationA.setSelect(id == 0.0f);
            controls.variationB.setSelect(id == 1.0f);
            controls.variationC.setSelect(id == 2.0f);
            controls.variationD.setSelect(id == 3.0f);
        }
    }

    @Override
    public final void onVariationSelected(int variationIndex) {
        AppEngine.sendParameter(302, variationIndex, 0.0f);
    }

    @Override
    public final void onHold(int variationId) {
        AppEngine.sendParameter(304, variationId, 0.0f);
    }

    @Override
    public final void onSwipeUp(int variationId) {
        AppEngine.sendParameter(305, variationId, 0.0f);
    }

    @Override
    public final void onClick(View v) {
        if (v.equals(controls.effectButton)) {
            // Steps to the next effect and wraps around: with 6 names, index 5 gives (5+1+6)%6 =
            // 0. Only the request goes out here; the label changes when the engine answers with
            // 503 id 7.
            effectIndex = (effectIndex + 1 + effectNames.length) % effectNames.length;
            AppEngine.sendParameter(504, 7, (float) effectIndex);
        }
    }

    @Override
    public final void onTick() {
        // A knob held for 1.5 s while learning becomes the MIDI learn target
        for (KnobView k : knobs) {
            // A pressTime of -1 means no hold is in progress. Resetting it after firing makes one
            // hold trigger only once, and pagerLocked is left set.
            if (k.pressTime > -1 && k.enabled) {
                if (new Date().getTime() - k.pressTime >= 1500) {
                    if (k.listener != null) {
                        // The listener is this panel, set in init, so the call reaches
                        // onStepChanged.
                        k.listener.onStepChanged(k.knobId);
                    }
                    k.pressTime = -1;
                    k.pagerLocked = true;
                }
            }
        }
        // The variation buttons check their own hold timing on the same tick.
        controls.variationA.checkLongPress();
        controls.variationB.checkLongPress();
        controls.variationC.checkLongPress();
        controls.variationD.checkLongPress();
    }

    public final void attach() {
        // Listeners are registered before requests 500, 502 and 300 go out, so replies delivered
        // through the callbacks find this panel already listening.
        engine.addListener(this);
        synth.addListener(this);
        engine.addTickListener(this);
        MidiController controller = knobMap;
        controller.engine.addListener(controller);
        controller.settings.addListener(controller);
        AppEngine.sendParameter(500, 0, 0.0f);
        AppEngine.sendParameter(502, 0, 0.0f);
        AppEngine.sendParameter(300, 0, 0.0f);
    }

    public final void detach() {
        // Reverses the registrations made in attach; no requests are sent.
        MidiController controller = knobMap;
        controller.engine.removeListener(controller);
        controller.settings.removeListener(controller);
        synth.removeListener(this);
        engine.removeListener(this);
        engine.removeTickListener(this);
    }

}

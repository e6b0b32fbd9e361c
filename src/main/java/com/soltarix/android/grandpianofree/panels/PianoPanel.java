/*
 * Stand-alone piano screen that stacks a gallery background button, the keyboard and an instrument
 * panel. They are added in that order, so the instrument panel draws on top. attach and detach
 * register and unregister this panel and pass the same step down to both children.
 */
package com.soltarix.android.grandpianofree.panels;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.soltarix.android.grandpianofree.support.ResourceLookup;
import com.soltarix.android.grandpianofree.widget.GPControlButton;
import com.soltarix.android.utils.ScreenScaler;

public final class PianoPanel extends BasePanel {
    private InstrumentPanel instrumentPanel;
    private PianoKeyboardPanel pianoPanel;
    private GPControlButton galleryButton;

    public PianoPanel(Context context) {
        super(context);
        init();
    }

    @Override
    protected final void init() {
        galleryButton = new GPControlButton(getContext());
        galleryButton.setFaceImage(ResourceLookup.getIconResId("gallery_background"), 0);
        galleryButton.setScaleType(ImageView.ScaleType.FIT_XY);
        galleryButton.setListener(this);
        addView(galleryButton);
        pianoPanel = new PianoKeyboardPanel(getContext(), false);
        addView(pianoPanel);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The button fills the parent apart from a bottom margin equal to the smaller of the two
        // scaled 324 heights minus the scaled 46. For example, with no scaling the margin is 324 -
        // 46 = 278 px.
        params.setMargins(0, 0, 0, Math.min(PianoKeyboardPanel.scalePx(324), ScreenScaler.instance.toPixels(324)) - PianoKeyboardPanel.scalePx(46));
        galleryButton.setLayoutParams(params);
        // The flag true is passed on to the overlay factory in InstrumentPanel.init.
        instrumentPanel = new InstrumentPanel(getContext(), true);
        addView(instrumentPanel);
    }

    public final void attach() {
        synth.addListener(this);
        engine.addListener(this);
        pianoPanel.registerListeners();
        instrumentPanel.attach();
    }

    public final void detach() {
        synth.removeListener(this);
        engine.removeListener(this);
        pianoPanel.unregisterListeners();
        instrumentPanel.detach();
    }
}

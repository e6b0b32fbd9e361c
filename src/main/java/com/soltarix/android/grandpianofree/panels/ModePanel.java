/*
 * Action bar that switches the app mode held in bridge param 2000 and shows it on the edit,
 * metronome and record buttons. Touches write the mode, and the bridge's echo of 2000 redraws the
 * selection. Mode 2003 lights none of the mode buttons.
 */
package com.soltarix.android.grandpianofree.panels;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.soltarix.android.grandpianofree.MainApp;
import com.soltarix.android.grandpianofree.core.CoreBridge;
import com.soltarix.android.grandpianofree.panel.ActionBarPanel;
import com.soltarix.android.grandpianofree.widget.GPControlButton;

public final class ModePanel extends BasePanel implements CoreBridge.EventListener {
    private ActionBarPanel buttons;

    public ModePanel(Context context) {
        super(context);
        init();
    }

    /**
     * Edit lights for 2001, metronome for 2002 and record for 2004. Any other value, 2003
     * included, lights none, and the menu button is always cleared.
     */
    private void updateSelection(float v) {
        buttons.editButton.setControlValue(v == 2001.0f);
        buttons.metronomeButton.setControlValue(v == 2002.0f);
        buttons.recButton.setControlValue(v == 2004.0f);
        buttons.menuButton.setControlValue(false);
    }

    @Override
    protected final void init() {
        buttons = ActionBarPanel.create(this, this);
    }

    @Override
    public final void onValueChanged(int param, float value) {
        if (param == 2000) {
            updateSelection(value);
        }
    }

    @Override
    public final void onTouch2(View v, MotionEvent event) {
        GPControlButton b = (GPControlButton) v;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            b.setFace(1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Tapping an already selected mode button switches back to mode 2003
            if (b.isSelected() && !v.equals(buttons.tooltipsButton)) {
                synth.setParam(2000, 2003.0f);
            } else if (v.equals(buttons.editButton)) {
                synth.setParam(2000, 2001.0f);
            } else if (v.equals(buttons.metronomeButton)) {
                synth.setParam(2000, 2002.0f);
            } else if (v.equals(buttons.recButton)) {
                synth.setParam(2000, 2004.0f);
            } else if (v.equals(buttons.menuButton)) {
                MainApp.getInstance().appController.openMenu();
            }
        }
    }

    public final void attach() {
        // Re-reads the bridge singleton, then syncs the buttons with the current mode, because no
        // 2000 event may arrive before the first touch.
        synth = CoreBridge.getInstance();
        synth.addListener(this);
        updateSelection(synth.getValue(2000));
    }

    public final void detach() {
        synth.removeListener(this);
    }

    public final void setPlugin(boolean b) {
        new StringBuilder("SHOW mPlay = ").append(!b);
        // The record button shows only when b is false, and the selection is re-synced afterwards.
        buttons.recButton.setVisible(!b);
        updateSelection(synth.getValue(2000));
    }
}

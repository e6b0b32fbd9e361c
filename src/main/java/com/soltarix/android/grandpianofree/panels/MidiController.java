package com.soltarix.android.grandpianofree.panels;

import android.util.SparseArray;

import com.soltarix.android.grandpianofree.MainApp;
import com.soltarix.android.grandpianofree.core.AppEngine;
import com.soltarix.android.grandpianofree.core.CoreBridge;
import com.soltarix.android.grandpianofree.widget.MidiAssignPopup;

/**
 * A class to receive MIDI assignment callbacks and update panel views.
 */
public final class MidiController implements AppEngine.EngineWrapperListener, CoreBridge.EventListener,
        MidiAssignPopup.PopupListener {
    
    /**
     * Shared by all instances, as it is static.
     */
    public static boolean enabled = false;
    
    /**
     * Reference to {@link CoreBridge} singleton.
     */
    CoreBridge settings = CoreBridge.getInstance();
    
    AppEngine engine = MainApp.getInstance().getEngine();
    
    /**
     * All panels with
     * {@link com.soltarix.android.grandpianofree.widget.MidiAssignPopup}
     */
    private SparseArray<MidiAssignPopup> midiViews = new SparseArray<MidiAssignPopup>();
    
    /**
     * Toggles visibility of the MIDI assignment overlays.
     */
    @Override
    public void onValueChanged(int aID, float aValue) {
        if (aID == 2012) {
            // Iterates by index and looks each key up again, so every registered overlay is
            // reached exactly once.
            for (int i = 0; i < midiViews.size(); i++) {
                // get the object by the key.
                int key = midiViews.keyAt(i);
                MidiAssignPopup obj = midiViews.get(key);
                // Overlays are shown only when 2012 is exactly 1.
                obj.setVisible(aValue == 1.0f);
            }
        }
    }
    
    @Override
    public void onUpdateParameterText(int aID, String aText) {}
    
    /**
     * Update MIDI assignment value.
     */
    @Override
    public void onUpdateParameters(int aID, float aParam1, float aParam2) {
        if (aID == 702) {
            // The built string is discarded; it has no effect.
            new StringBuilder("aParam1 = ").append(aParam1).append("; aParam2 = ").append(aParam2);
            // MIDI assignment value changed, get the Parameter ID that changed
            if (aParam1 != 7.0) {
                // get the correct assignment view to pass this info too
                MidiAssignPopup midiView = midiViews.get((int) aParam1);
                // Tell the assignment view about the new value
                midiView.setMidiAssign(aParam2); 
            }
        }
    }

    /**
     * Register our global MIDI framework to listen to MIDI enable and assignment
     * view changes.
     * @param aView A Panel containing an MIDI assignment overlay object, 
     *  (a frame) that is sized to the Panel being used.
     * @param aID Parameter ID for MIDI assignment.
     */
    public void registerMidiView(
            MidiAssignPopup aView, 
            int aID) {
        aView.setListener(this);
        // Registering the same ID again replaces the earlier overlay.
        midiViews.put(aID, aView);
    }
    
    @Override
    public void onAssign(int aID) {
        // The popup's assignment request is passed on to the engine as 701.
        AppEngine.sendParameter(701, aID, 0);
    }
    
}

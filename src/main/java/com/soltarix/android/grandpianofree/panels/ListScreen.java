/*
 * Shows a compact piano keyboard together with a list of demo songs, and keeps the list in step
 * with values reported by the engine. The list contents arrive as text for parameter 210 and are
 * parsed into adapter items. Clicking a row sends the song id as 211 and then a mode as 212.
 * Reported values 214 and 215 record the current selection and whether it is active, and the click
 * handler uses these to choose the mode. Parameter 2014 switches the adapter's `showFirstLine`
 * flag.
 */
package com.soltarix.android.grandpianofree.panels;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.soltarix.android.grandpianofree.adapter.SongListAdapter;
import com.soltarix.android.grandpianofree.core.AppEngine;
import com.soltarix.android.grandpianofree.core.CatalogParser;
import com.soltarix.android.grandpianofree.core.InstrumentInfo;
import com.soltarix.android.grandpianofree.panel.KeyboardPanel;
import com.soltarix.android.grandpianofree.panel.RecorderPanel;

import java.util.ArrayList;

/**
 * The List screen view.
 */
public final class ListScreen extends BasePanel implements SongListAdapter.Listener {
    
    /**
     * Reference to piano view panel.
     */
    private PianoKeyboardPanel pianoView;
    
    /**
     * Recordings panel view.
     */
    private RecorderPanel listPanel;
    
    /**
     * Adapter to show demo songs.
     */
    private SongListAdapter adapter;
    
    /**
     * Selected item ID.
     */
    private float selectedId;

    /**
     * True if selection is active.
     */
    private boolean selectionActive;
    
    /**
     * Constructor.
     */
    public ListScreen(Context aContext) {
        super(aContext);
        engine = AppEngine.getInstance();
        init();
    }
    
    /**
     * Create all components and add to view hierarchy.
     */
    @Override
    protected void init() {
        pianoView = new PianoKeyboardPanel(getContext(), true);
        pianoView.setId(KeyboardPanel.ROOT_ID);
        addView(pianoView);

        Context context = getContext();
        // The recorder panel is sized by the keyboard's scale factor, so `pianoView` has to be
        // created first.
        listPanel = RecorderPanel.create(context, this, pianoView.panel.keyboardView.getScaleFactor());
        addView(listPanel.container);
        
        adapter = new SongListAdapter(getContext(), this);
        // The adapter starts with no songs; `onUpdateParameterText` fills it when parameter 210
        // arrives.
        listPanel.recorderList.setAdapter(adapter);
        listPanel.recorderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aID) {
                // Sends mode 0 when the clicked row is the selected one and selection is active,
                // and 1 otherwise. For example, with `selectedId` 3.0 and `selectionActive` true,
                // clicking id 3 gives 0 and clicking id 4 gives 1.
                int mode = aID == selectedId && selectionActive ? 0 : 1;
                // The song id goes out before the mode, narrowed from long to int.
                AppEngine.sendParameter(211, (int) aID, 0);
                AppEngine.sendParameter(212, mode, 0);
            }
        });
    }
    
    @Override
    public void setPreviewMode(int aMode) {
        AppEngine.sendParameter(212, aMode, 0);
    }
    
    @Override
    public void selectSong(long aID) {
        AppEngine.sendParameter(211, (int) aID, 0);
    }

    @Override
    public void setAlternateText(boolean aEnabled) {
        // Only writes 2014; the adapter changes when `onValueChanged` receives the reported value.
        synth.setParam(2014, aEnabled ? 1 : 0);
    }

    @Override
    public void onValueChanged(int aID, float aValue) {
        if (aID == 2014) {
            // Only a value of exactly 1 turns on `showFirstLine`.
            adapter.showFirstLine = aValue == 1;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Register internal listeners.
     */
    public void registerListeners() {
        engine.addListener(this);
        synth.addListener(this);
        pianoView.registerListeners();
        AppEngine.getInstance();
        // Sends parameter 208 with zero arguments each time the screen registers.
        AppEngine.sendParameter(208, 0, 0);
    }

    /**
     * Unregister internal listeners.
     */
    public void unregisterListeners() {
        engine.removeListener(this);
        synth.removeListener(this);
        pianoView.unregisterListeners();
    }
    
    @Override
    public void onUpdateParameterText(int aID, String aText) {
        if (aID == 210) {
            ArrayList<InstrumentInfo> groups = CatalogParser.parseDemoSongs(aText);
            // Replaces the whole item list with the parsed result instead of merging it.
            adapter.items = groups;
            adapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void onUpdateParameters(int aID, float aParam1, float aParam2) {
        if (aID == 214) {
            // Kept in a field as well as in the adapter so the click handler can compare the
            // clicked id.
            selectedId = aParam1;
            adapter.selectedId = aParam1;
            adapter.notifyDataSetChanged();
        } else if (aID == 215) {
            // Any value other than exactly 1 marks the selection inactive and turns preview off in
            // the adapter.
            selectionActive = aParam1 == 1;
            adapter.previewEnabled = aParam1 == 1;
            adapter.notifyDataSetChanged();
        }
    }

}

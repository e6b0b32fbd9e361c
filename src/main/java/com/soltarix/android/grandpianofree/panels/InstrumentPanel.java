/*
 * Shows the instrument strip with learn, lock and expand toggles, and drives instrument loading
 * and download prompts from bridge and engine events. The strip is filled once from the 401
 * catalog text. Tapping an instrument launches it, records its param as pending and sends it as
 * 2015; the engine's 404 reply then keeps or clears that pending choice. A 2017 event relaunches
 * the pending instrument, and 405 asks whether to download it, queueing the file with the sync
 * manager on consent. attach requests the catalog with 400, and detach writes the centred
 * instrument back to 2015.
 */
package com.soltarix.android.grandpianofree.panels;

import android.content.Context;
import android.view.View;

import com.soltarix.android.dialog.DialogConfig;
import com.soltarix.android.dialog.DialogManager;
import com.soltarix.android.dialog.DialogResult;
import com.soltarix.android.grandpianofree.core.AppEngine;
import com.soltarix.android.grandpianofree.core.CatalogParser;
import com.soltarix.android.grandpianofree.core.CoreBridge;
import com.soltarix.android.grandpianofree.core.InstrumentInfo;
import com.soltarix.android.grandpianofree.core.Syncronization;
import com.soltarix.android.grandpianofree.control.DialogFactory;
import com.soltarix.android.grandpianofree.control.ProductLauncher;
import com.soltarix.android.grandpianofree.support.StoragePaths;
import com.soltarix.android.grandpianofree.panel.KeyboardOverlayPanel;
import com.soltarix.android.grandpianofree.widget.InstrumentStrip;
import com.soltarix.android.grandpianofree.widget.InstrumentView;
import com.soltarix.android.ilectricfree.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public final class InstrumentPanel extends BasePanel implements CoreBridge.EventListener, InstrumentStrip.SelectionListener {
    private KeyboardOverlayPanel views;
    private boolean isPlugin;
    /**
     * Param of the instrument whose launch is pending, or -1 when there is none.
     */
    private int selectedParam = -1;
    /**
     * Context kept for building the download dialog when 405 arrives.
     */
    private final Context context;

    public InstrumentPanel(Context context, boolean isPlugin) {
        super(context);
        this.context = context;
        this.isPlugin = isPlugin;
        init();
    }

    @Override
    protected final void init() {
        views = KeyboardOverlayPanel.create(getContext(), this, isPlugin);
        addView(views.root);
    }

    @Override
    public final void onClick(View v) {
        if (v.equals(views.learnButton)) {
            // (1 + v) % 2 flips a toggle, turning 0 into 1 and 1 into 0. The button itself updates
            // only when the bridge echoes the new value back.
            synth.setParam(2012, (1.0f + views.learnButton.getControlValue()) % 2.0f);
        } else if (v.equals(views.lockButton)) {
            synth.setParam(2005, (1.0f + views.lockButton.getControlValue()) % 2.0f);
        } else if (v.equals(views.expandButton)) {
            synth.setParam(2006, (1.0f + views.expandButton.getControlValue()) % 2.0f);
        }
    }

    @Override
    public final void onValueChanged(int param, float value) {
        if (param != 2015) {
            if (param == 2005) {
                views.lockButton.setControlValue(value);
            } else if (param == 2006) {
                views.expandButton.setControlValue(value);
            } else if (param == 2017) {
                // When a launch is pending, the strip view with that param is launched again with
                // the flag true; when none is pending, the event is dropped.
                if (selectedParam != -1) {
                    Context c = getContext();
                    InstrumentStrip galleryView = views.galleryView;
                    int i = selectedParam;
                    InstrumentView inst = null;
                    Iterator<InstrumentView> it = galleryView.instruments.iterator();
                    while (it.hasNext()) {
                        InstrumentView candidate = it.next();
                        if (candidate.getParam() == i) {
                            inst = candidate;
                            break;
                        }
                    }
                    ProductLauncher.launch(c, inst, true);
                    return;
                }
                return;
            } else if (param == 2012) {
                views.learnButton.setControlValue(value);
                views.midiFrame.setVisible(value == 1.0f);
            }
        }
    }

    @Override
    public final void onUpdateParameters(int param, float a, float b) {
        InstrumentStrip galleryView;
        float f;
        if (param == 404) {
            // 404 ends a load: the loading dialog closes and the strip selects a. Any value other
            // than -1 clears the pending launch. A value of -1 keeps it and re-centres the strip
            // on the bridge's 2015 value.
            if (ProductLauncher.loadingDialog != null) {
                ProductLauncher.loadingDialog.dismiss();
            }
            views.galleryView.setSelectedParam((int) a);
            if (a != -1.0f) {
                selectedParam = -1;
            }
            if (a == -1.0f) {
                galleryView = views.galleryView;
                f = synth.getValue(2015);
                galleryView.selectByCenter(f);
            } else if (views.galleryView.getSelectedInstrument() != null) {
                galleryView = views.galleryView;
                f = views.galleryView.getSelectedInstrument().getParam();
                galleryView.selectByCenter(f);
            }
            views.galleryView.updateAvailability();
        }
    }

    @Override
    public final void onUpdateParameterText(int param, String text) {
        int i;
        if (param == 401) {
            // The first fill sets autoScroll, so later 401 events only refresh availability and
            // add no duplicate views.
            if (views.galleryView.autoScroll) {
                views.galleryView.updateAvailability();
                return;
            }
            ArrayList<InstrumentInfo> instruments = CatalogParser.parseInstruments(text);
            // An empty catalog leaves the strip untouched.
            if (instruments.size() > 0) {
                InstrumentStrip galleryView = views.galleryView;
                galleryView.selectedParam = InstrumentStrip.NO_POSITION;
                galleryView.selectionListener = this;
                galleryView.autoScroll = true;
                for (i = 0; i < instruments.size(); i++) {
                    InstrumentInfo inst = instruments.get(i);
                    InstrumentView img = new InstrumentView(galleryView.context, inst);
                    img.setOnClickListener(galleryView.itemClickListener);
                    galleryView.container.addView(img);
                    galleryView.instruments.add(img);
                }
                // The strip first centres on the second instrument when "Rhodes NEW.stt" exists in
                // the instrument directory, and on the first otherwise.
                if (galleryView.centerInstrument == null) {
                    StoragePaths pathProvider = new StoragePaths(galleryView.context);
                    String sttFile = new StringBuilder(String.valueOf(pathProvider.getInstDir())).append("/Rhodes NEW.stt").toString();
                    galleryView.centerInstrument = new File(sttFile).exists() ? galleryView.instruments.get(1) : galleryView.instruments.get(0);
                    galleryView.scrollToInstrument(galleryView.centerInstrument, false);
                }
                // Resets the visible range from offset 0 and asks for a new layout with the added
                // children.
                galleryView.updateVisibleRange(0);
                galleryView.setHorizontalScrollBarEnabled(false);
                galleryView.requestLayout();
                views.galleryView.updateAvailability();
                // When the bridge reports this launch source, its settings are applied only after
                // the catalog is in place.
                if (CoreBridge.getInstance().isLaunchFromSapaDevice()) {
                    CoreBridge.getInstance().applySettings();
                }
            }
        } else if (param == 405) {
            Context ctx = context;
            InstrumentView chosen = views.galleryView.getSelectedInstrument();
            // A launch again on 2017 finds the strip without a selection, which the first 405
            // dropped: the instrument is the one whose launch is pending.
            for (InstrumentView inst : views.galleryView.instruments) {
                if (chosen == null && inst.getParam() == selectedParam) {
                    chosen = inst;
                }
            }
            // String.format puts this name into the description resource to build the dialog
            // message.
            String instrumentName = chosen.getPianoName();
            DialogManager.ResultListener listener = new DialogManager.ResultListener() {
                @Override
                public final void onResult(boolean submission, DialogResult result) {
                    if (result.code == DialogResult.ResultCode.POSITIVE) {
                        // Queue the requested file (and the default Rhodes file if it is missing) for download
                        CoreBridge bridge = CoreBridge.getInstance();
                        // The requested file is the 405 text itself, matched against each listing
                        // item's originalName.
                        String fileName = text;
                        Syncronization sync = bridge.syncManager;
                        // The listing is parsed on first use, when it is null or empty.
                        if (sync.listing == null || sync.listing.isEmpty()) {
                            sync.parseListing();
                        }
                        Syncronization.DownloadItem requested = null;
                        for (Syncronization.DownloadItem file : sync.listing) {
                            if (!file.originalName.equals(fileName)) {
                                continue;
                            }
                            // When the default Rhodes file is absent, it is queued before the
                            // requested one, with no duplicates.
                            if (!new File(sync.pathProvider.getInstDir() + "/Rhodes NEW.stt").exists()) {
                                for (Syncronization.DownloadItem other : sync.listing) {
                                    if (other.originalName.equals("Rhodes NEW.stt") && !sync.pendingFiles.contains(other)) {
                                        sync.pendingFiles.add(other);
                                    }
                                }
                            }
                            requested = file;
                            break;
                        }
                        // If nothing in the listing matches, nothing is queued. Otherwise the file
                        // is queued once, the status is set to pending and the next transfer
                        // starts.
                        if (requested != null) {
                            if (!sync.pendingFiles.contains(requested)) {
                                sync.pendingFiles.add(requested);
                            }
                            if (sync.pendingFiles != null && !sync.pendingFiles.isEmpty()) {
                                sync.handleStatus(Syncronization.STATUS_PENDING, false);
                            }
                            sync.syncNext();
                        }
                    }
                }
            };
            String title = DialogFactory.getString(ctx, R.string.dialog_download_tank_title);
            String message = DialogFactory.getString(ctx, R.string.dialog_download_tank_description);
            String yes = DialogFactory.getString(ctx, R.string.dialog_download_tank_positive_button);
            String no = DialogFactory.getString(ctx, R.string.dialog_download_tank_negative_button);
            String message2 = String.format(message, new Object[] { instrumentName });
            // 104 identifies the dialog to DialogConfig; the button texts come from resources.
            DialogConfig config = new DialogConfig(104, title, message2);
            config.setButtonTexts(yes, no);
            DialogFactory.showDialog(config, listener);
            views.galleryView.setSelectedParam(InstrumentStrip.NO_POSITION);
        }
    }

    @Override
    public final void onInstrumentSelected(InstrumentView instrument) {
        // Launches with the flag false. If the launch goes ahead, the choice is remembered as
        // pending and sent as 2015; if not, the strip selection is cleared.
        if (ProductLauncher.launch(getContext(), instrument, false)) {
            selectedParam = instrument.getParam();
            synth.setParam(2015, (float) instrument.getParam());
        } else {
            views.galleryView.setSelectedParam(InstrumentStrip.NO_POSITION);
        }
    }

    public final void attach() {
        synth.addListener(this);
        engine.addListener(this);
        // The strip gets engine ticks only while the panel is attached.
        engine.addTickListener(views.galleryView);
        synth.applySettings();
        // 400 requests the catalog, which arrives as 401.
        AppEngine.sendParameter(400, 0, 0.0f);
        views.galleryView.refreshAlphas();
    }

    public final void detach() {
        float f = views.galleryView.getSelectCenter();
        // Saves the centred instrument only when one is centred and the plugin name still matches
        // the one captured at construction, so it never writes 2015 under a different plugin.
        if (f > -1.0f && isStateCurrent()) {
            synth.setParam(2015, f);
        }
        engine.removeTickListener(views.galleryView);
        synth.removeListener(this);
        engine.removeListener(this);
    }
}

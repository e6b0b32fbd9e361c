package com.soltarix.android.midi;

import android.content.Context;
import android.media.midi.MidiManager;

import com.soltarix.android.midi.driver.MidiDriverCore;
import com.soltarix.android.midi.driver.MidiPort;

/**
 * Owns the MIDI driver (Android 6.0 and later) and connects devices plugged in while the app runs.
 */
public final class MidiController implements MidiDriverCore.Listener {

    /**
     * MIDI input is on. Shared by the whole app, as it also decides whether the MIDI-learn button
     * is shown.
     */
    public static boolean enabled = false;

    private static MidiController instance;

    public Context context;
    public MidiDriverCore driver;

    private MidiController(Context context) {
        // The application context is kept, so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    public static MidiController getInstance(Context context) {
        // The context is used only on the first call; later arguments are ignored.
        if (instance == null)
            instance = new MidiController(context);
        return instance;
    }

    /**
     * Only one driver listens at a time, so the driver made for an earlier activity is released.
     */
    public MidiDriverCore newMidiDriver(MidiManager manager, Context context) {
        if (this.driver != null)
            this.driver.disconnect();
        return new MidiDriverCore(manager);
    }

    /**
     * A device plugged in while none is open is opened when the driver auto-connects.
     */
    @Override
    public void onPortAdded(MidiPort port) {
        // driver is dereferenced without a check, so it must be set before any port is reported.
        if (this.driver.autoConnect && this.driver.selectedPort == null)
            this.driver.openDevice(port.info);
    }

    @Override
    public void onPortRemoved(MidiPort port) {
        // Compared by reference, so only the port object that was opened closes the device.
        if (port == this.driver.selectedPort)
            this.driver.closeDevice();
    }
}

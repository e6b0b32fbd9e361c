package com.soltarix.android.midi.driver;

import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.media.midi.MidiSender;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lists the MIDI devices that send to the app, keeps the list current, and opens one device at a
 * time. Everything the open device sends goes through {@link #connection}, whose outputPort takes
 * receivers even before a device is open. Callbacks run on the main thread.
 */
public final class MidiDriverCore {

    public interface Listener {
        void onPortAdded(MidiPort port);

        void onPortRemoved(MidiPort port);
    }

    /**
     * Receives from the open device's output ports and passes every byte on to the receivers
     * connected to outputPort.
     */
    public static final class Connection extends MidiReceiver {
        private final CopyOnWriteArrayList<MidiReceiver> receivers = new CopyOnWriteArrayList<MidiReceiver>();

        public final MidiSender outputPort = new MidiSender() {
            @Override
            public void onConnect(MidiReceiver receiver) {
                receivers.add(receiver);
            }

            @Override
            public void onDisconnect(MidiReceiver receiver) {
                receivers.remove(receiver);
            }
        };

        @Override
        public void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException {
            // The CopyOnWriteArrayList lets receivers connect or disconnect while bytes arrive on
            // the port's thread, and each send walks a snapshot of the list.
            for (MidiReceiver receiver : this.receivers) {
                receiver.send(msg, offset, count, timestamp);
            }
        }
    }

    public boolean autoConnect;
    public MidiPort selectedPort;
    /**
     * Holds only devices with at least one output port. The device callback changes it on the main
     * thread.
     */
    public List<MidiPort> ports = new ArrayList<MidiPort>();
    public final Connection connection = new Connection();
    public Listener listener;

    private final MidiManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MidiDevice device;
    private final ArrayList<MidiOutputPort> openPorts = new ArrayList<MidiOutputPort>();

    /**
     * Registered with the main-thread handler, so ports and listener are changed on the main
     * thread.
     */
    private final MidiManager.DeviceCallback deviceCallback = new MidiManager.DeviceCallback() {
        @Override
        public void onDeviceAdded(MidiDeviceInfo info) {
            if (info.getOutputPortCount() > 0) {
                MidiPort port = new MidiPort(info);
                ports.add(port);
                if (listener != null)
                    listener.onPortAdded(port);
            }
        }

        @Override
        public void onDeviceRemoved(MidiDeviceInfo info) {
            // Devices with no output port were never added, so findPort returns null and no
            // removal is reported.
            MidiPort port = findPort(info);
            if (port != null) {
                ports.remove(port);
                if (listener != null)
                    listener.onPortRemoved(port);
            }
        }
    };

    /**
     * A null manager (a device without the MIDI feature) gives no ports.
     */
    public MidiDriverCore(MidiManager manager) {
        this.manager = manager;
        if (this.manager != null) {
            for (MidiDeviceInfo info : this.manager.getDevices()) {
                if (info.getOutputPortCount() > 0)
                    this.ports.add(new MidiPort(info));
            }
            this.manager.registerDeviceCallback(this.deviceCallback, this.handler);
        }
    }

    /**
     * Matches by MidiDeviceInfo.equals and returns null when the device is not listed.
     */
    public final MidiPort findPort(MidiDeviceInfo info) {
        for (MidiPort port : this.ports) {
            if (port.info.equals(info))
                return port;
        }
        return null;
    }

    /**
     * Closes the open device, if any, and opens this one with all its output ports connected to
     * the connection. A device that fails to open leaves nothing open.
     */
    public final void openDevice(final MidiDeviceInfo info) {
        // Closing first keeps at most one device open and clears selectedPort before it is set
        // again.
        closeDevice();
        // Null when the device is not in the list. The open still goes ahead.
        this.selectedPort = findPort(info);
        // Opening is asynchronous: until the listener runs, selectedPort may be set while device
        // is still null.
        this.manager.openDevice(info, new MidiManager.OnDeviceOpenedListener() {
            @Override
            public void onDeviceOpened(MidiDevice opened) {
                // A failed open leaves device null and openPorts empty, as closeDevice left them.
                if (opened == null)
                    return;
                device = opened;
                for (int i = 0; i < info.getOutputPortCount(); i++) {
                    // A port that fails to open is skipped, and the others still feed the
                    // connection.
                    MidiOutputPort port = opened.openOutputPort(i);
                    if (port != null) {
                        port.connect(connection);
                        openPorts.add(port);
                    }
                }
            }
        }, this.handler);
    }

    public final void closeDevice() {
        // Disconnects before closing, so the connection gets nothing more from a port being
        // closed.
        for (MidiOutputPort port : this.openPorts) {
            port.disconnect(this.connection);
            closeQuietly(port);
        }
        this.openPorts.clear();
        if (this.device != null) {
            closeQuietly(this.device);
            this.device = null;
        }
        // Cleared even when no device was open.
        this.selectedPort = null;
    }

    /**
     * Closes the device and stops following devices being added or removed.
     */
    public final void disconnect() {
        closeDevice();
        // Without a manager no device can be open and no callback was registered, so only
        // closeDevice matters.
        if (this.manager != null)
            this.manager.unregisterDeviceCallback(this.deviceCallback);
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }
}

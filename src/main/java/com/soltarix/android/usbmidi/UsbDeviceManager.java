package com.soltarix.android.usbmidi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

/**
 * Finds USB MIDI devices (a MIDI streaming interface with a bulk IN endpoint), asks for
 * permission where needed, and reads each open device on its own thread, passing what it reads to
 * the data listener.
 */
public final class UsbDeviceManager {
    /**
     * Action of the permission answer. The device listener treats any action other than attach or
     * detach as this answer.
     */
    private static final String ACTION_USB_PERMISSION = "com.soltarix.android.usbmidi.USB_PERMISSION";

    /**
     * The USB audio subclass of MIDI streaming interfaces.
     */
    private static final int SUBCLASS_MIDI_STREAMING = 3;

    private final Context context;
    private final UsbManager usbManager;
    private final UsbMidiHelper.DeviceListener deviceListener;
    private final UsbMidiHelper.DataListener dataListener;

    /**
     * Readers of the open devices, by device name.
     */
    private final HashMap<String, Reader> readers = new HashMap<String, Reader>();

    /**
     * Starts following attach, detach and permission broadcasts, then takes the devices already
     * attached.
     */
    public UsbDeviceManager(Context context, UsbManager usbManager, UsbMidiHelper.DeviceListener deviceListener,
            UsbMidiHelper.DataListener dataListener) {
        this.context = context;
        this.usbManager = usbManager;
        this.deviceListener = deviceListener;
        this.dataListener = dataListener;

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered before the attached devices are taken, so the answer to a permission request
        // made below is not missed.
        this.context.registerReceiver(this.deviceListener, filter);

        // Devices attached before this point send no attach broadcast, so they are taken here.
        for (UsbDevice device : this.usbManager.getDeviceList().values()) {
            attach(device);
        }
    }

    /**
     * Opens a MIDI device the app may use, or asks the user for permission first. Other devices
     * are ignored.
     */
    public final void attach(UsbDevice device) {
        if (findMidiInterface(device) == null)
            return;
        if (this.usbManager.hasPermission(device)) {
            open(device);
        } else {
            // The intent carries no device. The system adds EXTRA_DEVICE to the answer, and the
            // device listener needs it.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            this.usbManager.requestPermission(device, permissionIntent);
        }
    }

    public final void open(UsbDevice device) {
        // One reader per device name, so a repeated attach or permission answer does not open the
        // device twice.
        if (this.readers.containsKey(device.getDeviceName()))
            return;
        // Checked again because the permission answer also calls open directly.
        UsbInterface usbInterface = findMidiInterface(device);
        if (usbInterface == null)
            return;

        UsbDeviceConnection connection = this.usbManager.openDevice(device);
        if (connection == null)
            return;
        // Passing true detaches a kernel driver that holds the interface. Without the claim the
        // interface can't be read, so the connection is closed.
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close();
            return;
        }
        // findInput is not null here, as findMidiInterface only returns interfaces that have a
        // bulk IN endpoint.
        Reader reader = new Reader(connection, usbInterface, findInput(usbInterface));
        this.readers.put(device.getDeviceName(), reader);
        reader.start();
    }

    public final void close(UsbDevice device) {
        // Only signals the reader. The reader releases and closes the connection itself, within
        // about 100 ms.
        Reader reader = this.readers.remove(device.getDeviceName());
        if (reader != null)
            reader.running = false;
    }

    /**
     * Stops every reader and the broadcasts.
     */
    public final void release() {
        for (Reader reader : this.readers.values()) {
            // As in close, each reader releases its own connection when it next sees the stop.
            reader.running = false;
        }
        this.readers.clear();
        this.context.unregisterReceiver(this.deviceListener);
    }

    /**
     * Takes the first matching interface only.
     */
    private static UsbInterface findMidiInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO
                    && usbInterface.getInterfaceSubclass() == SUBCLASS_MIDI_STREAMING
                    && findInput(usbInterface) != null)
                return usbInterface;
        }
        return null;
    }

    private static UsbEndpoint findInput(UsbInterface usbInterface) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                return endpoint;
        }
        return null;
    }

    /**
     * Reads the device until stopped, then releases it. The short timeout lets it see the stop.
     */
    private final class Reader extends Thread {
        volatile boolean running = true;
        private final UsbDeviceConnection connection;
        private final UsbInterface usbInterface;
        private final UsbEndpoint input;

        Reader(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint input) {
            this.connection = connection;
            this.usbInterface = usbInterface;
            this.input = input;
        }

        @Override
        public void run() {
            // One transfer holds at most one packet of this size. USB-MIDI events are 4 bytes
            // each, so a 64-byte packet holds up to 16 events.
            byte[] buffer = new byte[this.input.getMaxPacketSize()];
            while (this.running) {
                // The 100 ms timeout bounds how long a stop takes to be seen. A timeout or error
                // returns a negative length, which is skipped.
                int length = this.connection.bulkTransfer(this.input, buffer, buffer.length, 100);
                // onData runs on this thread and gets the buffer that the next transfer reuses.
                if (length > 0)
                    dataListener.onData(buffer, length);
            }
            // Released here, after the loop, so the connection is never closed during a transfer.
            this.connection.releaseInterface(this.usbInterface);
            this.connection.close();
        }
    }
}

package com.soltarix.android.usbmidi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;

import java.util.Arrays;

/**
 * USB MIDI input for platforms without android.media.midi (before Android 6.0). The device
 * manager reads USB-MIDI event packets; they are split into MIDI messages and delivered to the
 * listener on the thread of the handler.
 */
public final class UsbMidiHelper {

    public interface MidiCallback {
        void onMidiMessage(byte[] message);
    }

    /**
     * MIDI bytes carried by a USB-MIDI event packet, by its code index number (the low four bits
     * of the packet's first byte). 0 and 1 are reserved.
     */
    private static final int[] PACKET_SIZES = {0, 0, 2, 3, 3, 1, 2, 3, 3, 3, 3, 3, 2, 2, 3, 1};

    private Context context;

    public DeviceListener deviceListener;
    public DataListener dataListener;
    public Handler handler;
    public UsbDeviceManager deviceManager;
    public MidiCallback listener;

    public void setupContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Delivers each message posted by the data listener to the MIDI callback.
     */
    public Handler.Callback newHandlerCallback() {
        // Returning true ends the message's handling. With no listener the message is dropped.
        return new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (listener != null)
                    listener.onMidiMessage((byte[]) msg.obj);
                return true;
            }
        };
    }

    public void release() {
        if (this.deviceManager != null)
            this.deviceManager.release();
    }

    /**
     * Follows USB devices being attached and detached and the answer to a permission request:
     * a MIDI device is opened once the app may use it.
     */
    public class DeviceListener extends BroadcastReceiver {
        private final UsbManager usbManager;

        public DeviceListener(UsbManager usbManager) {
            this.usbManager = usbManager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Attach, detach and permission broadcasts carry the device; one without it is
            // ignored.
            if (device == null)
                return;

            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                deviceManager.close(device);
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                deviceManager.attach(device);
            } else if (this.usbManager.hasPermission(device)) {
                // the user allowed the device
                deviceManager.open(device);
            }
        }
    }

    /**
     * Gets the raw bytes read from a device, in 4-byte USB-MIDI event packets: the cable number
     * and code index number, then the MIDI bytes padded to three. Runs on the reading thread.
     */
    public class DataListener {
        public void onData(byte[] data, int length) {
            // The i + 3 < length test reads whole packets only, so 1 to 3 trailing bytes are
            // dropped.
            for (int i = 0; i + 3 < length; i += 4) {
                int size = PACKET_SIZES[data[i] & 0x0F];
                if (size > 0)
                    handler.obtainMessage(0, Arrays.copyOfRange(data, i + 1, i + 1 + size)).sendToTarget();
            }
        }
    }
}

package com.soltarix.android.midi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.soltarix.android.usbmidi.UsbMidiHelper;

/**
 * Takes three-byte MIDI messages from any thread and hands them, on the main thread, to the
 * activity's routing (MainActivity.onMidiMessage), as the USB MIDI path does.
 */
public final class MidiMessageHandler extends Handler {

    public UsbMidiHelper.MidiCallback listener;

    public MidiMessageHandler(MidiController controller) {
        super(Looper.getMainLooper());
    }

    /**
     * The array is posted as is, not copied. MidiConnectionListener builds a new array for each
     * message, so nothing else writes to it.
     */
    public final void post(byte[] message) {
        obtainMessage(0, message).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        // Runs on the main looper, so listener must be set before the first message is posted.
        listener.onMidiMessage((byte[]) msg.obj);
    }
}

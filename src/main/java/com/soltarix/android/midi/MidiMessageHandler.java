package com.soltarix.android.midi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.soltarix.android.grandpianofree.core.AppEngine;

/**
 * Takes three-byte MIDI messages from any thread and sends them to the engine on the main thread:
 * note off as 110, note on as 111 and control change as 112, as the activity does for USB MIDI.
 */
public final class MidiMessageHandler extends Handler {

    /**
     * Works for the controller's input; its shared enabled flag gates the messages.
     */
    public MidiMessageHandler(MidiController controller) {
        super(Looper.getMainLooper());
    }

    public final void post(byte[] message) {
        obtainMessage(0, message).sendToTarget();
    }

    /**
     * Messages are dropped while MIDI input is not enabled.
     */
    @Override
    public void handleMessage(Message msg) {
        if (!MidiController.enabled)
            return;

        byte[] message = (byte[]) msg.obj;
        AppEngine.getInstance();

        // The high four bits of the status byte are the command, the low four the channel.
        switch ((message[0] >> 4) & 0x0F) {
            case 8:
                AppEngine.sendParameter(110, message[1], 0);
                break;
            case 9:
                AppEngine.sendParameter(111, message[1], message[2]);
                break;
            case 11:
                AppEngine.sendParameter(112, message[1], message[2]);
                break;
        }
    }
}

package com.soltarix.android.midi.driver;

import android.media.midi.MidiReceiver;

import com.soltarix.android.midi.MidiMessageHandler;

/**
 * Splits the bytes from a MIDI device into channel messages, running status included, and hands
 * each three-byte one (note off, note on, poly pressure, control change, pitch bend) to the
 * handler. System messages and the two-byte program change and channel pressure are skipped.
 * Runs on the MIDI port's thread.
 */
public final class MidiConnectionListener extends MidiReceiver {
    private final MidiMessageHandler handler;

    private int runningStatus;
    private final byte[] data = new byte[2];
    private int dataCount;

    public MidiConnectionListener(MidiMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public synchronized void onSend(byte[] msg, int offset, int count, long timestamp) {
        for (int i = offset; i < offset + count; i++) {
            int b = msg[i] & 0xFF;
            if (b >= 0xF8) {
                // real-time bytes may come between any two bytes and do not end running status
                continue;
            }
            if (b >= 0x80) {
                // A system common status (0xF0 to 0xF7) clears running status, so its data bytes
                // and any stray ones are dropped until the next channel status.
                this.runningStatus = b < 0xF0 ? b : 0;
                this.dataCount = 0;
                continue;
            }
            if (this.runningStatus == 0)
                continue;

            // Holds at most two bytes, because dataCount goes back to 0 each time it reaches the
            // count needed (1 or 2).
            this.data[this.dataCount++] = (byte) b;
            int command = this.runningStatus & 0xF0;
            int needed = (command == 0xC0 || command == 0xD0) ? 1 : 2;
            // For example, 0x90 0x3C 0x64 0x3E 0x64 posts two note-on messages, the second by
            // running status.
            if (this.dataCount == needed) {
                if (needed == 2)
                    this.handler.post(new byte[]{(byte) this.runningStatus, this.data[0], this.data[1]});
                this.dataCount = 0;
            }
        }
    }
}

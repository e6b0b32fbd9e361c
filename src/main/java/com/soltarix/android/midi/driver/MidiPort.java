package com.soltarix.android.midi.driver;

import android.media.midi.MidiDeviceInfo;

/**
 * A MIDI device that sends to the app, that is one with at least one output port.
 */
public final class MidiPort {
    public final MidiDeviceInfo info;

    public MidiPort(MidiDeviceInfo info) {
        // findPort compares by this info, so equal infos mean the same port.
        this.info = info;
    }
}

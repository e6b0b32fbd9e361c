package com.soltarix.android.grandpianofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.midi.MidiReceiver;

import com.soltarix.android.AppHost;
import com.soltarix.android.grandpianofree.widget.PianoKey;
import com.soltarix.android.grandpianofree.widget.PianoKeyboard;
import com.soltarix.android.midi.MidiController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** External MIDI in: what an open platform MIDI device sends reaches the engine through the activity. */
@RunWith(RobolectricTestRunner.class)
public class MidiInTest {

    @Test
    public void noteOnOffAndControlChangeReachTheEngineAndTheKeyIsDrawn() throws IOException {
        AppHost host = AppHost.start();
        PianoKey c4 = null;
        for (PianoKey key : host.view(PianoKeyboard.class).allKeys) {
            if (key.getMidiID() == 60) {
                c4 = key;
            }
        }
        // 0x90 is a note on, sent as 111;note;velocity.
        assertEquals(Arrays.asList("111;60;100;"), fromDevice(0x90, 60, 100));
        // The key is drawn as pressed only after idling.
        AppHost.idle(Duration.ofMillis(100));
        assertTrue(c4.isPressed());
        // A note off sends velocity 0 whatever its own velocity (64 here). A control change (0xB0)
        // becomes 112;controller;value.
        assertEquals(Arrays.asList("110;60;0;", "112;64;127;"), fromDevice(0x80, 60, 64, 0xB0, 64, 127));
    }

    @Test
    public void routingGoesByTheCommandOnAnyChannelWithRunningStatusAndSkipsTheRest() throws IOException {
        AppHost.start();
        // note on, channel 10, running status for a second note with a clock byte between
        assertEquals(Arrays.asList("111;36;90;", "111;38;80;"), fromDevice(0x99, 36, 90, 38, 0xF8, 80));
        // program change, pitch bend and a system message reach no engine code
        assertEquals(Arrays.asList(), fromDevice(0xC3, 5, 0xE0, 0, 64, 0xF2, 1, 2));
        // note off on channel 16 and a control change on channel 12
        assertEquals(Arrays.asList("110;36;0;", "112;1;20;"), fromDevice(0x8F, 36, 64, 0xBB, 1, 20));
    }

    /** Bytes as an open device's output port hands them to the driver; the engine commands they give. */
    private static List<String> fromDevice(int... bytes) throws IOException {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low 8 bits, so 0x90 becomes the byte -112, as a port delivers it.
            data[i] = (byte) bytes[i];
        }
        // The count is taken before sending, so only this call's commands are returned.
        int before = AppHost.engineCommands().size();
        // The bytes go straight into the receiver the device port is connected to.
        MidiReceiver driver = MidiController.getInstance(null).driver.connection;
        driver.send(data, 0, data.length);
        // Idling runs the posted work that forwards the bytes to the engine.
        AppHost.idle(Duration.ofMillis(10));
        List<String> sent = AppHost.engineCommands();
        return sent.subList(before, sent.size());
    }
}

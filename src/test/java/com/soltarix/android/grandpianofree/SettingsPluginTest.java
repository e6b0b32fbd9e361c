package com.soltarix.android.grandpianofree;

import static org.junit.Assert.assertEquals;

import com.soltarix.android.AppHost;
import com.soltarix.android.grandpianofree.core.SettingsPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of the play screen's shared state: mode (2000), expand (2006) and MIDI learn (2012). */
@RunWith(RobolectricTestRunner.class)
public class SettingsPluginTest {
    /**
     * Every value the plugin reports, as "code=value", in the order reported.
     */
    private final List<String> heard = new ArrayList<>();
    private SettingsPlugin plugin;

    @Test
    public void modeExpandAndLearnKeepTheirRules() {
        AppHost.start();
        plugin = new SettingsPlugin(false, "Standalone", new SettingsPlugin.SettingListener() {
            @Override
            public void onApply() {
            }

            @Override
            public void onValueChanged(int code, float value) {
                // Values are whole codes or flags, so the cast loses nothing here.
                heard.add(code + "=" + (int) value);
            }
        });

        // expand: 1 is wide (2009), anything else normal (2008)
        assertEquals(Arrays.asList("2007=2009", "2006=1"), set(2006, 1));
        // Any value other than exactly 1, including 0.5, counts as normal.
        assertEquals(Arrays.asList("2007=2008", "2006=0"), set(2006, 0.5f));
        set(2006, 1);
        // the edit screen zooms the keyboard without a word; leaving it restores the expand size
        assertEquals(Arrays.asList("2000=2001"), set(2000, 2001));
        assertEquals(2001f, plugin.getFloatValue(2000), 0);
        // Leaving the edit screen (2001) for 2003 first resends the expand size. It is 2009
        // because expand was set to 1 just before.
        assertEquals(Arrays.asList("2007=2009", "2000=2003"), set(2000, 2003));
        // Going from 2003 to 2004 does not leave the edit screen, so the expand size is not
        // resent.
        assertEquals(Arrays.asList("2000=2004"), set(2000, 2004));
        heard.clear();
        // Reset reports several values; only the fourth is checked here.
        plugin.reset();
        assertEquals("2007=2010", heard.get(3));

        // learn: on and off tell the engine (703 / 700); while on, a mode change only ends learning
        int sent = AppHost.engineCommands().size();
        assertEquals(Arrays.asList("2012=1"), set(2012, 1));
        // With learning on, asking for mode 2001 turns learning off and keeps the mode at 2004.
        assertEquals(Arrays.asList("2012=0", "2000=2004"), set(2000, 2001));
        assertEquals(2004f, plugin.getFloatValue(2000), 0);
        set(2012, 2);
        // Exactly two engine commands come from these three calls: one learn start and one learn
        // end.
        assertEquals(Arrays.asList("703;-1;0.0;0", "700;-1;0.0;0"), AppHost.engineCommands().subList(sent, AppHost.engineCommands().size()));
        // only mode, scroll and the splash flag are answered
        assertEquals(-1f, plugin.getFloatValue(2006), 0);
    }

    /**
     * Clears first and returns a copy, so each result holds only this call's reports and later
     * calls do not change it.
     */
    private List<String> set(int code, float value) {
        heard.clear();
        plugin.setFloatValue(code, value);
        return new ArrayList<>(heard);
    }
}

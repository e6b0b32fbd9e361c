/*
 * Opens the song list through the mode bar and checks it against the engine's demo songs. A row's
 * third child and its preview button both toggle playing that row's song, sending a pair of
 * commands each time. A tap on any subtitle switches all rows between two lines of text.
 * assertSent compares only the tail of the engine's command list, and the row helpers find views
 * by fixed ids or child positions.
 */
package com.soltarix.android.grandpianofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.soltarix.android.AppHost;
import com.soltarix.android.grandpianofree.widget.GPControlButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The song list (2004), reached from the mode bar's Rec button, with the engine stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class SongListTest {

    @Test
    public void aTappedRowOrPreviewButtonPlaysAndStopsItsSong() {
        AppHost host = AppHost.start();
        UserGestures finger = new UserGestures(host);
        // Index 1 is the bar's Rec button.
        finger.modeButton(1);
        ListView list = host.view(ListView.class);
        // the engine's demo songs (208 → 210), one row each
        assertTrue(AppHost.engineCommands().contains("208;0;0;"));
        // Three demo songs give three rows.
        assertEquals(3, list.getChildCount());
        assertEquals("Soft Ballad", title(list, 1));

        // The row's child at index 2 is the same view title reads, so tapping the title plays the
        // song.
        finger.tap(((ViewGroup) list.getChildAt(1)).getChildAt(2));
        // Playing row 1 sends "211;1;0;" then "212;1;0;", and only that row's preview button turns
        // to 1; a second tap sends "212;0;0;" instead.
        assertSent("211;1;0;", "212;1;0;");
        assertEquals(1f, preview(list, 1).getControlValue(), 0f);
        assertEquals(0f, preview(list, 0).getControlValue(), 0f);

        finger.tap(((ViewGroup) list.getChildAt(1)).getChildAt(2));
        assertSent("211;1;0;", "212;0;0;");
        assertEquals(0f, preview(list, 1).getControlValue(), 0f);

        // The preview button toggles row 0 the same way.
        finger.tap(preview(list, 0));
        assertSent("211;0;0;", "212;1;0;");
        assertEquals(1f, preview(list, 0).getControlValue(), 0f);
        finger.tap(preview(list, 0));
        assertSent("211;0;0;", "212;0;0;");
        assertEquals(0f, preview(list, 0).getControlValue(), 0f);
    }

    @Test
    public void tappingASubtitleSwitchesEveryRowToTheOtherLine() {
        AppHost host = AppHost.start();
        UserGestures finger = new UserGestures(host);
        finger.modeButton(1);
        ListView list = host.view(ListView.class);
        assertEquals("0:32", subtitle(list, 0).getText().toString());

        // A tap on row 2's subtitle changes row 0 too, so the switch covers all rows.
        finger.tap(subtitle(list, 2));
        assertEquals("16 bars", subtitle(list, 0).getText().toString());
        assertEquals("32 bars", subtitle(list, 2).getText().toString());
        finger.tap(subtitle(list, 0));
        assertEquals("0:32", subtitle(list, 0).getText().toString());
    }

    private static void assertSent(String... last) {
        List<String> engine = AppHost.engineCommands();
        // Compares only the last last.length commands, so earlier ones do not matter; if fewer
        // commands were sent than expected, subList throws.
        assertEquals(List.of(last), engine.subList(engine.size() - last.length, engine.size()));
    }

    private static String title(ListView list, int row) {
        return ((TextView) ((ViewGroup) list.getChildAt(row)).getChildAt(2)).getText().toString();
    }

    private static TextView subtitle(ListView list, int row) {
        return list.getChildAt(row).findViewById(1000);
    }

    private static GPControlButton preview(ListView list, int row) {
        return list.getChildAt(row).findViewById(2000);
    }
}

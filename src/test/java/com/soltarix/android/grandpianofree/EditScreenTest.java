/*
 * Drives the edit screen through the running app. Each test starts the app with AppHost, opens the
 * edit screen with the first mode button through UserGestures, and touches a knob, the effect
 * selector, a variation slot or the learn button. It then checks two things: the command strings
 * recorded in AppHost.engineCommands, and the view state that the engine's replies leave behind.
 * The private helpers find a knob by its identifier, swipe the knob pager one page to the left,
 * and name the drawable resource a view was built from, so that faces are compared by resource
 * name. The tests share no fields.
 */
package com.soltarix.android.grandpianofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltarix.android.AppHost;
import com.soltarix.android.grandpianofree.fragments.EditFragment;
import com.soltarix.android.grandpianofree.panels.EffectPanel;
import com.soltarix.android.grandpianofree.panels.InstrumentPanel;
import com.soltarix.android.grandpianofree.widget.GPControlText;
import com.soltarix.android.grandpianofree.widget.KnobView;
import com.soltarix.android.grandpianofree.widget.MidiAssignPopup;
import com.soltarix.android.grandpianofree.widget.SwipeablePager;
import com.soltarix.android.grandpianofree.widget.VariationButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** The edit screen (2001), reached from the mode bar's Edit button, with the engine stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class EditScreenTest {

    @Test
    public void aKnobSendsItsValueAndFollowsTheEngineEcho() {
        AppHost host = AppHost.start();
        UserGestures finger = new UserGestures(host);
        // Mode button 0 is the Edit button; tapped on the play screen, it opens the edit screen.
        finger.modeButton(0);
        KnobView volume = knob(host, 0);
        // the engine's values (502 → 503) set the knobs: volume 100 of 0..127
        assertEquals(100, volume.getControlValueNotNormalize());
        // Here the face index is half the knob value: 100 shows frame 50, and 106 later shows
        // frame 53.
        assertEquals("electric_edit_knob_50", drawableName(volume, volume.getDrawable()));

        // Press, drag 25 px upward and release at that same point, so the last move decides the
        // final value.
        finger.down(volume, 0, 0);
        finger.move(volume, 0, -25);
        finger.up(volume, 0, -25);
        // a touch sends the value as it is, dragging up 25 px (0.05 of the range) raises it
        List<String> sent = AppHost.engineCommands().stream().filter(c -> c.startsWith("504;0;")).collect(Collectors.toList());
        // The first 504 command for knob 0 carries the value at touch-down, unchanged. The last
        // one carries the dragged value: 0.05 of the 0..127 range is 6.35, which lands on 106.
        assertEquals("504;0;100.0;0", sent.get(0));
        assertEquals("504;0;106.0;0", sent.get(sent.size() - 1));
        // the knob turns with the engine's 503 echo
        assertEquals(106, volume.getControlValueNotNormalize());
        assertEquals("electric_edit_knob_53", drawableName(volume, volume.getDrawable()));
    }

    @Test
    public void theKnobPagesAreKeptAndTheEffectSelectorStepsTheEffectType() {
        AppHost host = AppHost.start();
        UserGestures finger = new UserGestures(host);
        finger.modeButton(0);
        // One swipe from page 0 leaves the pager on page 1, the page the round trip below must
        // keep.
        swipeToNextPage(finger, host.view(SwipeablePager.class));
        // to the play screen (the lit Edit button) and back: the pager opens on the page kept in 2013
        finger.modeButton(0);
        finger.modeButton(0);
        SwipeablePager pager = host.view(SwipeablePager.class);
        assertEquals(1, pager.getCurrentItem());

        // The effect selector's label is the first GPControlText in the effect panel, and knob 8
        // is the speed knob, disabled while the effect is Off.
        GPControlText effect = UserGestures.all(host.view(EffectPanel.class), GPControlText.class).get(0);
        KnobView speed = knob(host, 8);
        assertEquals("Off", effect.getText().toString());
        assertFalse(speed.isEnabled());
        // The tap goes to the label's parent, the touchable control. One step sends value 1.0 for
        // knob 7, and the label moves from Off to Chorus, which enables the speed knob at full
        // opacity.
        finger.tap((View) effect.getParent());
        assertTrue(AppHost.engineCommands().contains("504;7;1.0;0"));
        assertEquals("Chorus", effect.getText().toString());
        assertTrue(speed.isEnabled());
        assertEquals(1f, speed.getAlpha(), 0f);
    }

    @Test
    public void variationsAreStoredByHoldingSelectedByTappingAndClearedBySwipingUp() throws InterruptedException {
        AppHost host = AppHost.start();
        UserGestures finger = new UserGestures(host);
        finger.modeButton(0);
        SwipeablePager pager = host.view(SwipeablePager.class);
        // Two swipes from page 0 bring the pager to the page holding the variation slots.
        swipeToNextPage(finger, pager);
        swipeToNextPage(finger, pager);
        List<VariationButton> slots = UserGestures.all(host.view(EffectPanel.class), VariationButton.class);
        VariationButton a = slots.get(0);
        VariationButton b = slots.get(1);
        // faces from the engine's 300 answer: A full and selected, B empty
        assertEquals("electric_loaded_instrument_variation_a_edit", face(a));
        assertEquals("electric_loaded_instrument_variation_b_empty", face(b));

        finger.down(b, 0, 0);
        // The hold has to outlast the wall-clock timer first; the 100 ms of looper time after it
        // lets the timed callback run before the release.
        Thread.sleep(1600); // the hold is timed by the wall clock
        AppHost.idle(Duration.ofMillis(100));
        finger.up(b, 0, 0);
        // Holding an empty slot stores into it (304 for slot 1), and its face turns from empty to
        // full.
        assertTrue(AppHost.engineCommands().contains("304;1;0.0;0"));
        assertEquals("electric_loaded_instrument_variation_b_full", face(b));

        // Tapping the stored slot selects it (302): B takes the edit face, and A drops back to
        // full.
        finger.tap(b);
        assertTrue(AppHost.engineCommands().contains("302;1;0.0;0"));
        assertEquals("electric_loaded_instrument_variation_b_edit", face(b));
        assertEquals("electric_loaded_instrument_variation_a_full", face(a));

        finger.down(b, 0, 0);
        // Moving up one button height at a time, to six heights above the press, makes the gesture
        // an upward swipe, which clears the slot (305).
        for (int dy = -b.getHeight(); dy >= -b.getHeight() * 6; dy -= b.getHeight()) {
            finger.move(b, 0, dy);
        }
        finger.up(b, 0, -b.getHeight() * 6);
        assertTrue(AppHost.engineCommands().contains("305;1;0.0;0"));
        assertEquals("electric_loaded_instrument_variation_b_empty", face(b));
    }

    @Test
    public void midiLearnPicksAKnobAndItsPopupClearsTheAssignment() throws InterruptedException {
        AppHost host = AppHost.start();
        UserGestures finger = new UserGestures(host);
        finger.modeButton(0);
        // The learn button is the last child of the instrument panel's first child.
        ViewGroup instruments = (ViewGroup) host.view(InstrumentPanel.class).getChildAt(0);
        View learn = instruments.getChildAt(instruments.getChildCount() - 1);
        MidiAssignPopup popup = UserGestures.all(host.view(EffectPanel.class), MidiAssignPopup.class).get(0);
        assertFalse(popup.isShown());

        // Learning starts with 703 and id -1 and shows the assignment popup.
        finger.tap(learn);
        assertTrue(AppHost.engineCommands().contains("703;-1;0.0;0"));
        assertTrue(popup.isShown());
        KnobView volume = knob(host, 0);
        // A timed hold on a knob while learning picks that knob: 700 with its id 0, and its
        // background turns into an animation.
        finger.down(volume, 0, 0);
        Thread.sleep(1600); // the hold is timed by the wall clock
        AppHost.idle(Duration.ofMillis(100));
        finger.up(volume, 0, 0);
        assertTrue(AppHost.engineCommands().contains("700;0;0.0;0"));
        assertTrue(volume.getBackground() instanceof AnimationDrawable);

        // The popup's second child clears the assignment (701 for knob 0), and its first child
        // then reads "---".
        finger.tap(popup.getChildAt(1));
        assertTrue(AppHost.engineCommands().contains("701;0;0;"));
        assertEquals("---", ((TextView) popup.getChildAt(0)).getText().toString());

        // the lit Edit button ends learning and stays on the edit screen
        finger.modeButton(0);
        // Leaving learning sends 700 with id -1. The fragment in container 20500 is still the edit
        // screen, and the popup is looked up again and found hidden.
        assertTrue(AppHost.engineCommands().contains("700;-1;0.0;0"));
        assertTrue(host.activity.getFragmentManager().findFragmentById(20500) instanceof EditFragment);
        assertFalse(UserGestures.all(host.view(EffectPanel.class), MidiAssignPopup.class).get(0).isShown());
    }

    /**
     * Searches every KnobView in the effect panel for this identifier. A missing knob fails the
     * test with its id rather than with a NullPointerException further on.
     */
    private static KnobView knob(AppHost host, int id) {
        for (KnobView knob : UserGestures.all(host.view(EffectPanel.class), KnobView.class)) {
            if (knob.getKnobIdentifier() == id) {
                return knob;
            }
        }
        throw new AssertionError("no knob " + id);
    }

    private static void swipeToNextPage(UserGestures finger, SwipeablePager pager) {
        // along the row of knob names, over 2/3 of the page's width to the left
        float top = -pager.getHeight() * 0.2f;
        finger.down(pager, 0, top);
        // Steps left 40 px at a time from -20 px, as long as the offset stays within two thirds of
        // the width. A 600 px pager gives ten moves, -20 to -380, and the release at -400.
        for (int dx = -20; dx >= -pager.getWidth() * 2 / 3; dx -= 40) {
            finger.move(pager, dx, top);
        }
        finger.up(pager, -pager.getWidth() * 2 / 3, top);
    }

    /**
     * A slot's face is the drawable of its first child, an ImageView.
     */
    private static String face(VariationButton slot) {
        return drawableName(slot, ((ImageView) slot.getChildAt(0)).getDrawable());
    }

    private static String drawableName(View view, android.graphics.drawable.Drawable drawable) {
        // Robolectric's drawable shadow keeps the resource id the drawable was created from, so
        // the face can be checked by its resource entry name.
        return view.getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
    }
}

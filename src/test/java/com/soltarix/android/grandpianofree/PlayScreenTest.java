/*
 * Checks the play screen's jobs through the running app: playing keys, scrolling and locking the
 * keyboard, the mode bar, the instrument gallery and its unlock gate, closing with Back, the
 * restore prompt, and pause, resume and a resize. Every test but the restore one begins with
 * startAndDeclineRestore, which fills the host and finger fields that the helpers below read.
 * Helpers reach private fields by reflection to find the control a user would touch: the mode
 * bar's buttons, the keyboard lock and CoreBridge's listeners. Dialogs are read through
 * Robolectric's latest dialog, and last() gives the newest engine command.
 */
package com.soltarix.android.grandpianofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.a.a.a.a.d;
import com.soltarix.android.AppHost;
import com.soltarix.android.app.AppConfig;
import com.soltarix.android.grandpianofree.core.CoreBridge;
import com.soltarix.android.grandpianofree.fragments.EditFragment;
import com.soltarix.android.grandpianofree.fragments.PianoFragment;
import com.soltarix.android.grandpianofree.fragments.SongListFragment;
import com.soltarix.android.grandpianofree.panel.ActionBarPanel;
import com.soltarix.android.grandpianofree.panel.KeyboardOverlayPanel;
import com.soltarix.android.grandpianofree.panels.InstrumentPanel;
import com.soltarix.android.grandpianofree.panels.ModePanel;
import com.soltarix.android.grandpianofree.widget.GPControlButton;
import com.soltarix.android.grandpianofree.widget.InstrumentStrip;
import com.soltarix.android.grandpianofree.widget.InstrumentView;
import com.soltarix.android.grandpianofree.widget.PianoKey;
import com.soltarix.android.grandpianofree.widget.PianoKeyboard;
import com.soltarix.android.nativemenu.structure.IKMenuActivity;
import com.soltarix.android.store.StoreItem;
import com.soltarix.android.store.StoreManager;
import com.soltarix.android.utils.CountdownTimer;
import com.soltarix.android.utils.ScreenScaler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** The play screen's jobs, each through the running app from a user's touch to what it gives. */
@RunWith(RobolectricTestRunner.class)
public class PlayScreenTest {
    private AppHost host;
    private UserGestures finger;

    @Test
    public void touchKeysPlayOnceTheRangeIsKnownAndTheEngineDrawsThem() {
        startAndDeclineRestore();
        // the engine's replies wait for its poll: held back, the new keyboard of the play screen
        // (back from the edit screen) has no range (601) yet
        CountdownTimer poll = MainApp.getInstance().getEngine().tickScheduler;
        // Setting stopped on the engine's tick scheduler keeps replies from being delivered until
        // start() is called again below.
        poll.stopped = true;
        // Two taps on Edit go to the edit screen and back, so a new keyboard is built while
        // replies are held.
        finger.tap(buttons().editButton);
        finger.tap(buttons().editButton);
        PianoKey c4 = key(60);
        int sent = AppHost.engineCommands().size();
        finger.down(c4, 0, c4.getHeight() * 0.3f);
        finger.up(c4, 0, c4.getHeight() * 0.3f);
        // With no range known, the touch sends nothing, and the command count stays the same.
        assertEquals(sent, AppHost.engineCommands().size());

        // Restarting the poll and idling lets the range arrive, so the next touch sends 200 for
        // note 60.
        poll.start();
        AppHost.idle(Duration.ofMillis(100));
        finger.down(c4, 0, c4.getHeight() * 0.3f);
        assertTrue(last().startsWith("200;60;"));
        // The pressed look comes only from the engine's reply, so it shows after another 100 ms of
        // looper time, not on the touch itself.
        assertFalse(c4.isPressed());
        AppHost.idle(Duration.ofMillis(100));
        assertTrue(c4.isPressed());
        finger.up(c4, 0, c4.getHeight() * 0.3f);
        // Release sends 201 with velocity 0, and the key is drawn up again once the reply arrives.
        assertEquals("201;60;0;", last());
        AppHost.idle(Duration.ofMillis(100));
        assertFalse(c4.isPressed());
    }

    @Test
    public void scrollStripMovesTheKeyboardUntilLockedAndLabelsFollowTheSetting() {
        startAndDeclineRestore();
        PianoKeyboard keyboard = host.view(PianoKeyboard.class);
        int before = keyboard.getScrollX();
        drag(keyboard, 100);
        // A 100 px drag moves the scroll back by about 100, within 20 px, and the bridge's 2011
        // value mirrors the new scroll position.
        assertEquals(before - 100, keyboard.getScrollX(), 20);
        assertEquals(keyboard.getScrollX(), CoreBridge.getInstance().getValue(2011), 0);

        // only C labels by default; the setting shows all, on the next keyboard, which keeps the scroll
        assertEquals(8, visibleLabels(keyboard));
        // Setting labels mode 1 changes nothing on the keyboard on screen; the Edit round trip
        // below builds the next one, which shows 52 labels.
        MainApp.getInstance().settings.setLabelsMode(1);
        int scrolled = keyboard.getScrollX();
        finger.tap(buttons().editButton);
        finger.tap(buttons().editButton);
        keyboard = host.view(PianoKeyboard.class);
        assertEquals(scrolled, keyboard.getScrollX());
        assertEquals(52, visibleLabels(keyboard));

        // The lock button lives in the instrument panel's private views field, a
        // KeyboardOverlayPanel.
        GPControlButton lock = ((KeyboardOverlayPanel) field(host.view(InstrumentPanel.class), "views")).lockButton;
        finger.tap(lock);
        // Once locked, the lock's value is 1, and the same drag leaves the scroll where it was.
        assertEquals(1f, lock.getControlValue(), 0);
        drag(keyboard, 100);
        assertEquals(scrolled, keyboard.getScrollX());
    }

    @Test
    public void modeBarSwitchesScreensLightsItsButtonAndOpensTheMenu() {
        startAndDeclineRestore();
        ActionBarPanel bar = buttons();
        // Each screen button shows its fragment and lights itself while unlighting the other.
        finger.tap(bar.editButton);
        assertTrue(fragment() instanceof EditFragment);
        assertTrue(bar.editButton.isSelected());
        finger.tap(bar.recButton);
        assertTrue(fragment() instanceof SongListFragment);
        assertTrue(bar.recButton.isSelected());
        assertFalse(bar.editButton.isSelected());
        // Tapping the lit Rec button returns to the piano fragment and leaves the bridge's 2000
        // value at 2003.
        finger.tap(bar.recButton);
        assertTrue(fragment() instanceof PianoFragment);
        assertFalse(bar.recButton.isSelected());
        assertEquals(2003f, CoreBridge.getInstance().getValue(2000), 0);

        // Menu starts IKMenuActivity, read from Robolectric's next started activity.
        finger.tap(bar.menuButton);
        assertEquals(IKMenuActivity.class.getName(), shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void galleryFillsFromTheCatalogueDimsLockedSnapsAndLoadsWhatIsUnlocked() {
        startAndDeclineRestore();
        InstrumentStrip strip = host.view(InstrumentStrip.class);
        // 401: Rhodes (hidden while Rhodes NEW is installed), Rhodes NEW, Wurli, Grand
        assertEquals(4, strip.instruments.size());
        InstrumentView rhodesNew = strip.instruments.get(1);
        InstrumentView wurli = strip.instruments.get(2);
        // Unlocked instruments are drawn at full opacity and locked ones at half.
        assertEquals(1f, rhodesNew.getAlpha(), 0);
        assertEquals(0.5f, wurli.getAlpha(), 0);

        // a finger leaves the strip two thirds of the way to Wurli: it settles on Wurli
        int onRhodesNew = strip.getScrollX();
        // The step is the spacing between neighbouring instrument views. With a step of 240, the
        // drag is 176 px to the left, and the strip settles 240 further on.
        int step = (int) (wurli.getX() - rhodesNew.getX());
        finger.drag(strip, 0, 0, -(step * 2 / 3f + 16));
        // One second of looper time lets the snap finish before the scroll is read.
        AppHost.idle(Duration.ofSeconds(1));
        assertEquals(onRhodesNew + step, strip.getScrollX());

        // locked and paid for: the shop dialog
        finger.tap(wurli);
        assertTrue(dialogShows("Unlock instrument"));
        answer("NOT NOW");
        // unlocked: loading dialog and 402, closed when the engine answers 404
        int sent = AppHost.engineCommands().size();
        // The first command after the tap is 402 with index 1, the loading request for Rhodes NEW.
        finger.tap(rhodesNew);
        assertEquals("402;1;0.0;0", AppHost.engineCommands().get(sent));
        // The latest dialog is the loading one, found by its Loading text, and it is already
        // closed once the engine's answer has arrived.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertNotNull(AppHost.text(loading.getWindow().getDecorView(), "Loading"));
        assertFalse(loading.isShowing());
        assertTrue(rhodesNew.isSelected());
    }

    @Test
    public void gateOpensTheMenuForFreeAsksToRegisterAndToastsAnUnknownInstrument() {
        startAndDeclineRestore();
        InstrumentStrip strip = host.view(InstrumentStrip.class);
        StoreItem wurli = StoreManager.instance.findItem("wurli");
        // A free item skips the shop dialog; the tap opens the menu activity instead.
        wurli.isFree = true;
        finger.tap(strip.instruments.get(2));
        assertEquals(IKMenuActivity.class.getName(), shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());

        wurli.isFree = false;
        // An item that is neither free nor unlocked and needs registration asks to register by
        // name.
        wurli.isRegistrationRequired = true;
        finger.tap(strip.instruments.get(2));
        assertTrue(dialogShows("Register to unlock Wurli. Open the menu now?"));
        answer("NOT NOW");

        // With grand taken out of the store's items, the tap only shows a toast and sends no
        // engine command.
        StoreManager.instance.store.items.remove(StoreManager.instance.findItem("grand"));
        int sent = AppHost.engineCommands().size();
        finger.tap(strip.instruments.get(3));
        assertEquals("grand not found in InAppStore module", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, AppHost.engineCommands().size());
    }

    @Test
    public void backAsksBeforeClosingAndYesReleasesEngineAndMidiThenEndsTheProcess() {
        startAndDeclineRestore();
        // Back shows the close prompt, and NO leaves the activity running with its plugin still
        // set.
        pressBack();
        assertTrue(dialogShows("Close Application"));
        answer("NO");
        assertFalse(host.activity.isFinishing());
        assertNotNull(CoreBridge.getInstance().currentPlugin);

        pressBack();
        int sent = AppHost.engineCommands().size();
        SecurityManager before = System.getSecurityManager();
        // The app ends the process with System.exit. The checkExit override turns that into an
        // exception the test catches, and the empty checkPermission lets every other check pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            answer("YES");
            // Reached only when answering returns normally, which means exit was never called.
            throw new AssertionError("the process was not ended");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Puts back the previous manager whether or not exit was called.
            System.setSecurityManager(before);
        }
        // Before exiting, the app cleared the plugin, sent exactly one command (220 with 50) and
        // dropped its activity reference.
        assertNull(CoreBridge.getInstance().currentPlugin);
        assertEquals(sent + 1, AppHost.engineCommands().size());
        assertEquals("220;50;0.0;0", last());
        assertNull(MainApp.getInstance().appController.getActivity());
    }

    @Test
    public void restorePromptComesOnceOnAFirstStartAndItsConfirmRestoresPurchases() throws InterruptedException {
        host = AppHost.start();
        assertTrue(dialogShows("Restore purchases"));
        // the account bought Wurli on another install: the restore finds it
        d.Service.owned.add(AppConfig.getInstance().getSkuPrefix() + ".wurli");
        answer("RESTORE");
        // The restore's answer comes from another thread, so the main looper runs until wurli
        // reads as unlocked.
        AppHost.waitFor(() -> StoreManager.instance.isUnlocked("wurli"));
        assertTrue(MainApp.getInstance().settings.isSyncFirstTime());

        // After a pause and resume, the prompt does not return, since it comes only once.
        host.controller.pause().resume();
        AppHost.idle(Duration.ofMillis(200));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pauseAndResumeKeepThePlayScreenWorkingAndALayoutChangeRebuildsTheModeBar() {
        startAndDeclineRestore();
        assertEquals(AudioManager.STREAM_MUSIC, host.activity.getVolumeControlStream());
        host.controller.pause();
        // Pausing sends 211.
        assertTrue(AppHost.engineCommands().contains("211;0;0.0;0"));
        // the paused screen's views no longer listen to the bridge; the resumed ones once each
        for (Object listener : bridgeListeners()) {
            assertFalse(listener instanceof View);
        }
        host.controller.resume();
        AppHost.idle(Duration.ofMillis(200));
        List<Object> listening = bridgeListeners();
        // After resume, the PlayLayout and the ModePanel each listen exactly once, and no listener
        // appears twice.
        assertEquals(1, listening.stream().filter(l -> l == host.view(PlayLayout.class)).count());
        assertEquals(1, listening.stream().filter(l -> l == host.view(ModePanel.class)).count());
        assertEquals(listening.size(), listening.stream().distinct().count());
        finger.down(key(60), 0, key(60).getHeight() * 0.3f);
        assertTrue(last().startsWith("200;60;"));
        finger.up(key(60), 0, key(60).getHeight() * 0.3f);

        // the window gets another size (e.g. split screen): the design fits its height, and a new
        // mode bar follows 2000
        ModePanel old = host.view(ModePanel.class);
        // The container is resized to 400 by 300. The expected scale is 400 over 1136, about
        // 0.352, and the mode bar is rebuilt as a new object.
        View container = host.activity.findViewById(com.soltarix.android.ilectricfree.R.id.container);
        container.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
        AppHost.idle(Duration.ofMillis(200));
        assertEquals(400f / 1136, ScreenScaler.instance.getScale(), 1e-4f);
        assertNotEquals(old, host.view(ModePanel.class));
        // The new bar's Edit button still switches screens and lights.
        finger.tap(buttons().editButton);
        assertTrue(buttons().editButton.isSelected());
        assertTrue(fragment() instanceof EditFragment);
    }

    // ---------------------------------------------------------------------------------------

    private void startAndDeclineRestore() {
        // Every test but the restore one first dismisses the restore prompt that a first start
        // shows.
        host = AppHost.start();
        finger = new UserGestures(host);
        answer("NOT NOW");
        finger.frames(Duration.ofMillis(300)); // the screen as drawn once it has settled
    }

    private ActionBarPanel buttons() {
        // Looked up on each call, because a layout change replaces the ModePanel and its buttons.
        return (ActionBarPanel) field(host.view(ModePanel.class), "buttons");
    }

    /** A panel's private part, to find the control a user would touch. */
    private static Object field(Object owner, String name) {
        // getDeclaredField sees only the object's own class, so a field declared in a superclass
        // is not found and the test fails with IllegalStateException.
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What CoreBridge would notify now. */
    private static List<Object> bridgeListeners() {
        // Each map value holds its listener in a WeakReference field; cleared references are
        // skipped, so collected listeners are not counted.
        List<Object> listening = new java.util.ArrayList<>();
        for (Object entry : ((java.util.Map<?, ?>) field(CoreBridge.getInstance(), "listeners")).values()) {
            Object listener = ((java.lang.ref.WeakReference<?>) field(entry, "listener")).get();
            if (listener != null) {
                listening.add(listener);
            }
        }
        return listening;
    }

    private Object fragment() {
        // 20500 is the id of the container that holds the current screen's fragment.
        return host.activity.getFragmentManager().findFragmentById(20500);
    }

    /**
     * Returns null when no key on the current keyboard has this MIDI note.
     */
    private PianoKey key(int note) {
        for (PianoKey key : host.view(PianoKeyboard.class).allKeys) {
            if (key.getMidiID() == note) {
                return key;
            }
        }
        return null;
    }

    private static String last() {
        // Fails with an exception if no command has been recorded yet.
        List<String> sent = AppHost.engineCommands();
        return sent.get(sent.size() - 1);
    }

    private static int visibleLabels(PianoKeyboard keyboard) {
        ViewGroup keys = (ViewGroup) keyboard.getChildAt(0);
        int visible = 0;
        for (int i = 0; i < keys.getChildCount(); i++) {
            View child = keys.getChildAt(i);
            // Comparing exact classes counts only plain ImageView children, leaving out any
            // ImageView subclasses among the keys.
            if (child.getClass() == android.widget.ImageView.class && child.getVisibility() == View.VISIBLE) {
                visible++;
            }
        }
        return visible;
    }

    /** Along the keyboard's scroll strip, the band below the keys' top edge. */
    private void drag(PianoKeyboard keyboard, int distance) {
        // The y offset is 50 design pixels scaled to the screen, less half the keyboard's height.
        // At scale 0.5 and a height of 300, that is 25 - 150 = -125.
        finger.drag(keyboard, -keyboard.getWidth() / 6f, 50 * ScreenScaler.instance.getScale() - keyboard.getHeight() / 2f, distance);
    }

    private void pressBack() {
        // Down and up are sent as a pair, and 200 ms of looper time lets the prompt appear before
        // the caller checks it.
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.idle(Duration.ofMillis(200));
    }

    private static boolean dialogShows(String text) {
        // Looks only at the latest dialog, so an older dialog still showing is not seen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() && AppHost.text(dialog.getWindow().getDecorView(), text) != null;
    }

    /** Taps the button of the dialog on screen that reads this text. */
    private void answer(String text) {
        // The dialog must be showing and hold this text, otherwise the test fails naming the text.
        // After the click, 200 ms of looper time lets the answer take effect.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View button = AppHost.text(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, button);
        button.performClick();
        AppHost.idle(Duration.ofMillis(200));
    }
}

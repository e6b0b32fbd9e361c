/*
 * Drives the settings screen as a user reaches it, through the menu's Settings row, and checks two
 * paths. In the first, a slider drag sends an engine command, and the shown text, the saved
 * velocity curve and the slider level change only after the engine's answer has been idled
 * through. In the second, two toggle buttons save their state, and the next start of the main
 * activity reads the auto sleep flag back. Both tests open the screen with openSettings, so a host
 * must be started first.
 */
package com.soltarix.android.grandpianofree;

import static com.soltarix.android.AppHost.find;
import static com.soltarix.android.nativemenu.MenuUser.openMenu;
import static com.soltarix.android.nativemenu.MenuUser.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.soltarix.android.AppHost;
import com.soltarix.android.grandpianofree.widget.GPControlButton;
import com.soltarix.android.grandpianofree.widget.SliderView;
import com.soltarix.android.ilectricfree.R;
import com.soltarix.android.nativemenu.structure.IKMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/** The settings screen, opened from the menu's Settings row. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void velocitySliderSends220AndShowsAndSavesTheValueWhen221ComesBack() {
        SettingsActivity settings = openSettings(AppHost.start()).get();
        SliderView slider = find(settings.getWindow().getDecorView(), SliderView.class);
        // Looked up by its shown text, which also pins the starting value at 50 before any drag.
        TextView value = AppHost.text(settings.getWindow().getDecorView(), "50");

        // Counts the commands already sent so the check below can tell a new command from earlier
        // ones.
        int sent = AppHost.engineCommands().size();
        long t = SystemClock.uptimeMillis();
        // A press at the middle, a move to 70% of the width and a release there, all at 5 px from
        // the top and sharing one down time.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, slider.getWidth() * 0.7f, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, slider.getWidth() * 0.7f, 5, 0));
        List<String> commands = AppHost.engineCommands();
        String last = commands.get(commands.size() - 1);
        // The last command is the failure message; it must be newer than the count taken before
        // and start with "220;".
        assertTrue(last, commands.size() > sent && last.startsWith("220;"));
        // The second ;-separated field is the level sent; the shown text, the saved curve and the
        // slider level are all compared against it.
        String level = last.split(";")[1];
        // nothing changes until the engine answers
        assertEquals("50", value.getText().toString());

        // Lets 200 ms of app time pass so the engine's answer can arrive and be applied.
        AppHost.idle(Duration.ofMillis(200));
        assertEquals(level, value.getText().toString());
        assertEquals(Integer.parseInt(level), MainApp.getInstance().settings.getVelocityCurve());
        // The slider keeps the level as a fraction: a level of 70, for example, must read back as
        // 0.70 within 0.001.
        assertEquals(Integer.parseInt(level) / 100f, slider.getLevelValue(), 0.001f);
        assertEquals("Ver 1.0 (1)", ((TextView) settings.findViewById(R.id.txt_version)).getText().toString());
    }

    @Test
    public void keyLabelsAndAutoSleepSaveAndShowTheirStateAndAutoSleepOffKeepsTheScreenOn() {
        AppHost host = AppHost.start();
        // Before any setting changes, the play screen's container keeps the screen on.
        assertTrue(host.activity.findViewById(R.id.container).getKeepScreenOn());
        ActivityController<SettingsActivity> screen = openSettings(host);
        SettingsActivity settings = screen.get();
        GPControlButton labels = settings.findViewById(R.id.btn_key_labels);
        GPControlButton autoSleep = settings.findViewById(R.id.btn_auto_sleep);
        // both rows are on screen below the velocity panel
        assertTrue(labels.getGlobalVisibleRect(new Rect()) && autoSleep.getGlobalVisibleRect(new Rect()));

        UserGestures finger = new UserGestures(host);
        // One tap each sets labels mode to 1 and turns auto sleep on; both are saved and mirrored
        // as the button's control value 1.
        finger.tap(labels);
        finger.tap(autoSleep);
        assertEquals(1, MainApp.getInstance().settings.getLabelsMode());
        assertEquals(1f, labels.getControlValue(), 0f);
        assertTrue(MainApp.getInstance().settings.isAutoSleep());
        assertEquals(1f, autoSleep.getControlValue(), 0f);
        // the screens closed, the next start lets the screen sleep
        screen.pause();
        host.controller.stop().destroy();
        host = AppHost.start();
        assertFalse(host.activity.findViewById(R.id.container).getKeepScreenOn());
        // auto sleep off again: the start after keeps the screen on
        screen.resume();
        finger.tap(autoSleep);
        assertFalse(MainApp.getInstance().settings.isAutoSleep());
        screen.pause();
        // The second host is torn down too, and the start after it must keep the screen on again.
        host.controller.pause().stop().destroy();
        assertTrue(AppHost.start().activity.findViewById(R.id.container).getKeepScreenOn());
    }

    /**
     * Opens the menu on the host, taps its Settings row, pauses the menu as leaving it would, and
     * builds a set-up SettingsActivity from the intent the tap started. The controller is returned
     * so callers can pause and resume that screen.
     */
    private static ActivityController<SettingsActivity> openSettings(AppHost host) {
        ActivityController<IKMenuActivity> menu = openMenu(host);
        tapRow(menu.get(), "Settings");
        menu.pause();
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(menu.get()).getNextStartedActivity()).setup();
    }
}

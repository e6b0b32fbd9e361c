package com.soltarix.android.nativemenu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.soltarix.android.AppHost;
import com.soltarix.android.grandpianofree.panels.ModePanel;
import com.soltarix.android.nativemenu.structure.IKMenuActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What a user does on the running app's menu, for the tests: taps the mode bar's Menu button and
 * the rows and buttons of the menu screens. Starting the activities the app asks for is the host's part.
 */
public final class MenuUser {
    private MenuUser() {
    }

    /** Taps the mode bar's Menu button (its third button); the play screen pauses as the menu comes up. */
    public static ActivityController<IKMenuActivity> openMenu(AppHost host) {
        tap(host.view(ModePanel.class).getChildAt(2));
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        host.controller.pause();
        return Robolectric.buildActivity(IKMenuActivity.class, started).setup();
    }

    public static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    public static ListView list(Activity menu) {
        ShadowLooper.idleMainLooper();
        View page = menu.getFragmentManager().findFragmentByTag("CURRENT_FRAGMENT").getView();
        return (ListView) ((ViewGroup) page).getChildAt(0);
    }

    public static List<String> titles(Activity menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(menu).getCount(); i++) {
            titles.add(((MenuItem2) list(menu).getItemAtPosition(i)).title);
        }
        return titles;
    }

    /** The row as the list draws it (also rows scrolled out of sight). */
    public static ViewGroup row(Activity menu, String title) {
        ListView list = list(menu);
        return (ViewGroup) list.getAdapter().getView(titles(menu).indexOf(title), null, list);
    }

    /** Taps the row's cell, which is what reacts to a tap. */
    public static void tapRow(Activity menu, String title) {
        row(menu, title).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds; the billing stand-in answers from its own thread. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}

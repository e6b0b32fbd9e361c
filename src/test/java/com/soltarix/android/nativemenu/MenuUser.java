package com.soltarix.android.nativemenu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.soltarix.android.AppHost;
import com.soltarix.android.grandpianofree.UserGestures;
import com.soltarix.android.nativemenu.structure.IKMenuActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * What a user does on the running app's menu, for the tests: taps the mode bar's Menu button and
 * the rows and buttons of the menu screens. Starting the activities the app asks for is the host's part.
 */
public final class MenuUser {
    private MenuUser() {
    }

    /** Taps the mode bar's Menu button (its third button); the play screen pauses as the menu comes up. */
    public static ActivityController<IKMenuActivity> openMenu(AppHost host) {
        new UserGestures(host).modeButton(2);
        // The tap only records the intent under Robolectric; the menu is started from it below.
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        // Paused before the menu is built, as on a device, where the old activity's onPause comes
        // before the new one's onCreate.
        host.controller.pause();
        return Robolectric.buildActivity(IKMenuActivity.class, started).setup();
    }

    public static ListView list(Activity menu) {
        // Runs pending fragment transactions, which commit asynchronously, so the current page is
        // in place.
        ShadowLooper.idleMainLooper();
        View page = menu.getFragmentManager().findFragmentByTag("CURRENT_FRAGMENT").getView();
        return (ListView) ((ViewGroup) page).getChildAt(0);
    }

    public static List<String> titles(Activity menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(menu).getCount(); i++) {
            titles.add(((MenuEntry) list(menu).getItemAtPosition(i)).title);
        }
        return titles;
    }

    /** The row as the list draws it (also rows scrolled out of sight). */
    public static ViewGroup row(Activity menu, String title) {
        ListView list = list(menu);
        // A null convertView makes the adapter build a fresh row; a title not in the list gives
        // position -1.
        return (ViewGroup) list.getAdapter().getView(titles(menu).indexOf(title), null, list);
    }

    /** The news page's row with this title, as the list draws it, or null. */
    public static View newsRow(Activity menu, String title) {
        ListView list = list(menu);
        for (int i = 0; i < list.getCount(); i++) {
            // News rows are LinkInfo, not MenuEntry, so titles() cannot read this page.
            if (title.equals(((LinkInfo) list.getItemAtPosition(i)).label)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    /** Taps the row's cell, which is what reacts to a tap. */
    public static void tapRow(Activity menu, String title) {
        row(menu, title).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
    }
}

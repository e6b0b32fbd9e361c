package com.soltarix.android.nativemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.soltarix.android.grandpianofree.MainActivity2;
import com.soltarix.android.grandpianofree.MainApp;
import com.soltarix.android.nativemenu.structure.FragmentCategories;
import com.soltarix.android.nativemenu.structure.IKMenuActivity;
import com.soltarix.android.store.StoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/** The app (MainApp) has started its native menu before each test: a first run, with no menu on disk. */
@RunWith(RobolectricTestRunner.class)
public class NativeMenuTest {

    @Test
    public void firstRunUnzipsTheBundledMenuAndHomeListsItsRows() throws Exception {
        waitUntilUnzipped();
        File menuDir = new File(app().getFilesDir(), "ilectricfree/Menu/menu");
        for (String name : new String[]{"Home.json", "Store.json", "purchases_catalog.json", "rules.json", "Credits.html", "Images/shop.png"}) {
            assertTrue(name, new File(menuDir, name).exists());
        }

        IKMenuActivity menu = openMenu(NativeMenuManager.instance.menuCallbacks::attachTo);
        assertEquals(Arrays.asList("Shop", "News", "Registration", "User Manual", "Settings", "Help"), titles(rows(menu)));

        // a nested page, then back to home, then back closes the menu
        page(menu).onItemClick(5);
        assertEquals(Arrays.asList("Quick Start Guide", "Credits"), titles(rows(menu)));
        menu.onBackPressed();
        assertEquals("Shop", rows(menu).get(0).title);
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void shopListsLockedProductsWithTheStorePrice() throws Exception {
        waitUntilUnzipped();
        restartApp();
        waitFor(() -> StoreManager.getInstance().findItem("wurli") != null && StoreManager.getInstance().findItem("wurli").price != null);

        IKMenuActivity menu = openMenu(NativeMenuManager.instance.menuCallbacks::unbind);
        List<MenuItem2> rows = rows(menu);
        // rhodes and grand are free by default, so only the locked products are offered
        assertEquals(Arrays.asList("Show Restore", "Full Version", "Wurli"), titles(rows));
        assertEquals(StoreManager.getInstance().findItem("wurli").price, rows.get(2).price);
        assertEquals("buyevent://wurli", rows.get(2).action);
    }

    @Test
    public void aFailedUpdateCheckStillLoadsTheStoreCatalogue() throws Exception {
        waitUntilUnzipped();

        // next start: the menu is on disk, so only the update check runs, and no server answers
        restartApp();
        assertNull(StoreManager.getInstance().findItem("wurli"));
        waitFor(() -> StoreManager.getInstance().findItem("wurli") != null);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A later start of the app on the first one's files: the controller and the store are made anew. */
    private static void restartApp() {
        StoreManager.instance = null;
        MainApp.getInstance().appController = new MainActivity2(app(), MainApp.getInstance().settings);
    }

    /** Opens the menu from an app screen the way MainActivity2.openMenu and ProductLauncher do. */
    private static IKMenuActivity openMenu(Consumer<Activity> opener) {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        opener.accept(screen);
        Intent started = shadowOf(screen).getNextStartedActivity();
        return Robolectric.buildActivity(IKMenuActivity.class, started).setup().get();
    }

    private static FragmentCategories page(IKMenuActivity menu) {
        ShadowLooper.idleMainLooper();
        return (FragmentCategories) menu.getFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
    }

    private static List<MenuItem2> rows(IKMenuActivity menu) {
        ListView list = (ListView) ((ViewGroup) page(menu).getView()).getChildAt(0);
        List<MenuItem2> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((MenuItem2) list.getAdapter().getItem(i));
        }
        return rows;
    }

    private static List<String> titles(List<MenuItem2> rows) {
        List<String> titles = new ArrayList<>();
        for (MenuItem2 row : rows) {
            titles.add(row.title);
        }
        return titles;
    }

    private static void waitUntilUnzipped() throws Exception {
        waitFor(() -> !new UnzipPreferences(app()).getNeedUnzip());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }
}

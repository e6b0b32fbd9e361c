/*
 * Drives the in-app menu from the play screen, one job per test: unzipping and paging, dialogs
 * after the menu closes, the start message, buying and restoring, news, registration, credits, the
 * quick start guide, the debug screen, outside links and audio demos. Each test starts a host,
 * opens the menu with openMenu and taps rows by title. Some first edit the unzipped menu JSON, or
 * set up NewsManager or AppConfig, before opening. Store tests wait for storeAnswered, because a
 * product's price is set only once billing has listed the products.
 */
package com.soltarix.android.nativemenu;

import static com.soltarix.android.AppHost.find;
import static com.soltarix.android.nativemenu.MenuUser.list;
import static com.soltarix.android.nativemenu.MenuUser.newsRow;
import static com.soltarix.android.nativemenu.MenuUser.openMenu;
import static com.soltarix.android.nativemenu.MenuUser.row;
import static com.soltarix.android.nativemenu.MenuUser.tapRow;
import static com.soltarix.android.AppHost.text;
import static com.soltarix.android.nativemenu.MenuUser.titles;
import static com.soltarix.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.a.a.a.a.d;
import com.soltarix.android.AppHost;
import com.soltarix.android.app.AppConfig;
import com.soltarix.android.gallery.GalleryPager;
import com.soltarix.android.grandpianofree.MainApp;
import com.soltarix.android.media.Player;
import com.soltarix.android.nativemenu.structure.IKMenuActivity;
import com.soltarix.android.nativemenu.structure.QuickStartGuideActivity;
import com.soltarix.android.news.AppStartSurface;
import com.soltarix.android.news.NewsEntry;
import com.soltarix.android.news.NewsManager;
import com.soltarix.android.store.StoreManager;
import com.soltarix.android.utils.DeveloperDebugActivity;
import com.soltarix.android.utils.ServerRequest;
import com.soltarix.android.utils.config.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import stubs.server.ShopServer;

/** The menu's jobs as a user reaches them: the play screen's Menu button, then rows and buttons. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    @Test
    public void menuButtonOpensHomeWhoseBottomBarSwitchesPagesAndBackClosesTheMenu() {
        // waitFor polls until unzipping has finished, so the file checks below do not race the
        // first-run unzip.
        AppHost host = AppHost.start();
        // a first run: the bundled menu is unzipped into the menu folder
        waitFor(() -> !new UnzipPreferences(host.activity).getNeedUnzip());
        for (String name : new String[]{"Home.json", "Store.json", "purchases_catalog.json", "rules.json", "Credits.html", "Images/shop.png"}) {
            // Each bundled file, including one under Images, must exist in the menu folder.
            assertTrue(name, new File(new MenuPaths(host.activity).getMenuDir(), name).exists());
        }
        IKMenuActivity menu = openMenu(host).get();
        // Home's rows in order; the debug row is absent while no debug configuration is set.
        assertEquals(Arrays.asList("Shop", "News", "Registration", "User Manual", "Settings", "Help"), titles(menu));

        // the bottom bar shows on its own pages, the current one lit
        ViewGroup bar = menu.findViewById(123456);
        assertEquals(View.VISIBLE, bar.getVisibility());
        View shop = text(bar, "Shop");
        // Alpha 0.5 marks an unlit page button and 1 the current page.
        assertEquals(0.5f, shop.getAlpha(), 0f);
        assertEquals(1f, text(bar, "Home").getAlpha(), 0f);
        shop.performClick();
        // The click switches to the Shop page, whose rows are listed here, and lights its button.
        assertEquals(Arrays.asList("Show Restore", "Full Version", "Wurli"), titles(menu));
        assertEquals(1f, shop.getAlpha(), 0f);

        // back goes up to home; from home the bar's back arrow closes the menu
        menu.onBackPressed();
        // Back from Shop shows Home again, whose first row is Shop.
        assertEquals("Shop", titles(menu).get(0));
        // Clicking it on Home finishes the menu activity.
        menu.findViewById(4030).performClick();
        assertTrue(menu.isFinishing());
        // the router and menu store, kept for the next menu, do not hold on to this one
        assertNotSame(menu, EventRouter.instance.context);
        assertNotSame(menu, EventRouter.instance.menuStore.context);
    }

    @Test
    public void dialogsShowOnTheMenuWhileItIsOnTopAndOnThePlayScreenAfter() {
        AppHost host = AppHost.start();
        ActivityController<IKMenuActivity> menu = openMenu(host);
        tapRow(menu.get(), "User Manual");
        // The manual row asks first in a dialog found by its tag; CANCEL leaves the menu open.
        DialogFragment ask = (DialogFragment) menu.get().getFragmentManager().findFragmentByTag("CURRENT_DIALOG");
        text(ask.getDialog().getWindow().getDecorView(), "CANCEL").performClick();

        // the menu closes and the play screen comes back: its back key asks on the play screen
        menu.get().onBackPressed();
        // The menu is fully torn down before the host resumes, so the next dialog can only attach
        // to the play screen.
        menu.pause().stop().destroy();
        host.controller.resume();
        host.activity.onBackPressed();
        // Runs posted work so the dialog fragment is added before the lookup.
        ShadowLooper.idleMainLooper();
        assertNotNull(host.activity.getFragmentManager().findFragmentByTag("CURRENT_DIALOG"));
    }

    @Test
    public void theMenuOpensOverTheStartMessageWhichStillClosesAfterItsCountdown() throws Exception {
        // The shop server runs only for this test and is stopped in finally even when an assertion
        // fails, so later tests do not see it.
        ShopServer.start();
        try {
            AppHost host = AppHost.start();
            AppStartSurface message = host.view(AppStartSurface.class);
            // Waits for the start message to show before the menu covers it.
            waitFor(() -> message.getVisibility() == View.VISIBLE);
            openMenu(host);
            // Ten seconds of app time cover the countdown; news entry 12 marked seen shows the
            // message closed while the menu was on top.
            AppHost.idle(Duration.ofSeconds(10));
            assertTrue(NewsManager.getInstance().isSeen(12));
        } finally {
            ShopServer.stop();
        }
    }

    @Test
    public void buyingStartsThePurchaseWhichEndsUnpaidWhileAPaidOneUnlocksAndClosesTheMenu() throws Exception {
        AppHost host = AppHost.start();
        IKMenuActivity menu = openMenu(host).get();
        tapRow(menu, "Shop");
        // Tapping Wurli before prices arrive would test nothing, so the test waits for
        // storeAnswered.
        waitFor(MenuJobsTest::storeAnswered);
        tapRow(menu, "Wurli");
        // An unpaid purchase leaves the menu open, the product locked and its row listed.
        assertFalse(menu.isFinishing());
        assertFalse(StoreManager.getInstance().isUnlocked("wurli"));
        assertTrue(titles(menu).contains("Wurli"));

        // the account pays this time (the billing stand-in only answers paid for what a test marks)
        d.Service.owned.add(AppConfig.getInstance().getSkuPrefix() + ".wurli");
        tapRow(menu, "Wurli");
        // A paid purchase finishes the menu; waitFor polls until it does.
        waitFor(menu::isFinishing);
        assertTrue(StoreManager.getInstance().isUnlocked("wurli"));
    }

    @Test
    public void restoreRowAsksTheStoreForWhatTheAccountOwns() throws Exception {
        AppHost host = AppHost.start();
        IKMenuActivity menu = openMenu(host).get();
        tapRow(menu, "Shop");
        waitFor(MenuJobsTest::storeAnswered);
        // bought elsewhere with the same account
        d.Service.owned.add(AppConfig.getInstance().getSkuPrefix() + ".wurli");
        // Owning it is not enough: nothing unlocks until Show Restore asks the store.
        assertFalse(StoreManager.getInstance().isUnlocked("wurli"));
        tapRow(menu, "Show Restore");
        waitFor(() -> StoreManager.getInstance().isUnlocked("wurli"));

        // Reopening Shop rebuilds its list, now without the unlocked Wurli row.
        text(menu.findViewById(123456), "Shop").performClick();
        assertEquals(Arrays.asList("Show Restore", "Full Version"), titles(menu));
    }

    @Test
    public void newsPageListsUnseenNewsAndViewAndCloseMarkThemSeen() {
        AppHost host = AppHost.start();
        // the news list as the shop server's answer fills it; 9 was read before
        NewsManager news = NewsManager.getInstance();
        // Entries go straight into the manager's map, keyed by their id as text.
        news.entries.put("7", entry(7, "OPENREG", "Register your app", "appevent://account"));
        news.entries.put("8", entry(8, "news", "New sounds", "https://news.example/sounds.html"));
        news.entries.put("9", entry(9, "news", "Old news", ""));
        // With 9 marked opened, 7 and 8 are the two unseen rows.
        MainApp.getInstance().settings.saveOpenedNewsIds(new ArrayList<>(Collections.singletonList(9)));
        IKMenuActivity menu = openMenu(host).get();
        tapRow(menu, "News");
        assertEquals(2, list(menu).getCount());

        // View marks its entry seen; Close does too, and with both gone the list is empty and the
        // empty text shows.
        text(newsRow(menu, "New sounds"), "View").performClick();
        assertTrue(news.isSeen(8));
        text(newsRow(menu, "Register your app"), "Close").performClick();
        assertTrue(news.isSeen(7));
        assertEquals(0, list(menu).getCount());
        assertEquals(View.VISIBLE, text(menu.getWindow().getDecorView(), "You have no news to display").getVisibility());
    }

    @Test
    public void userManualAsksToRegisterFirstAndTheRegistrationPagesRedirectRegisters() {
        AppHost host = AppHost.start();
        IKMenuActivity menu = openMenu(host).get();
        tapRow(menu, "User Manual");
        DialogFragment ask = (DialogFragment) menu.getFragmentManager().findFragmentByTag("CURRENT_DIALOG");
        // REGISTER opens the registration page in a WebView on the menu; idling lets that happen
        // before the lookup.
        text(ask.getDialog().getWindow().getDecorView(), "REGISTER").performClick();
        ShadowLooper.idleMainLooper();
        WebView page = find(menu.getWindow().getDecorView(), WebView.class);
        assertEquals(ServerRequest.buildRegistrationUrl(), shadowOf(page).getLastLoadedUrl());

        // the registration page redirects when the account is done
        String items = Base64.encodeToString("IK-100|IK-200".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // shouldOverrideUrlLoading returns true because the client handles this appevent link
        // itself instead of loading it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "appevent://PRODREG?IKFBNAMES=" + items + "&USERREQ=NEWUSER&APPREG=0&UNAME=jane"));
        assertEquals("Application registered", ShadowToast.getTextOfLatestToast());
        // After the toast, the preferences hold the user name from UNAME, the registered flag and
        // both hardware items.
        Preferences prefs = MainApp.getInstance().settings;
        assertEquals("jane", prefs.getUsername());
        assertTrue(prefs.isRegistered());
        assertEquals(Arrays.asList("IK-100", "IK-200"), prefs.getHardwareItems());

        // now the manual opens
        menu.onBackPressed();
        // Once registered, the same row loads the user management page instead of asking.
        tapRow(menu, "User Manual");
        page = find(menu.getWindow().getDecorView(), WebView.class);
        assertEquals(ServerRequest.buildUserManagementUrl(), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void creditsShowTheMenuFoldersCreditsPageAlsoOffline() {
        AppHost host = AppHost.start();
        IKMenuActivity menu = openMenu(host).get();
        // With no active network the credits still load from the unzipped menu folder as a file
        // URL, so file access must be on.
        shadowOf((ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tapRow(menu, "Help");
        tapRow(menu, "Credits");
        WebView page = find(menu.getWindow().getDecorView(), WebView.class);
        assertEquals("file://" + new MenuPaths(menu).getMenuDir() + "Credits.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertTrue(page.getSettings().getAllowFileAccess());

        // a menu folder without a credits page: the page stays empty
        menu.onBackPressed();
        // delete returns true only if the file existed and was removed.
        assertTrue(new File(new MenuPaths(menu).getMenuDir(), "Credits.html").delete());
        tapRow(menu, "Credits");
        // Without the file, no URL is loaded at all.
        assertNull(shadowOf(find(menu.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void quickStartGuidePagesThroughTheQsgPictures() {
        AppHost host = AppHost.start();
        IKMenuActivity menu = openMenu(host).get();
        tapRow(menu, "Help");
        tapRow(menu, "Quick Start Guide");
        Intent started = shadowOf(menu).getNextStartedActivity();
        // The guide is built from the intent the row started, as the system would launch it.
        QuickStartGuideActivity guide = Robolectric.buildActivity(QuickStartGuideActivity.class, started).setup().get();
        View window = guide.getWindow().getDecorView();
        // The pager holds three pictures, and the not-found text stays hidden.
        assertEquals(3, find(window, GalleryPager.class).getAdapter().getCount());
        assertNotNull(text(window, "Quick Start Guide"));
        assertEquals(View.GONE, text(window, "QSG not found").getVisibility());
    }

    @Test
    public void debugRowOpensTheDeveloperDebugScreenWithItsReports() {
        AppHost host = AppHost.start();
        // nothing in the app sets a debug configuration: this is the only way to the debug row
        AppConfig.getInstance().debugConfig = new Object();
        IKMenuActivity menu = openMenu(host).get();
        // The debug row then comes first on Home.
        assertEquals("Developer debug", titles(menu).get(0));
        tapRow(menu, "Developer debug");
        Intent started = shadowOf(menu).getNextStartedActivity();
        DeveloperDebugActivity debug = Robolectric.buildActivity(DeveloperDebugActivity.class, started).setup().get();
        // The debug screen writes its reports into the WebView as data, so the page text is read
        // from the last loadDataWithBaseURL call.
        String page = shadowOf(find(debug.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data;
        for (String report : new String[]{"COMMON CONFIGURATION", "DIALOGS CONFIGURATION", "MEDIAPLAYER CONFIGURATION", "NATIVE MENU"}) {
            assertTrue(report, page.contains(report));
        }
    }

    @Test
    public void externalLinksOpenTheMailAppAndTheBrowser() throws Exception {
        AppHost host = AppHost.start();
        // the bundled menu has no link rows: a menu with two more home rows
        File home = new File(new MenuPaths(host.activity).getHomeJsonPath());
        JSONObject json = new JSONObject(Files.readString(home.toPath()));
        json.getJSONArray("categories")
                .put(new JSONObject().put("name", "Tell a friend").put("image", "news.png").put("action", "appevent://tellafriend"))
                .put(new JSONObject().put("name", "Offers").put("image", "shop.png").put("action", "browser://www.shop.example/offers"));
        Files.writeString(home.toPath(), json.toString());
        IKMenuActivity menu = openMenu(host).get();

        tapRow(menu, "Tell a friend");
        Intent mail = shadowOf(menu).getNextStartedActivity();
        // Tell a friend starts a chooser wrapping an email intent of type message/rfc822.
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals("message/rfc822", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        tapRow(menu, "Offers");
        assertEquals("http://www.shop.example/offers", shadowOf(menu).getNextStartedActivity().getDataString());

        // a link on a menu web page goes to the browser as well
        tapRow(menu, "Registration");
        WebView page = find(menu.getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "url://www.shop.example/terms?from=browser"));
        Intent browser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.shop.example/terms?from=browser", browser.getDataString());
    }

    @Test
    public void audioDemoPlaysAndStopsInItsProductRowWithIconAndProgress() throws Exception {
        AppHost host = AppHost.start();
        // a product with two demo tracks gets the row player with a progress bar
        File catalog = new File(new MenuPaths(host.activity).getPurchasesCatalogPath());
        JSONArray products = new JSONArray(Files.readString(catalog.toPath()));
        products.getJSONObject(1).getJSONArray("audio_tracks")
                .put(new JSONObject().put("title", "Wurli demo 2").put("url", "https://www.shop.example/demos/wurli2.mp3"));
        Files.writeString(catalog.toPath(), products.toString());
        // The first demo track is given a length of 4000 ms and no prepare delay, so playback can
        // move the progress bar.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://www.shop.example/demos/wurli.mp3"), new ShadowMediaPlayer.MediaInfo(4000, 0));
        IKMenuActivity menu = openMenu(host).get();
        tapRow(menu, "Shop");

        // View 10270 is clicked as the row's play button, and 10300 is read as its progress bar.
        row(menu, "Wurli").findViewById(10270).performClick();
        // One second of playback is enough to move the progress above zero.
        AppHost.idle(Duration.ofSeconds(1));
        assertEquals(Player.STATE_PLAYING, Player.state);
        // assertSame compares bitmaps by identity, so the shown icon must be the very bitmap held
        // in the image cache.
        assertSame(icon(menu, "play-player-on@2x.png"), shownIcon(menu));
        assertTrue(((ProgressBar) row(menu, "Wurli").findViewById(10300)).getProgress() > 0);

        row(menu, "Wurli").findViewById(10270).performClick();
        // A second click stops playback at once: the player is idle, the off icon shows and
        // progress is back at 0.
        assertEquals(Player.STATE_IDLE, Player.state);
        assertSame(icon(menu, "play-player-off@2x.png"), shownIcon(menu));
        assertEquals(0, ((ProgressBar) row(menu, "Wurli").findViewById(10300)).getProgress());
    }

    /** The billing service has listed the products (with their prices) since the app started. */
    private static boolean storeAnswered() {
        // price stays null until billing has listed the products.
        return StoreManager.getInstance().findItem("wurli").price != null;
    }

    /**
     * Builds a news entry with only the four fields these tests need.
     */
    private static NewsEntry entry(int id, String tag, String title, String body) {
        NewsEntry entry = new NewsEntry();
        entry.entryId = id;
        entry.tag = tag;
        entry.title = title;
        entry.body = body;
        return entry;
    }

    /**
     * Icons are looked up in the router's shared image cache by their path in the menu folder.
     */
    private static Bitmap icon(IKMenuActivity menu, String name) {
        return EventRouter.instance.imageCache.getBitmap(new MenuPaths(menu).getImagePath(name));
    }

    /**
     * The bitmap the Wurli row's play button shows right now.
     */
    private static Bitmap shownIcon(IKMenuActivity menu) {
        return ((BitmapDrawable) ((ImageView) row(menu, "Wurli").findViewById(10270)).getDrawable()).getBitmap();
    }
}

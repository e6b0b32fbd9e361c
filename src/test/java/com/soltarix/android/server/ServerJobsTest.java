/*
 * Drives the running app through AppHost against ShopServer, which the class starts once and stops
 * at the end, and checks the jobs that fetch app-start items and news, shop sales, menu archives
 * and instrument sounds. Several tests point ShopServer.data at a temporary directory holding
 * altered JSON or zip files and put the old directory back in a finally block, so later steps and
 * tests read the usual data again. served counts the request log entries that contain a fragment,
 * which lets a test wait until a given request has really been made. The private helpers drive the
 * instrument strip and its download dialog.
 */
package com.soltarix.android.server;

import static com.soltarix.android.AppHost.waitFor;
import static com.soltarix.android.nativemenu.MenuUser.newsRow;
import static com.soltarix.android.nativemenu.MenuUser.openMenu;
import static com.soltarix.android.nativemenu.MenuUser.row;
import static com.soltarix.android.nativemenu.MenuUser.tapRow;
import static com.soltarix.android.nativemenu.MenuUser.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import com.soltarix.android.AppHost;
import com.soltarix.android.grandpianofree.MainApp;
import com.soltarix.android.grandpianofree.core.CoreBridge;
import com.soltarix.android.grandpianofree.widget.InstrumentStrip;
import com.soltarix.android.grandpianofree.widget.InstrumentView;
import com.soltarix.android.nativemenu.HashUtils;
import com.soltarix.android.nativemenu.NativeMenuManager;
import com.soltarix.android.nativemenu.UnzipPreferences;
import com.soltarix.android.nativemenu.UpdateManager;
import com.soltarix.android.nativemenu.structure.IKMenuActivity;
import com.soltarix.android.news.AppStartSurface;
import com.soltarix.android.news.NewsManager;
import com.soltarix.android.store.StoreItem;
import com.soltarix.android.store.StoreManager;

import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Arrays;

import stubs.server.ShopServer;

/** The jobs that talk to the shop and content servers; the server stand-in runs before each app start. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Where the menu archive sits, relative to ShopServer.data; tests hash this file or publish
     * another archive at the same path in a copied data directory.
     */
    private static final String MENU_ZIP = "files/www.shop.example/remote_apps_interactions/common/globalmenu/menus/com.soltarix.android.ilectricfree.zip";

    /**
     * One server for the whole class, so each test's AppHost.start finds it already running.
     */
    @BeforeClass
    public static void serverUp() throws Exception {
        ShopServer.start();
    }

    @AfterClass
    public static void serverDown() {
        ShopServer.stop();
    }

    @Test
    public void startShowsTheAppStartItemUntilItsCountdownAndTheNewsOnTheNewsPage() throws Exception {
        AppHost host = AppHost.start();
        AppStartSurface surface = host.view(AppStartSurface.class);
        // Both the start item and the two-entry news list must have arrived before anything is
        // checked.
        waitFor(() -> surface.getVisibility() == View.VISIBLE && NewsManager.getInstance().entries.size() == 2);

        // the item is full size (INYOURFACE): the full web view, on top of the card, has its page
        assertEquals("https://news.example/start.html", shadowOf((WebView) surface.getChildAt(1)).getLastLoadedUrl());
        // The item counts as seen only once it has gone away: unseen while shown, then hidden and
        // seen after ten idle seconds.
        assertFalse(NewsManager.getInstance().isSeen(12));
        AppHost.idle(Duration.ofSeconds(10));
        assertEquals(View.GONE, surface.getVisibility());
        assertTrue(NewsManager.getInstance().isSeen(12));

        // the news list is cached and listed on the menu's news page
        assertEquals(JsonParser.parseString(held("ir/GIAPPMSG_NEWS.json")), JsonParser.parseString(MainApp.getInstance().settings.getOldNewsJson()));
        // The cached news was compared as parsed JSON, so a difference in spacing or key order
        // does not fail the test.
        IKMenuActivity menu = openMenu(host).get();
        tapRow(menu, "News");
        assertNotNull(newsRow(menu, "Register your app"));
        assertNotNull(newsRow(menu, "New sounds"));

        // back from the menu the app asks again, with the seen item's id in DM: it does not come back
        int asked = served("&DM=12&TYPE=APPSTART");
        host.controller.resume();
        waitFor(() -> served("&DM=12&TYPE=APPSTART") > asked);
        AppHost.idle(Duration.ofSeconds(1));
        assertEquals(View.GONE, surface.getVisibility());
    }

    @Test
    public void theAppStartItemClosesOnALoadErrorAndOnNavigation() throws Exception {
        AppHost host = AppHost.start();
        AppStartSurface surface = host.view(AppStartSurface.class);
        waitFor(() -> surface.getVisibility() == View.VISIBLE);
        WebView page = (WebView) surface.getChildAt(1);
        // A load error on the full view's page closes the surface at once and still marks item 12
        // as seen.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED", "https://news.example/start.html");
        assertEquals(View.GONE, surface.getVisibility());
        assertTrue(NewsManager.getInstance().isSeen(12));

        // a new item, a card, shows at the next resume with no full view over it; following a link
        // on it closes it
        File data = Files.createTempDirectory("shop").toFile();
        new File(data, "ir").mkdirs();
        // The replacements change every occurrence of the texts in the held JSON, giving an item
        // with id 13 and the CARD kind; held reads here before ShopServer.data is swapped, so it
        // sees the original file.
        Files.write(new File(data, "ir/GIAPPMSG_APPSTART.json").toPath(),
                held("ir/GIAPPMSG_APPSTART.json").replace("12", "13").replace("INYOURFACE", "CARD").getBytes(StandardCharsets.UTF_8));
        File held = ShopServer.data;
        ShopServer.data = data;
        try {
            // Pausing and resuming makes the app ask for the start item again, now served from the
            // swapped directory.
            host.controller.pause().resume();
            waitFor(() -> surface.getVisibility() == View.VISIBLE);
        } finally {
            ShopServer.data = held;
        }
        // Child 0 is the card view and child 1 the full view, which stays GONE for a card.
        WebView card = (WebView) surface.getChildAt(0);
        assertEquals("https://news.example/start.html", shadowOf(card).getLastLoadedUrl());
        assertEquals(View.GONE, page.getVisibility());
        // Following a link in the card closes the surface and marks item 13 seen.
        shadowOf(card).getWebViewClient().shouldOverrideUrlLoading(card, "https://news.example/sounds.html");
        assertEquals(View.GONE, surface.getVisibility());
        assertTrue(NewsManager.getInstance().isSeen(13));
    }

    @Test
    public void saleTextsShowOnTheShopRows() throws Exception {
        AppHost host = AppHost.start();
        // both of the start's store loads (before and after the menu check) have their sales
        StoreItem wurli = StoreManager.getInstance().findItem("wurli");
        // Two GIAPPSALES requests, one for each store load of the start, and Wurli's price and
        // sale text must all be in before the shop is opened.
        waitFor(() -> served("?R=GIAPPSALES") == 2 && wurli.description != null && wurli.price != null);

        IKMenuActivity menu = openMenu(host).get();
        tapRow(menu, "Shop");
        // each product row shows the store's price and its sale label
        assertNotNull(AppHost.text(row(menu, "Wurli"), wurli.price));
        assertEquals(View.VISIBLE, AppHost.text(row(menu, "Wurli"), "-30% this week").getVisibility());
        assertEquals(View.VISIBLE, AppHost.text(row(menu, "Full Version"), "Every instrument in one").getVisibility());

        // the sale list names a product the menu's catalogue lacks: the shop still lists the catalogue's
        File data = Files.createTempDirectory("shop").toFile();
        new File(data, "ir").mkdirs();
        // A sale list that names only organ, a product the menu's catalogue lacks.
        Files.write(new File(data, "ir/GIAPPSALES.json").toPath(), "{\"organ\": \"Coming soon\"}".getBytes(StandardCharsets.UTF_8));
        File held = ShopServer.data;
        ShopServer.data = data;
        try {
            // The reload reads the new sale list; the wait ends when organ has joined the store's
            // items.
            StoreManager.getInstance().loadStoreData(true); // as after each menu check; the sales come last
            waitFor(() -> StoreManager.getInstance().store.items.stream().anyMatch(item -> "organ".equals(item.name)));
        } finally {
            ShopServer.data = held;
        }
        // Going back and opening Shop again rebuilds the page from the reloaded store, and organ
        // is still missing from the titles.
        menu.onBackPressed();
        tapRow(menu, "Shop");
        assertEquals(Arrays.asList("Show Restore", "Full Version", "Wurli"), titles(menu));
    }

    @Test
    public void aNewerMenuOnTheServerIsDownloadedCheckedUnzippedAndShown() throws Exception {
        AppHost host = AppHost.start();
        File zip = new File(NativeMenuManager.instance.menuPaths.getZipFilePath());
        // The published archive's md5; the wait ends when the local zip has the same hash and no
        // unzip is still pending.
        String published = HashUtils.md5OfFile(new File(ShopServer.data, MENU_ZIP));
        waitFor(() -> published.equals(HashUtils.md5OfFile(zip)) && !new UnzipPreferences(host.activity).getNeedUnzip());

        // This row appears only once the downloaded menu has been unpacked and shown.
        assertTrue(titles(openMenu(host).get()).contains("Rate this app"));
    }

    @Test
    public void aDownloadedMenuThatFailsItsMd5IsDroppedAndTheMenuKept() throws Exception {
        AppHost host = AppHost.start();
        File zip = new File(NativeMenuManager.instance.menuPaths.getZipFilePath());
        File installed = new File(NativeMenuManager.instance.menuPaths.getMenuDir(), "Images/rate.png");
        // The unpacked image marks an installed menu, which must survive the failed update.
        waitFor(() -> installed.exists() && !new UnzipPreferences(host.activity).getNeedUnzip());

        // the server publishes another menu, which changes again between the manifest and the download
        File data = Files.createTempDirectory("shop").toFile();
        File republished = new File(data, MENU_ZIP);
        republished.getParentFile().mkdirs();
        // The app's bundled archive, published in place of the usual one, so the manifest names a
        // different menu.
        Files.copy(new File("src/main/assets/com.soltarix.ilectricfree.app.zip").toPath(), republished.toPath());
        File held = ShopServer.data;
        ShopServer.data = data;
        try {
            int manifests = served("?R=IAPMENU");
            new UpdateManager(host.activity).checkForUpdate();
            // Waits at most 500 × 10 ms = 5 s for the manifest request to reach the server.
            for (int i = 0; i < 500 && served("?R=IAPMENU") == manifests; i++) {
                Thread.sleep(10); // the looper stays still, so the manifest waits for its handler
            }
            // Appending bytes after the manifest was served makes the downloaded file's md5 differ
            // from the one in the manifest.
            Files.write(republished.toPath(), "changed".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
            // A failed check deletes the downloaded zip.
            waitFor(() -> !zip.exists());
        } finally {
            ShopServer.data = held;
        }
        // The unzip flag stays cleared and the installed menu's files stay in place.
        assertFalse(new UnzipPreferences(host.activity).getNeedUnzip());
        assertTrue(installed.exists());
    }

    @Test
    public void choosingAMissingInstrumentDownloadsItAndLoadsIt() throws Exception {
        AppHost host = AppHost.start();
        // AsyncTask work queues on this executor until runAll, so the progress dialog can be
        // checked before the download finishes.
        PausedExecutorService background = new PausedExecutorService(); // the test lets the download task run
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Cancel on the download dialog leaves Grand to be chosen again: the dialog comes again
        AppHost.text(chooseGrand(host), "CANCEL").performClick();
        InstrumentView grand = chooseGrandAndDownload(host);
        ShadowLooper.idleMainLooper();
        View progress = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(AppHost.text(progress, "Downloading sounds"));
        assertNotNull(AppHost.text(progress, "File 1 of 1 - please wait\u2026"));

        // Grand is selected only after the download has run.
        assertFalse(grand.isSelected());
        background.runAll();
        assertTrue(new File(MainApp.getInstance().getFilesDir(), "content_ile/inst/Grand.stt").exists());
        // 2017 (download done) chooses it again: 402 once more, and the engine's 404 selects it
        waitFor(() -> { AppHost.idle(Duration.ofMillis(50)); return grand.isSelected(); });
        // Three sends of the same command: the cancelled choice, the confirmed one, and the choice
        // made again after the download.
        assertEquals(3, AppHost.engineCommands().stream().filter("402;3;0.0;0"::equals).count());
        assertEquals(3, host.view(InstrumentStrip.class).selectedParam);
    }

    @Test
    public void withTheContentServerDownTheDownloadOffersRetryOrCancel() throws Exception {
        AppHost host = AppHost.start();
        // With the server down every request fails; the finally block starts it again so later
        // tests find it.
        ShopServer.stop();
        try {
            chooseGrandAndDownload(host);
            waitFor(() -> AppHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "No connection") != null);
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertNotNull(AppHost.text(dialog, "RETRY"));
            AppHost.text(dialog, "CANCEL").performClick();
            ShadowLooper.idleMainLooper();
            // Cancel leaves no file pending and writes no sound file.
            assertTrue(CoreBridge.getInstance().syncManager.pendingFiles.isEmpty());
            assertFalse(new File(MainApp.getInstance().getFilesDir(), "content_ile/inst/Grand.stt").exists());

            // offline the download stops with no retry; when the connection returns it is offered again
            ConnectivityManager connectivity = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The current network is kept so it can be restored after the offline part.
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            shadowOf(connectivity).setActiveNetworkInfo(null);
            chooseGrandAndDownload(host);
            waitFor(() -> AppHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "No connection") != null);
            // Offline, the failure dialog offers no RETRY.
            assertNull(AppHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "RETRY"));
            ShopServer.start();
            shadowOf(connectivity).setActiveNetworkInfo(network);
            // The connectivity broadcast tells the app the network is back; 200 ms later the
            // download is offered again.
            host.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            AppHost.idle(Duration.ofMillis(200));
            assertNotNull(AppHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Download instrument"));
        } finally {
            ShopServer.start();
        }
    }

    /** Chooses Grand in the strip and confirms the download dialog. */
    private static InstrumentView chooseGrandAndDownload(AppHost host) {
        // chooseGrand returns the dialog's decor view, in which the DOWNLOAD button is found and
        // tapped.
        AppHost.text(chooseGrand(host), "DOWNLOAD").performClick();
        return grand(host);
    }

    /** Chooses Grand in the strip: the engine answers 405, and the download dialog shows (returned). */
    private static View chooseGrand(AppHost host) {
        // The dialog shown before the tap lets the check prove that the tap opened a new dialog
        // rather than finding an old one.
        Dialog before = ShadowDialog.getLatestDialog();
        grand(host).performClick();
        AppHost.idle(Duration.ofMillis(200));
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(AppHost.text(dialog, "Download instrument"));
        return dialog;
    }

    private static InstrumentView grand(AppHost host) {
        InstrumentView grand = null;
        // Keeps the last instrument named Grand; null if the strip has none.
        for (InstrumentView instrument : host.view(InstrumentStrip.class).instruments) {
            grand = "Grand".equals(instrument.getPianoName()) ? instrument : grand;
        }
        return grand;
    }

    /**
     * Counts every logged request whose text contains the fragment, so a growing count shows that
     * a new request was served.
     */
    private static int served(String part) {
        return (int) ShopServer.served.stream().filter(entry -> entry.contains(part)).count();
    }

    private static String held(String name) throws Exception {
        // Reads from whatever directory ShopServer.data names at the moment of the call, as UTF-8.
        return new String(Files.readAllBytes(new File(ShopServer.data, name).toPath()), StandardCharsets.UTF_8);
    }
}

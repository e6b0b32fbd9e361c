package com.soltarix.android.nativemenu;

import static com.soltarix.android.AppHost.find;
import static com.soltarix.android.nativemenu.MenuUser.openMenu;
import static com.soltarix.android.nativemenu.MenuUser.tapRow;
import static com.soltarix.android.nativemenu.MenuUser.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soltarix.android.AppHost;
import com.soltarix.android.grandpianofree.MainApp;
import com.soltarix.android.nativemenu.structure.IKMenuActivity;
import com.soltarix.android.utils.config.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** The rules the menu's jobs rest on: which shop rows a purchase state lets through, and the registration redirect. */
@RunWith(RobolectricTestRunner.class)
public class MenuRulesTest {

    /**
     * Electric (wurli, locked) lists wurli; Acoustic (grand) is hidden because grand is free by
     * default.
     */
    @Test
    public void shopPagesListOnlyTheCategoriesAndProductsStillLocked() throws Exception {
        AppHost host = AppHost.start();
        // a shop with two categories: wurli (locked) and grand (free by default)
        File store = new File(new MenuPaths(host.activity).getStoreJsonPath());
        JSONObject json = new JSONObject(Files.readString(store.toPath()));
        // Top-level inapps become rows on the shop page itself, after the category rows. Each
        // category becomes a row that opens a page of its own inapps.
        json.put("inapps", new JSONArray(Arrays.asList("full_version", "rhodes"))).put("categories", new JSONArray()
                .put(new JSONObject().put("name", "Electric").put("image", "wurli.png").put("inapps", new JSONArray(Collections.singletonList("wurli"))))
                .put(new JSONObject().put("name", "Acoustic").put("image", "grand.png").put("inapps", new JSONArray(Collections.singletonList("grand")))));
        // Written before the menu opens, so its shop pages are built from this catalogue.
        Files.writeString(store.toPath(), json.toString());
        IKMenuActivity menu = openMenu(host).get();

        // rhodes and grand are free by default: neither they nor a category of only them show
        tapRow(menu, "Shop");
        assertEquals(Arrays.asList("Show Restore", "Electric", "Full Version"), titles(menu));
        tapRow(menu, "Electric");
        assertEquals(Collections.singletonList("Wurli"), titles(menu));
    }

    @Test
    public void registrationRedirectSavesOnlyACompleteSuccessfulRegistration() {
        AppHost host = AppHost.start();
        IKMenuActivity menu = openMenu(host).get();
        tapRow(menu, "Registration");
        WebView page = find(menu.getWindow().getDecorView(), WebView.class);
        WebViewClient client = shadowOf(page).getWebViewClient();
        Preferences prefs = MainApp.getInstance().settings;

        // a user type the app does not know: nothing happens
        assertTrue(client.shouldOverrideUrlLoading(page, "appevent://PRODREG?USERREQ=GUEST&APPREG=0&UNAME=jane"));
        // No toast was shown earlier in this test, so null means none came.
        assertNull(ShadowToast.getTextOfLatestToast());
        // the server refused (APPREG not 0): the user is told, nothing is saved
        assertTrue(client.shouldOverrideUrlLoading(page, "appevent://PRODREG?USERREQ=EXISTINGUSER&APPREG=1&UNAME=jane"));
        assertEquals("Error during registration. Please retry", ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getUsername());
        assertFalse(prefs.isRegistered());
        // no user name: registered all the same, but no name to open the manual with
        assertTrue(client.shouldOverrideUrlLoading(page, "appevent://PRODREG?USERREQ=EXISTINGUSER&APPREG=0"));
        // APPREG=0 alone sets the registered flag.
        assertTrue(prefs.isRegistered());
        assertNull(prefs.getUsername());
        // a new user: the name is saved without its blanks
        assertTrue(client.shouldOverrideUrlLoading(page, "appevent://PRODREG?USERREQ=NEWUSER&APPREG=0&UNAME=%20jane%20"));
        assertEquals("jane", prefs.getUsername());
    }
}

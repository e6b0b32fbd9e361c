package com.soltarix.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.a.a.a.a.d;
import com.soltarix.android.app.AppConfig;
import com.soltarix.android.grandpianofree.MainApp;
import com.soltarix.android.nativemenu.UnzipPreferences;
import com.soltarix.android.utils.config.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileWriter;
import java.lang.reflect.Field;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreManagerTest {

    private static final String CATALOG = "[{\"code\":\"full_version\"},{\"code\":\"wurli\",\"twincodes\":[\"wurli_old\"]},"
            + "{\"code\":\"rhodes\"},{\"code\":\"grand\"}]";
    private static final String RULES = "{\"default\":[\"rhodes\",\"grand\"],\"full_version_id\":\"full_version\","
            + "\"need_registration\":[\"reg_bonus\"],"
            + "\"bundles\":[{\"name\":\"full_version\",\"items\":[\"rhodes\",\"wurli\",\"grand\"]}],"
            + "\"unlocked_by\":[{\"name\":\"legacy_pack\",\"items\":[\"reg_bonus\"]}]}";

    private Preferences prefs;
    private String prefix;
    private final List<Object> heard = new ArrayList<>();
    private final StoreListener2 listener = new StoreListener2() {
        @Override
        public void onStoreRefreshed() {
        }

        @Override
        public void onItemPurchased(StoreItem updatedItem) {
            heard.add(updatedItem);
        }

        @Override
        public void onStoreReady() {
            heard.add("ready");
        }
    };

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        prefix = AppConfig.getInstance().getSkuPrefix() + ".";
        // the store as the app made it at start, with the app's preferences (the host has the Play
        // billing service, see AppHost)
        prefs = MainApp.getInstance().settings;
        StoreManager.getInstance().attach(listener);

        // the app's start-up unzips the bundled menu in the background and then loads the store:
        // let that finish before the test's catalogue replaces the bundled one
        UnzipPreferences unzip = new UnzipPreferences(context);
        for (int i = 0; i < 500 && (unzip.getNeedUnzip() || !heard.contains("ready")); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(heard.contains("ready"));
        heard.clear();

        String menu = new MenuPaths(context).getMenuPath();
        write(menu + "purchases_catalog.json", CATALOG);
        write(menu + "rules.json", RULES);
    }

    @After
    public void tearDown() {
        d.Service.owned.clear();
    }

    @Test
    public void gateFollowsDefaultsBundlesUnlockedByAndRegistration() throws Exception {
        StoreManager store = StoreManager.getInstance();
        assertTrue(store.getStore() instanceof PlayStore);
        loadStore();

        assertTrue(store.isUnlocked("rhodes"));
        assertFalse(store.isUnlocked("wurli"));
        assertFalse(store.isUnlocked("full_version"));
        assertFalse(store.isUnlocked("reg_bonus"));
        assertFalse(store.isUnlocked("legacy_pack"));

        prefs.saveUsername("pianist");
        assertTrue(store.isUnlocked("reg_bonus"));
        assertTrue(store.isUnlocked("legacy_pack"));

        // the account owns the bundle: the next inventory query reports it, and it grants wurli
        d.Service.owned.add(prefix + "full_version");
        loadStore();
        assertTrue(store.isUnlocked("full_version"));
        assertTrue(store.isUnlocked("wurli"));
    }

    @Test
    public void purchaseEndsUnpaidUnlessTheAccountOwnsTheItem() throws Exception {
        StoreManager store = StoreManager.getInstance();
        loadStore();

        assertNull(purchase("wurli"));
        assertFalse(store.isUnlocked("wurli"));

        // already owned (response 7): the item and its twin code are unlocked
        d.Service.owned.add(prefix + "wurli");
        assertEquals(prefix + "wurli", ((StoreItem) purchase("wurli")).sku);
        assertTrue(store.isUnlocked("wurli"));
        assertTrue(store.findItem("wurli_old").isOwned);
    }

    /* loads catalogue and rules, then waits until every inventory query (the app's own too) answered */
    private void loadStore() throws Exception {
        heard.clear();
        StoreManager.getInstance().loadStoreData(true);
        Field busy = PlayStore.class.getDeclaredField("busy");
        busy.setAccessible(true);
        GenericStore store = StoreManager.getInstance().getStore();
        for (int i = 0; i < 1000 && !(heard.contains("ready") && !busy.getBoolean(store) && store.pendingCodes.isEmpty()); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(heard.remove("ready"));
    }

    /* requests a purchase and waits for its outcome (null when it ends unpaid) */
    private Object purchase(String code) throws InterruptedException {
        heard.clear();
        StoreManager.getInstance().requestPurchase(code);
        for (int i = 0; i < 1000 && !heard.stream().anyMatch(o -> !"ready".equals(o)); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        heard.removeIf("ready"::equals);
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    private static void write(String path, String text) throws IOException {
        try (FileWriter writer = new FileWriter(path)) {
            writer.write(text);
        }
    }
}

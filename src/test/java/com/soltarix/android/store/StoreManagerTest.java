package com.soltarix.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.provider.Settings;

import com.a.a.a.a.d;
import com.soltarix.android.app.AppConfig;
import com.soltarix.android.utils.ServerRequest;
import com.soltarix.android.utils.config.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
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
    public void setUp() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.instance = new AppConfig(context);
        prefix = AppConfig.getInstance().getSkuPrefix() + ".";
        prefs = new Preferences(context) {};
        // a device always has an ANDROID_ID; the sale-text request carries it
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ServerRequest.init(context);
        ServerRequest.setPreferences(prefs);

        // the device has the Play billing service, so the helper's setup completes
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.android.vending";
        service.serviceInfo.name = "InAppBillingService";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(bind, service);

        String menu = new MenuPaths(context).getMenuPath();
        new File(menu).mkdirs();
        write(menu + "purchases_catalog.json", CATALOG);
        write(menu + "rules.json", RULES);

        StoreManager.init(context);
        StoreManager.getInstance().setup2(prefs);
        StoreManager.getInstance().attach(listener);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        d.Service.owned.clear();
    }

    @Test
    public void gateFollowsDefaultsBundlesUnlockedByAndRegistration() throws InterruptedException {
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
    public void purchaseEndsUnpaidUnlessTheAccountOwnsTheItem() throws InterruptedException {
        StoreManager store = StoreManager.getInstance();
        loadStore();

        store.requestPurchase("wurli");
        assertEquals(1, heard.size());
        assertNull(heard.get(0));
        assertFalse(store.isUnlocked("wurli"));

        // already owned (response 7): the item and its twin code are unlocked
        d.Service.owned.add(prefix + "wurli");
        store.requestPurchase("wurli");
        assertEquals(prefix + "wurli", ((StoreItem) heard.get(1)).sku);
        assertTrue(store.isUnlocked("wurli"));
        assertTrue(store.findItem("wurli_old").isOwned);
    }

    /* loads catalogue and rules, then waits for the inventory query to answer */
    private void loadStore() throws InterruptedException {
        heard.clear();
        StoreManager.getInstance().loadStoreData(true);
        for (int i = 0; i < 200 && !heard.contains("ready"); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(heard.remove("ready"));
    }

    private static void write(String path, String text) throws IOException {
        try (FileWriter writer = new FileWriter(path)) {
            writer.write(text);
        }
    }
}

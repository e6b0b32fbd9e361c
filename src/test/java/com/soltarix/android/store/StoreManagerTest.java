package com.soltarix.android.store;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.a.a.a.a.d;
import com.soltarix.android.AppHost;
import com.soltarix.android.app.AppConfig;
import com.soltarix.android.grandpianofree.MainApp;
import com.soltarix.android.nativemenu.UnzipPreferences;
import com.soltarix.android.utils.config.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileWriter;
import java.lang.reflect.Field;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks which codes the store reports unlocked under a catalogue and rules written over the
 * bundled menu's.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreManagerTest {

    private static final String CATALOG = "[{\"code\":\"full_version\"},{\"code\":\"wurli\",\"twincodes\":[\"wurli_old\"]},"
            + "{\"code\":\"rhodes\"},{\"code\":\"grand\"}]";
    /**
     * Defaults are free; the full_version bundle grants its items; reg_bonus needs a registered
     * user; legacy_pack follows reg_bonus.
     */
    private static final String RULES = "{\"default\":[\"rhodes\",\"grand\"],\"full_version_id\":\"full_version\","
            + "\"need_registration\":[\"reg_bonus\"],"
            + "\"bundles\":[{\"name\":\"full_version\",\"items\":[\"rhodes\",\"wurli\",\"grand\"]}],"
            + "\"unlocked_by\":[{\"name\":\"legacy_pack\",\"items\":[\"reg_bonus\"]}]}";

    private Preferences prefs;
    private String prefix;
    private final List<String> heard = new ArrayList<>();
    private final StoreManagerListener listener = new StoreManagerListener() {
        @Override
        public void onStoreRefreshed() {
        }

        @Override
        public void onItemPurchased(StoreItem updatedItem) {
        }

        @Override
        public void onStoreReady() {
            heard.add("ready");
        }
    };

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Play product ids are this prefix and a dot before the code, e.g. prefix +
        // "full_version".
        prefix = AppConfig.getInstance().getSkuPrefix() + ".";
        // the store as the app made it at start, with the app's preferences (the host has the Play
        // billing service, see AppHost)
        prefs = MainApp.getInstance().settings;
        // Attached before the wait so the start-up load's ready is heard.
        StoreManager.getInstance().attach(listener);

        // the app's start-up unzips the bundled menu in the background and then loads the store:
        // let that finish before the test's catalogue replaces the bundled one
        UnzipPreferences unzip = new UnzipPreferences(context);
        AppHost.waitFor(() -> !unzip.getNeedUnzip() && heard.contains("ready"));
        // Cleared so the first loadStore waits for its own ready only.
        heard.clear();

        String menu = new MenuPaths(context).getMenuPath();
        // Written only after start-up's unzip, which would otherwise replace them.
        write(menu + "purchases_catalog.json", CATALOG);
        write(menu + "rules.json", RULES);
    }

    @Test
    public void gateFollowsDefaultsBundlesUnlockedByAndRegistration() throws Exception {
        StoreManager store = StoreManager.getInstance();
        // busy() reads a private PlayStore field, so the store must be a PlayStore.
        assertTrue(store.getStore() instanceof PlayStore);
        loadStore();

        assertTrue(store.isUnlocked("rhodes"));
        assertFalse(store.isUnlocked("wurli"));
        assertFalse(store.isUnlocked("wurli_old"));
        assertFalse(store.isUnlocked("full_version"));
        assertFalse(store.isUnlocked("reg_bonus"));
        assertFalse(store.isUnlocked("legacy_pack"));

        prefs.saveUsername("pianist");
        // Registration counts at once: no store reload is needed.
        assertTrue(store.isUnlocked("reg_bonus"));
        assertTrue(store.isUnlocked("legacy_pack"));

        // the account owns the bundle: the next inventory query reports it, and it grants wurli
        d.Service.owned.add(prefix + "full_version");
        loadStore();
        assertTrue(store.isUnlocked("full_version"));
        assertTrue(store.isUnlocked("wurli"));
        // owned itself, wurli unlocks its twin code
        d.Service.owned.add(prefix + "wurli");
        loadStore();
        assertTrue(store.isUnlocked("wurli_old"));
    }

    /* loads catalogue and rules, then waits until every inventory query (the app's own too) answered */
    private void loadStore() {
        heard.clear();
        StoreManager.getInstance().loadStoreData(true);
        GenericStore store = StoreManager.getInstance().getStore();
        // Ready alone is not enough: inventory queries, the app's own too, may still answer after
        // it.
        AppHost.waitFor(() -> heard.contains("ready") && !busy(store) && store.pendingCodes.isEmpty());
        assertTrue(heard.remove("ready"));
    }

    /* an inventory query is under way */
    private static boolean busy(GenericStore store) {
        try {
            // Tied to the private field name; a rename makes busy() throw IllegalStateException.
            Field busy = PlayStore.class.getDeclaredField("busy");
            busy.setAccessible(true);
            return busy.getBoolean(store);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(String path, String text) throws IOException {
        try (FileWriter writer = new FileWriter(path)) {
            writer.write(text);
        }
    }
}

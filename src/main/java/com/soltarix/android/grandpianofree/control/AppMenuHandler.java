/*
 * Connects the native menu to the app's store, news, audio demo and activity controller. It does
 * this by implementing MenuApi on top of the shared StoreManager, NewsManager and
 * NativeMenuManager singletons. Purchase requests, restore, the item list and activity results all
 * go to the store. News entries that are not yet seen become menu links, and viewing or closing
 * one marks it seen. One Player per handler plays audio demos and feeds its progress and state
 * back to the menu callbacks. createIntent turns the settings and debug event paths into intents,
 * and the debug intent bundles four reports.
 */
package com.soltarix.android.grandpianofree.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.soltarix.android.dialog.DialogConfig;
import com.soltarix.android.dialog.DialogDebugger;
import com.soltarix.android.dialog.DialogManager;
import com.soltarix.android.dialog.DialogResult;
import com.soltarix.android.grandpianofree.MainApp;
import com.soltarix.android.grandpianofree.SettingsActivity;
import com.soltarix.android.grandpianofree.support.AppPreferences;
import com.soltarix.android.media.Player;
import com.soltarix.android.nativemenu.LinkInfo;
import com.soltarix.android.nativemenu.LocaleStrings;
import com.soltarix.android.nativemenu.NativeMenuManager;
import com.soltarix.android.nativemenu.SettingItem;
import com.soltarix.android.nativemenu.api.MenuApi;
import com.soltarix.android.news.NewsEntry;
import com.soltarix.android.news.NewsManager;
import com.soltarix.android.settings.AppSettings;
import com.soltarix.android.store.GenericStore;
import com.soltarix.android.store.StoreItem;
import com.soltarix.android.store.StoreManager;
import com.soltarix.android.utils.DeveloperDebugActivity;
import com.soltarix.android.utils.ReportBuilder;

import java.util.HashMap;
import java.util.Iterator;

public final class AppMenuHandler implements MenuApi
{
	/**
	 * Created in the constructor and kept for the handler's lifetime, so the debug report can read
	 * the same player that playAudioDemo drives.
	 */
	private Player player;

    /**
     * Forwards each playback event straight to the menu callbacks so the menu can show the demo's
     * progress and play state; idle events are ignored.
     */
    private Player.Listener playerListener = new Player.Listener()
    {
        @Override
        public void onProgress(float value)
        {
            NativeMenuManager.instance.menuCallbacks.setAudioDemoProgress(value);
        }

        @Override
        public void onStatus(boolean isPlaying, String fileName)
        {
            NativeMenuManager.instance.menuCallbacks.setAudioDemoState(isPlaying, fileName);
        }

        @Override
        public void onIdle()
        {
        }
    };

    public AppMenuHandler()
    {
    	player = new Player();
    	// The listener is attached before any playback can start, so no progress or status event
    	// is missed.
    	player.listener = playerListener;
    }

    @Override
    public void init()
    {
        StoreManager.instance.loadStoreData(true);
    }

    @Override
    public void selectMenu(String theme)
    {
        // When in-app purchase is unavailable, a confirmation dialog is shown instead and the
        // purchase is only requested if the user picks OK. Otherwise the theme is requested
        // directly.
        if (AppSettings.instance.isInAppUnavailable())
        {
            // Copied to a final local so the anonymous listener below can capture it.
            final String menu = theme;

            DialogManager.ResultListener listener = new DialogManager.ResultListener()
            {
                @Override
                public void onResult(boolean cancelled, DialogResult result)
                {
                    // Any result other than OK, including a cancel, ends without a purchase
                    // request.
                    if (result.code == DialogResult.ResultCode.OK)
                    {
                        StoreManager.instance.requestPurchase(menu);
                    }
                }
            };

            final int type = 10002;
            final String title = "Attention";
            final String description = "In-app purchase not available at the moment. Simulate product shop and buy item?";

            DialogConfig cfg = new DialogConfig(type, title, description);

            // The button labels follow the locale: Chinese for a Chinese locale, English otherwise.
            String yes = LocaleStrings.isChineseLocale() ? "\u662f" : "Yes";
            cfg.positiveText = yes;
            String no = LocaleStrings.isChineseLocale() ? "\u5426" : "No";
            cfg.negativeText = no;

            DialogDebugger.showDialog(cfg, listener);
            // Returning here keeps the direct request below from running before the user has
            // answered the dialog.
            return;
        }

        StoreManager.instance.requestPurchase(theme);
    }

    @Override
    public void closeNews(int position)
    {
        // Closing and viewing an entry both have the same effect: the position is marked seen.
        NewsManager.instance.markSeen(position);
    }

    @Override
    public HashMap<String,LinkInfo> getActions()
    {
        // Each entry that is not yet seen becomes one link, keyed by its entryId as a string
        // rather than by the news map key. A null map gives an empty result. Example: entries with
        // ids 3 and 7, where 3 is already seen, give the single key "7".
        HashMap<String,LinkInfo> actions = new HashMap<String,LinkInfo>();

        HashMap<String, NewsEntry> entries = NewsManager.instance.entries;
        if (entries != null)
        {
            Iterator<String> iter = entries.keySet().iterator();
            while (iter.hasNext())
            {
                String key = iter.next();
                NewsEntry entry = entries.get(key);
                if (!NewsManager.instance.isSeen(entry.entryId))
                {
                    LinkInfo link = new LinkInfo();
                    link.label = entry.title;
                    link.url = entry.body;
                    link.icon = entry.tag;
                    // position is set to entryId, the same number isSeen tests above.
                    link.position = entry.entryId;

                    actions.put("" + entry.entryId, link);
                }
            }
        }
        return actions;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Activity results are passed through unchanged to the store, which handles them.
        StoreManager.instance.store.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void playAudioDemo(Activity activity, String path)
    {
        player.playback(activity, path);
    }

    @Override
    public void attach(Activity activity)
    {
        MainApp.getInstance().appController.attachActivity(activity);
    }

    @Override
    public void detach(Activity activity, boolean finishing)
    {
        // A true value detaches the activity from the controller and
        // false does nothing.
        if (finishing)
        {
            MainApp.getInstance().appController.detachActivity(activity);
        }
    }

    @Override
    public void release()
    {
        // the menu's restore row: the store asks the billing service again, then the page refreshes
        StoreManager.instance.store.onReset();
        // The page is refreshed after the store reset so the menu redraws from the store's new
        // state.
        NativeMenuManager.instance.menuCallbacks.refreshPage();
    }

    @Override
    public void viewNews(int position)
    {
        NewsManager.instance.markSeen(position);
    }


    @Override
    public Intent createIntent(Activity activity, String path)
    {
        // Matching ignores case. Any path other than the settings and debug events returns null.
        if ("appevent://settings".equalsIgnoreCase(path))
        {
            return new Intent(activity, SettingsActivity.class);
        }
        else if ("appevent://debug".equalsIgnoreCase(path))
        {
            // The four reports go in a fixed order: device info, dialog debugger, media player,
            // then the menu callbacks' own report.
            String[] items = new String[4];

            items[0] = AppSettings.instance.getDeviceInfo();

            // Creates the shared DialogDebugger instance if none exists yet, before its report is
            // requested.
            if (DialogDebugger.instance == null)
            {
                DialogDebugger.instance = new DialogDebugger();
            }
            items[1] = DialogDebugger.getDebugReport();

            // media player state report
            ReportBuilder.getInstance().clear();
            ReportBuilder.getInstance().addSection("MEDIAPLAYER CONFIGURATION", false);
            ReportBuilder.getInstance().addEntry("Current Data Source", player.dataSource);
            ReportBuilder.getInstance().addEntry("Is Playing", "" + player.isPlaying);
            items[2] = ReportBuilder.getInstance().buildHtml();
            items[3] = NativeMenuManager.instance.menuCallbacks.getDebugReport();

            Intent intent = new Intent(activity, DeveloperDebugActivity.class);

            Bundle bundle = new Bundle();
            // The whole array travels in the extras under the key "DEBUG_LOG".
            bundle.putStringArray("DEBUG_LOG", items);
            intent.putExtras(bundle);

            return intent;
        }
        return null;
    }

    @Override
    public HashMap<String, SettingItem> getItems()
    {
        // Builds one setting per non-hidden store item, keyed by item name, so a later item with
        // the same name replaces an earlier one. key carries the price, enabled reflects whether
        // the sku is unlocked, and summary carries the description.
        HashMap<String, SettingItem> result = new HashMap<String, SettingItem>();
        for (StoreItem item : StoreManager.instance.store.getNonHiddenItems())
        {
            {
                SettingItem mi = new SettingItem();
                mi.key = item.price;
                mi.enabled = StoreManager.instance.isUnlocked(item.sku);

                GenericStore store = StoreManager.instance.store;
                // An item is visible only if it is a group and the store marks it visible; an item
                // that only the sales list names is no group.
                mi.visible = item.isGroup ? store.isAnyDependencyUnlocked(item) : false;
                mi.summary = item.description;

                result.put(item.name, mi);
            }
        }
        return result;
    }

    @Override
    public void loadMenus(Context context, String[] menus)
    {
    	// A fresh preferences wrapper is built on each call from the given context, and the menu
    	// array is handed over as is.
    	AppPreferences prefs = new AppPreferences(context);
    	prefs.saveHardwareItems(menus);
	}

}

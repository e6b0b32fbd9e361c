/*
 * Coordinates the app's news. A process-wide instance created by init fetches the app-start item
 * and the news list over HTTP, keeps the entries by id, and drives the unread badge and the
 * app-start surface. attach(Activity) starts the chain: the app-start response sets currentItem,
 * then fetchNews fills the entries and refresh updates the badge and surface. Seen ids live in
 * Preferences, so setStorage must come before any fetch, markSeen or count. The suppressed flag
 * keeps the surface hidden and turns dismissal into a no-op.
 */
package com.soltarix.android.news;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.soltarix.android.app.AppConfig;
import com.soltarix.android.utils.JsonHelper;
import com.soltarix.android.utils.ServerRequest;
import com.soltarix.android.utils.config.ActivityAwareComponent;
import com.soltarix.android.utils.config.Preferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public final class  NewsManager {
    public interface NewsListener {
    }

    /**
     * Set only by init; getInstance returns null before that.
     */
    public static NewsManager instance;

    private final Context context;
    private BadgeView badge;
    public Preferences storage;
    public NewsListener listener;

    /**
     * Keys are entryId as decimal strings, so a later entry with the same id replaces the earlier
     * one.
     */
    public final HashMap<String, NewsEntry> entries;

    public AppStartSurface surface;
    public boolean enabled;
    /**
     * Shared with the app-start handlers, which set it from the server and clear it on dismiss.
     */
    NewsItem currentItem;
    boolean suppressed;

    private ActivityAwareComponent activityTracker;

    public NewsManager(Context context) {
        this.context = context;
        this.entries = new HashMap<String, NewsEntry>();
    }

    public static NewsManager getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance = new NewsManager(context);
    }

    public final void setStorage(Preferences storage) {
        this.storage = storage;
    }

    /**
     * The listener is the app's activity-aware controller, which also tracks the current activity.
     */
    public final void setListener(NewsListener listener) {
        this.listener = listener;
        // Only an ActivityAwareComponent becomes the tracker; any other listener leaves the
        // previous tracker, if there is one, in place.
        if(listener instanceof ActivityAwareComponent) this.activityTracker = (ActivityAwareComponent) listener;
    }

    /**
     * Asks the server for the app-start item; its handler then fetches the news list.
     */
    public final void attach(Activity activity) {
        String url = ServerRequest.buildAppStartUrl();
        AsyncHttpClient client = url.contains("https://") ? new AsyncHttpClient(true, 80, 443) : new AsyncHttpClient();

        client.get(url, new AppStartResponseHandler(this));
    }

    /**
     * A null surface detaches it. An attached surface reports its close to this manager.
     */
    public final void attach(AppStartSurface surface) {
        this.surface = surface;
        // The dismiss handler points back at this manager, so closing the surface clears
        // currentItem here.
        if(surface != null) surface.setCallback(new AppStartDismissHandler(this));

        // Showing at once lets a surface attached after the item arrived display it without
        // waiting for a refresh.
        this.showSurface();
    }

    public final Activity getActivity() {
        if(this.activityTracker != null) return this.activityTracker.getActivity();

        return null;
    }

    private static boolean isPremium() {
        // Without a license object the user counts as not premium, so news is still fetched.
        if(AppConfig.getInstance().license != null) return AppConfig.getInstance().license.isUnlocked();

        return false;
    }

    public final void markSeen(int id) {
        // The list is read, extended if needed and written back on every call, so even an id that
        // is already stored rewrites storage.
        ArrayList<Integer> seenIds = this.storage.getOpenedNewsIds();

        if(!seenIds.contains(id)) {
            seenIds.add(id);
        }

        this.storage.saveOpenedNewsIds(seenIds);
        // After every save, the stored id string is passed to ServerRequest.
        ServerRequest.setDeviceModel(this.storage.getOpenedNewsIdsString());

        String key = String.valueOf(id);
        // Removing the entry takes it out of the unread count at once.
        this.entries.remove(key);
    }

    public final void fetchNews() {
        // Premium users get no news list, so the entries and the badge count stay as they were.
        if(isPremium()) {
            return;
        }

        String url = ServerRequest.buildNewsUrl();
        AsyncHttpClient client = url.contains("https://") ? new AsyncHttpClient(true, 80, 443) : new AsyncHttpClient();

        client.get(url, new AsyncHttpResponseHandler() {
            private void parseResponse(String content) {
                // A body that contains ERROR anywhere is not parsed, and the existing entries are
                // kept.
                if(!content.contains("ERROR")) {
                    NewsEntry[] response = JsonHelper.fromJson(content, NewsEntry[].class);

                    storage.saveOldNewsJson(content);

                    // Entries are merged, not replaced: ids missing from the new list stay in the
                    // map.
                    if(response != null) {
                        int k = 0;
                        while(k < response.length) {
                            NewsEntry next = response[k];
                            String id = "" + next.entryId;
                            entries.put(id, next);
                            ++k;
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                String response = "response: " + error.getMessage();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String newsJson = new String(responseBody, "UTF-8");

                    this.parseResponse(newsJson);
                    storage.saveOldNewsJson(newsJson);

                    return;
                } catch(Exception ex) {
                    // When decoding or parsing fails, the last saved list is parsed instead.
                    this.parseResponse(storage.getOldNewsJson());

                    ex.printStackTrace();
                }
            }
        });
    }

    private void updateBadge() {
        // With three entries, one of whose ids is stored as seen, the count is 2 and the badge is
        // shown with 2.
        boolean badgeVisible = this.countUnseen() > 0;
        int count = this.countUnseen();

        if(this.badge != null) {
            this.badge.setVisibility(badgeVisible ? View.VISIBLE : View.GONE);
            this.badge.setText(count);
        }
    }

    public final boolean isSeen(int entryId) {
        ArrayList<Integer> seenIds = this.storage.getOpenedNewsIds();

        return seenIds.contains(entryId);
    }

    /**
     * Counts entries whose id is not in the stored seen list; isSeen reads storage again for each
     * entry.
     */
    private int countUnseen() {
        int num = 0;

        if(this.entries != null) {
            Set<String> keys = this.entries.keySet();

            for(String key : keys) {
                NewsEntry entry = this.entries.get(key);
                num += this.isSeen(entry.entryId) ? 0 : 1;
            }
        }

        return num;
    }

    public final void refresh() {
        this.updateBadge();

        // Without a current item, the surface visibility is left unchanged.
        if(this.currentItem != null) {
            this.showSurface();
        }
    }

    public final void showSurface() {
        // Suppression and a missing item both hide the surface; only an item that passes
        // tickShowCount is loaded.
        if(!this.suppressed) {
            if(this.currentItem != null && this.surface != null) {
                if(tickShowCount()) {
                    this.surface.setVisibility(View.VISIBLE);
                    this.surface.loadContent(this.currentItem);
                }
                else {
                    this.surface.setVisibility(View.GONE);
                }
            }
            else if(this.surface != null) {
                this.surface.setVisibility(View.GONE);
            }
        }
        else {
            if(this.surface != null) {
                this.surface.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An item with maxShows 0 or less shows every time. For a limited item, the stored counter
     * rises on each call and the item shows only when the counter equals maxShows, after which it
     * resets to 0. With maxShows 2 and a stored count of 0, three calls give no, no, then show.
     */
    private boolean tickShowCount() {
        boolean result = true;

        if(currentItem.maxShows > 0) {
            int oldCount = this.storage.getNewsCount(currentItem.newsId);

            result = oldCount == currentItem.maxShows;

            if(result) {
                this.storage.saveNewsCount(currentItem.newsId, 0);
            }
            else {
                this.storage.saveNewsCount(currentItem.newsId, oldCount + 1);
            }
        }

        return result;
    }
}

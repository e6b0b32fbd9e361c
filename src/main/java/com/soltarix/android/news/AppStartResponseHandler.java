/*
 * Handles the app-start request that NewsManager.attach(Activity) starts. On success it parses the
 * body as one NewsItem into the manager's current item. In every outcome it then fetches the news
 * list. Badge and surface are refreshed only on success and only while an activity is being
 * tracked.
 */
package com.soltarix.android.news;

import com.soltarix.android.utils.JsonHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public final class AppStartResponseHandler extends AsyncHttpResponseHandler {
    final NewsManager manager;

    public AppStartResponseHandler(NewsManager manager) {
        super();

        this.manager = manager;
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        String response = "response: " + error.getMessage();
        // A failed app-start request still loads the news list and leaves the current item as it
        // was.
        manager.fetchNews();
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            String newsJson = new String(responseBody, "UTF-8");
            NewsItem newsItemResponse = JsonHelper.fromJson(newsJson, NewsItem.class);

            // A null parse means there is no item now; the news are fetched all the same.
            this.manager.currentItem = newsItemResponse;
        } catch(Exception ex) {
            // A decoding or parse exception is thrown before the assignment, so the previous
            // current item stays; the news fetch below still runs.
            ex.printStackTrace();
        }

        this.manager.fetchNews();

        if(manager.getActivity() != null) {
            manager.refresh();
        }
    }
}

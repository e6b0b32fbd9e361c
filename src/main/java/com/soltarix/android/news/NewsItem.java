/*
 * Holds the app-start item from the server: page URL, card height, display target and show limit.
 */
package com.soltarix.android.news;

public class NewsItem {
    public int newsId;
    public int height;
    public int maxShows;
    public String url;
    public String target;
}

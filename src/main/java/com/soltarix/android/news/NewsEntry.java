/*
 * Holds one news entry parsed from the news list JSON; NewsManager keys it by entryId.
 */
package com.soltarix.android.news;

public class NewsEntry {
    public int entryId;
    public String tag;
    public String title;
    public String body;
}

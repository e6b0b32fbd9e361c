/*
 * Declares the calls an activity makes on a native menu implementation: setup and release,
 * attaching and detaching an activity, loading and selecting menus, viewing or closing news items
 * by position, playing an audio demo, building launch intents and passing on activity results. The
 * item and action maps are keyed by String.
 */
package com.soltarix.android.nativemenu.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.soltarix.android.nativemenu.LinkInfo;
import com.soltarix.android.nativemenu.SettingItem;

import java.util.HashMap;

public interface MenuApi {
	
	void init();
	void closeNews(int position);
	void release();
	HashMap<String, SettingItem> getItems();
	HashMap<String, LinkInfo> getActions();
	void attach(Activity app);
	void loadMenus(Context context, String[] menus);
	void playAudioDemo(final Activity app, final String path);
	void selectMenu(String name);
	void detach(Activity app, boolean finishing);

	/**
	 * position is passed through as a plain int.
	 */
	void viewNews(int position);
	Intent createIntent(Activity app, String menuFile);
	void onActivityResult(int requestCode, int resultCode, Intent data);
	
}

/*
 * Declares the operations a native menu controller provides: copying asset files, binding and
 * unbinding an IKMenuActivity together with a NativeMenuManager.MenuView, selecting a menu, news
 * actions, audio demo playback, building intents and handling results. isLoaded and isEnabled
 * report its status, and the item and action maps are keyed by String.
 */
package com.soltarix.android.nativemenu.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.soltarix.android.nativemenu.LinkInfo;
import com.soltarix.android.nativemenu.NativeMenuManager;
import com.soltarix.android.nativemenu.SettingItem;
import com.soltarix.android.nativemenu.structure.IKMenuActivity;

import java.util.HashMap;

public interface MenuHandler {
	void copyFiles(Context context, String[] assets);
	void handleResult(int requestCode, int resultCode, Intent data);
	/**
	 * path is passed to playAudioDemo with the calling activity.
	 */
	void playAudioDemo(final Activity app, final String path);
	Intent buildIntent(Activity activity, String menuFile);
	void bindMenu(IKMenuActivity activity, NativeMenuManager.MenuView menuView);
	void select(String menu);
	void closeNews(int position);
	void viewNews(int position);
	void unbindMenu(IKMenuActivity activity, boolean finishing);
	void show();
	boolean isLoaded();
	boolean isEnabled();
	HashMap<String, SettingItem> getItemMap();
	HashMap<String, LinkInfo> getActionMap();
}

/*
 * Declares a menu manager that takes a MenuApi, opens the home, registration and shop screens,
 * refreshes or resets, and shows the audio demo's state and progress.
 */
package com.soltarix.android.nativemenu.api;

import android.app.Activity;

public interface MenuManager {
	void setApi(MenuApi api);
	String getDebugReport();
	void openHome(Activity app);
	void start();
	void refreshPage();
	void setAudioDemoState(boolean isPlaying, String path);
	void setAudioDemoProgress(float progress);
	boolean isActive();
	void reset();
	void refresh();
	void openRegistration(Activity app);
	void openShop(Activity app);
}

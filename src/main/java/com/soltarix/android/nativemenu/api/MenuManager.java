package com.soltarix.android.nativemenu.api;

import android.app.Activity;

/**
 * Controls the lifecycle and display of menus attached to an activity.
 */
public interface MenuManager {
	void setApi(MenuApi api);
	String getMenuPath();
	void attachTo(Activity app);
	void start();
	void stop();
	void setMenuEnabled(boolean enabled, String id);
	void setScale(float scale);
	boolean isActive();
	void reset();
	void refresh();
	void bind(Activity app);
	void unbind(Activity app);
}

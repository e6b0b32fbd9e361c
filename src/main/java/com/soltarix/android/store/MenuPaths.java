/*
 * Builds the folder path that the catalog and rules file names are appended to. The constructor
 * leaves useExternalStorage false in both branches, so paths are rooted in the app's internal
 * files directory.
 */
package com.soltarix.android.store;

import android.content.Context;
import android.os.Environment;

import com.soltarix.android.app.AppConfig;
import com.soltarix.android.app.AppServices;

/* basic common locations proxy */
public final class MenuPaths {
	private boolean useExternalStorage;
	private Context context;

	private String getMenuDirectory() {
		StringBuilder menuPath = new StringBuilder();
		
		/* get path */
		String storagePath = null;
		if (useExternalStorage)
		{
			storagePath = new StringBuilder().append(Environment.getExternalStorageDirectory()).append("/").append(Environment.DIRECTORY_MUSIC).append("/Private ").toString();
		}
		else
		{
			storagePath = new StringBuilder().append(context.getFilesDir().getAbsolutePath()).append("/").toString();
		}
		
		menuPath.append(storagePath).append(AppConfig.instance.getFolderName()).append("/");						

		menuPath.append("Menu/");
	
		return menuPath.toString();
	}
	
	/**
	 * The result has the form <filesDir>/<folder>/Menu/menu/, with the folder taken from
	 * AppConfig; it ends with a slash, so callers append a file name directly.
	 */
	final String getMenuPath()
	{
		return getMenuDirectory() + "menu/";
	}
	
	public MenuPaths(Context context)
	{
		/* use internal memory by default */
		this.context = context;
		useExternalStorage = false;
		
		if (AppServices.getInstance().storage != null)
		{
			useExternalStorage = false;			
		}
	}
}

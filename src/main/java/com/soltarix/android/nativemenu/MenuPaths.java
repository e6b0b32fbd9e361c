package com.soltarix.android.nativemenu;

import android.content.Context;
import android.os.Environment;

import com.soltarix.android.app.AppConfig;
import com.soltarix.android.core.AppInfo;

import java.io.File;

/**
 * Builds the on-disk paths of the menu files
 *
 */
public final class MenuPaths {
    String zipFileName;
    private Context context = null;
    private boolean externalStorage = false;

	public MenuPaths(Context con) {
        zipFileName = String.format("com.soltarix.%s.app.zip", AppInfo.getInstance(con).getAppCode());

		context = con;

		// external storage stays disabled
		if (AppConfig.getInstance().debugConfig != null) {
            AppConfig.getInstance();
            AppConfig.getInstance();
            // externalStorage is false in every case, so buildBaseDir always uses the app's
            // private files dir.
            externalStorage = false;
		}

		createDirectories();
	}

	private String buildBaseDir() {
		StringBuilder builder;
		String separator;
		if (externalStorage) {
			builder = new StringBuilder();
			builder.append(Environment.getExternalStorageDirectory());
			builder.append("/");
			builder.append(Environment.DIRECTORY_MUSIC);
			separator = "/Private ";
		} else {
			builder = new StringBuilder();
			builder.append(context.getFilesDir().getAbsolutePath());
			separator = "/";
		}

		// The app name is a path segment, so renaming the app moves every menu path.
		return builder.append(separator).append(AppInfo.instance.getAppName()).append("/").toString();

	}

	private String buildMenuRootDir() {
		String base = buildBaseDir();
		return base + "Menu/";
	}

	/**
	 * attempt to infer the on-disk location for any given menu-relative url with a small bit fuzziness for handling DPI
	 *
	 *
	 */
	public final String getImagePath(String menuResource) {
		// The extension follows the last dot: "a.b.png" gives name "a.b" and extension "png".
		String[] parts = menuResource.split("\\.");
		String extension;
		if (parts.length == 1) {
			extension = "png";
		} else {
			// everything should have extensions, but...
			extension = parts[parts.length - 1];
		}

		String name = parts.length == 1 ? menuResource : menuResource.substring(0, menuResource.lastIndexOf('.'));
		String menuRoot = getMenuDir();
		// getMenuDir already ends in "/", so this yields a double slash that the file system
		// tolerates.
		String imageRoot = menuRoot + "/Images/";
		String fullName = name + "@2x." + extension;

		File f = new File(imageRoot + fullName);
		if (f.exists()) {
			return imageRoot + fullName;
		}

		return imageRoot + name + "." + extension;
	}

	final void createDirectories() {
		final String menuDir = buildMenuRootDir();
		File dir;

		dir = new File(menuDir);
		dir.mkdirs();

		dir = new File(getZipDir());
		dir.mkdirs();

		dir = new File(getMenuDir());
		dir.mkdirs();
	}

	final void deleteRecursively(File path) {
		if (path.isDirectory()) {
			// list() can return null on I/O error, which would throw here.
			String[] fileAtDir = path.list();

			for (int i = 0; i < fileAtDir.length; i++) {
				File files = new File(path, fileAtDir[i]);

				if (files.isDirectory() == true) {
					deleteRecursively(files);
				} else {
					files.delete();
				}

			}
		}

		// Deletes the directory itself after emptying it, or a plain file directly.
		path.delete();

	}

	/**
	 *
	 * @return the file path of where Zips are stored
	 */
	public final String getZipDir() {

		// Base dir ends in "/", giving ".../AppName//Zip/".
		return buildBaseDir() + "/Zip/";

	}

	/**
	 *
	 * @return the path of the menu zip file
	 */
	public final String getZipFilePath() {
		return getZipDir() + zipFileName;
	}

	/**
	 *
	 * @return the file path of where Menu files are stored
	 */
	public final String getMenuDir() {
		return buildMenuRootDir() + "menu/";
	}

	public final boolean hasMenuFiles() {
		File menuDir = new File(getMenuDir());
		// list() runs twice; a missing directory gives null and false.
		return menuDir.list() != null && menuDir.list().length > 0;
	}

	/**
	 *
	 * @return the path of home json file
	 */
	public final String getHomeJsonPath() {

		return getMenuDir() + "Home.json";
	}

	/**
	 *
	 * @return the path of purchases json
	 */
	public final String getPurchasesCatalogPath() {
		return getMenuDir() + "purchases_catalog.json";
	}



	/**
	 * Gets Store.json file path
	 *
	 * @return path of Store.json
	 */
	public final String getStoreJsonPath() {
        return getMenuDir() + "Store.json";
	}
}

/*
 * Builds the app's storage paths from a base directory, which is external Downloads or the
 * internal files directory depending on AppSettings. All the other paths hang off the content
 * directory beneath it. The constructor removes the base path with File.delete, which succeeds
 * only for a file or an empty directory. It then creates the content, instrument and igr
 * directories. Every getter recomputes its path on each call, so a change to useExternalStorage
 * takes effect on the next call.
 */
package com.soltarix.android.grandpianofree.support;

import android.content.Context;
import android.os.Environment;

import com.soltarix.android.settings.AppSettings;

import java.io.File;

public final class StoragePaths
{
	private Context context;

	public StoragePaths(Context context)
	{
		this.context = context;

		{
			File f = new File(getBaseDir());
			// File.delete leaves a non-empty directory in place and reports failure through its
			// return value, which is ignored here.
			f.delete();
		}

		{
			File f = new File(getContentDir());
			// mkdirs also creates any missing parents and returns false if the directory already
			// exists, which is ignored.
			f.mkdirs();
		}

		{
			File f = new File(getInstDir());
			f.mkdirs();
		}

		{
			File f = new File(getIgrDir());
			f.mkdirs();
		}
	}

	public String getIgrDir()
	{
		// The content dir already ends in a slash, so the result contains a double slash, e.g.
		// ".../content_ile//igr/", which the file system treats as one.
		return getContentDir() + "/igr/";
	}

	public String getInstDir()
	{
		return getContentDir() + "/inst/";
	}

	public String getBaseDir()
	{
		String file = null;

		// External storage gives "<external>/Download/..." style paths; otherwise the base is the
		// absolute path of the app's private files directory.
		if (AppSettings.getInstance(context).useExternalStorage)
		{
			file = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/";
		}
		else
		{
			file = context.getFilesDir().getAbsolutePath() + "/";
		}
		return file;
	}

	public String getContentDir()
	{
		String baseDir = getBaseDir();

        AppSettings.getInstance(context);
		return baseDir + "content_ile/";
	}

	public String getListingFile()
	{
		return getContentDir() + "listing.txt";
	}

	public String getTokenFile()
	{
		// A fixed file name under the content directory; the leading slash again yields a double
		// slash.
		return getContentDir() + "/4f60425dee443882810e0a7511b7be7e";
	}

}

/*
 * Extracts a menu zip archive into a target folder on a background thread and hands the Boolean
 * result to a listener on the UI thread. The constructor first scans the archive's entries to
 * adjust the target folder, then doInBackground extracts and onPostExecute reports.
 */
package com.soltarix.android.nativemenu;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class UnzipTask extends AsyncTask {
    private String menuPath;
    private String zipPath;
    private UnzipListener listener;

    public UnzipTask(String zipPath, String menuPath, UnzipListener listener) {
        this.listener = listener;
        this.zipPath = zipPath;
        this.menuPath = menuPath;

        // The scan runs on the constructing thread. When an entry is exactly "menu/", every
        // "menu/" in the target path is removed, so "/data/files/menu/" becomes "/data/files/" and
        // the archive's own folder supplies that level. If the archive can't be opened, the path
        // stays as given.
        try {
            ZipFile zipInfo = new ZipFile(zipPath);
            Enumeration entries = zipInfo.entries();
            while (entries.hasMoreElements()) {
                String entryName = ((ZipEntry) entries.nextElement()).getName();
                int numSlashes = entryName.split("/").length;
                // the archive already holds a top-level "menu/" folder: drop it from the target path
                if (!entryName.equals("__MACOSX/") && 
                		numSlashes == 1 &&
                		entryName.equals("menu/")) {
                    this.menuPath = menuPath.replace(entryName, "");
                }
            }
            zipInfo.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return ZipExtractor.unzip(menuPath, zipPath);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean unzipped = (Boolean) result;

        if(listener!=null){
            listener.onUnzipResult(unzipped);
        }
    }
    
    public interface UnzipListener{
    	void onUnzipResult(boolean result);
    }
}

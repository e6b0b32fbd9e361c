/*
 * Keeps a local menu archive in step with the server's copy and tells a listener when the menu can
 * be used. checkForUpdate fetches a JSON reply with the expected MD5 and URL, compares the MD5
 * with the zip on disk, and downloads a new zip only on a mismatch. A verified download sets the
 * unzip flag in prefs. startUnzipIfNeeded later empties and refills the menu folder from the zip,
 * and copyFromAssets seeds the zip from the app's assets when none exists. Failures end in
 * notifyReady, so the menu already present stays in use.
 */
package com.soltarix.android.nativemenu;

import android.content.Context;
import android.text.TextUtils;

import com.soltarix.android.app.AppConfig;
import com.soltarix.android.utils.FileJsonUtils;
import com.soltarix.android.utils.ServerRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateManager{
	public interface UpdateListener{
		void onReady();
		void onDownloadComplete();
		void onUnzipped();
		void onMenuReady();
	}
	Context context;
	private AsyncHttpClient httpClient;
	UpdateListener listener;
	MenuPaths fileHelper;
	UnzipPreferences prefs;
	MenuInfo menuInfo;
	
	/**
	 * checkForUpdate sets this to 1 while a check runs and to 3 once the menu is current or
	 * freshly downloaded. At 3, further checks return at once.
	 */
	int state; // 0 - nothing 1 - update 3 - ready
	
	public UpdateManager(Context context) {
		this.context = context;
		this.menuInfo = new MenuInfo();
		fileHelper = new MenuPaths(this.context);
		prefs = new UnzipPreferences(context);
		state = 0;
	}
	
	private boolean isReady(){
		return state == 3;
	}
	
	/**
	 * Hashes the zip on disk and compares the result case-insensitively. A missing file, an empty
	 * expected hash or a failed hash all count as no match.
	 */
	private boolean md5zipFileMatches(String md5){
		File zipFile = new File(fileHelper.getZipFilePath());
		String zipMd5;
		if (zipFile.exists() && !TextUtils.isEmpty(md5) && (zipMd5 = HashUtils.md5OfFile(zipFile)) != null) {
			return zipMd5.equalsIgnoreCase(md5);
		}
		return false;
	}
	
	public final void checkForUpdate() {		
		if (AppConfig.getInstance().delegate != null) {
			AppConfig.getInstance();
		}
		
		if(isReady()){
			return;
		}
		
		state = 1;
		
		httpClient = new AsyncHttpClient();
		final String url = ServerRequest.buildIapMenuUrl();
		httpClient.get(url, new TextHttpResponseHandler() {
			@Override
			public final void onSuccess(int statusCode, Header[] headers, String str) {
				try {
					JSONObject json = new JSONObject(str);
					menuInfo.appMd5 = json.optString("appmd5");
					menuInfo.appUrl = json.optString("appurl");
					
					// optString yields "" for a missing key, so an absent value and "-" both land
					// here. state moves to 3 only when a listener is set.
					if(menuInfo.appMd5 == null || menuInfo.appMd5.equals("") || menuInfo.appMd5.equals("-")){
						// no menu published on the server: use what is already there
						if(listener != null){
							state = 3;
							listener.onMenuReady();
						}
						
						return;
					}
					
					boolean md5Matched = md5zipFileMatches(menuInfo.appMd5);
					if (md5Matched) {
						if(listener!=null ){
							state = 3;
							listener.onMenuReady();
						}
					}else{
						MenuDownloader downloader = new MenuDownloader(context, new MenuDownloader.DownloadListener() {
							
							@Override
							public void onSuccess() {
								// The file is hashed again after writing. A download whose hash
								// differs is deleted rather than flagged for unzip, and readiness
								// is reported with the old menu.
								if (!md5zipFileMatches(menuInfo.appMd5)) {
									new File(fileHelper.getZipFilePath()).delete();
									notifyReady();
									return;
								}
								prefs.setNeedUnzip(true);
								state = 3;
								if(listener != null) listener.onDownloadComplete();
							}
							
							@Override
							public void onProgress(long progress, long total) {
								new StringBuilder("UpdateManager - onDownloadProgress ").append((progress*100)/total).append("%");
							}
							
							@Override
							public void onFailure() {
								notifyReady();
							}
						});
						
						// Writes to the same zip path that md5zipFileMatches reads.
						downloader.download(menuInfo.appUrl, fileHelper.getZipFilePath());
					}

				}catch(org.json.JSONException t){
					t.printStackTrace();
					notifyReady();
				}
			}
			
			@Override
			public final void onFailure(int statusCode, Header[] headers, String content, Throwable t) {
				new StringBuilder("UpdateManager - Menu.zip not downloaded, error: ").append(t.getMessage()).append(", response: ").append(content);
				// The menu already on disk stays in use, so readiness is reported as after any
				// other failed download.
				notifyReady();
			}
		});
	}
	
	/**
	 * Copies the bundled zip asset into place only when no zip exists yet, and marks it for unzip.
	 * Returns false when a zip is already present, when the copy fails or when an IOException
	 * occurs.
	 */
	final boolean copyFromAssets(){
		if(new File(fileHelper.getZipFilePath()).exists() == false){
			try {
				String zipPath = fileHelper.getZipFilePath();

				File cacheFile = new File(zipPath);
				if ( !(new File(fileHelper.getZipDir()).exists()) ) {
					new File(fileHelper.getZipDir()).mkdirs();
				}
				InputStream open = context.getAssets().open(fileHelper.zipFileName);
				if(open == null) {
					return false;
				}
				
				if(!FileJsonUtils.copyStream(open, cacheFile)) {
					return false;
				}
				prefs.setNeedUnzip(true);
				return true;
			} catch (IOException e) {
			}
			
		}else{
			return false;
		}
		
		return false;
	}
	
	public final void startUnzipIfNeeded(){
		// Extraction happens only when the flag is set. If the flag is clear but menu files are
		// missing, neither branch runs and no callback fires.
		if (prefs.getNeedUnzip() == true || fileHelper.hasMenuFiles() == false) {
			if(prefs.getNeedUnzip()) {
				String zipFilePath = fileHelper.getZipFilePath();
				String menuPath = fileHelper.getMenuDir();
				
				// The old menu folder is removed and rebuilt before extraction, so files absent
				// from the new archive do not remain.
				fileHelper.deleteRecursively(new File(menuPath));
				fileHelper.createDirectories();
				
				new UnzipTask(zipFilePath, fileHelper.getMenuDir(), new UnzipTask.UnzipListener() {
					@Override
					public void onUnzipResult(boolean success) {
						// The flag is cleared only on success, so a failed extraction runs again
						// on the next call. Failure sends no callback.
						if(success){
							prefs.setNeedUnzip(false);
							new StringBuilder("UpdateManager - ").append(fileHelper.getZipFilePath()).append(" unzipped");
							notifyReady();
							if (listener != null) {
								listener.onUnzipped();	
							}
						}else{
							if(listener != null){
								new StringBuilder("UpdateManager - Error during unzip ").append(fileHelper.zipFileName);
							}
						}
					}
				}).execute();
				
				new StringBuilder("UpdateManager - start unzip ").append(fileHelper.getZipFilePath()).append("...");
			}
		} else {
			notifyReady();
		}
	}
		
	/**
	 * Reports readiness through onReady.
	 */
	protected final void notifyReady(){
		if(listener!=null){
			listener.onReady();
		}
	}
}

/*
 * Downloads one file over HTTP with an asynchronous client and saves the whole response body at a
 * given path, passing progress, success or failure to a single listener. download builds a
 * DownloadResponseHandler bound to the target path and the accepted content types, and the client
 * later calls that handler's onProgress, onSuccess or onFailure. With a null listener every event
 * is dropped.
 */
package com.soltarix.android.nativemenu;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

public final class MenuDownloader {
	Context context;
	int downloadId;
	private DownloadListener listener;
	AsyncHttpClient httpClient;

	/**
	 * The handler is built with the static contentTypes list, and the whole body arrives in memory
	 * as one byte array before onSuccess writes it out.
	 */
	final class DownloadResponseHandler extends BinaryHttpResponseHandler{
		private final String filePath;
		private DownloadResponseHandler(String[] contentTypes, String filePath) {
			super(contentTypes);
			this.filePath = filePath;
		}
		
		@Override
		public final void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
			if (listener != null) {
				listener.onFailure();
			}
		}
		
		@Override
		public final void onProgress(long progress, long total) {
			if (listener != null) {
				listener.onProgress(progress, total);
			}
		}
		
		@Override
		public final void onSuccess(int statusCode, Header[] headers, byte[] data) {
			// Success is reported only after the bytes are written and the stream is closed. A
			// file that cannot be opened or written turns the download into onFailure instead.
			try {
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(filePath));
				try {
					out.write(data);
					out.flush();
				} finally {
					out.close();
				}
				
				if (listener != null) {
					listener.onSuccess();
				}
				
			} catch (FileNotFoundException e) {
				if (listener != null) {
					listener.onFailure();
				}
				
			} catch (IOException e) {
				if (listener != null) {
					listener.onFailure();
				}
				
			}
		}
	} 
	
	public interface DownloadListener {
		void onSuccess();
		void onProgress(long progress, long total);
		void onFailure();
	}
	
	public MenuDownloader(Context context, DownloadListener listener){
		this.context = context;
		this.listener = listener;
	}
	
	static String[] contentTypes = new String[] {
		"application/octet-stream",
		"text/xml",
		"application/zip",
		"application/x-javascript"
	};
	
	
	public void download(String url, String filePath){
		this.downloadId = 0;
		
		httpClient = new AsyncHttpClient();
	    RequestParams params = new RequestParams();
	    // A null or empty url returns before any request starts, so the listener never hears back.
	    if (url == null || url.isEmpty()) return;
		BinaryHttpResponseHandler handler = new DownloadResponseHandler(contentTypes, filePath);
		httpClient.get(context, url, params, handler);
	}
}

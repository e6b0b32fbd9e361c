/*
 * Shows configuration log lines, passed in the launching intent under DEBUG_LOG, as an HTML page
 * in a full-screen WebView below a fixed explanatory header. The action bar's home button goes
 * back.
 */
package com.soltarix.android.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class DeveloperDebugActivity extends Activity {
	
	private WebView webView;
	private String[] logLines;
	private RelativeLayout root;
	
	private void renderLog() {
		if (logLines != null) {
			// Without the extra nothing is loaded and the WebView stays blank. Each line goes in
			// as HTML as it stands, with a divider between lines but none after the last.
			String html = "This list shows the status of the application configuration. " +
					"They are marked with (DEBUG) variables in debug, " +
					"(SIMULATE MODULE) variables in debug in a separate module, " +
					"(MISSING) variables with a value REQUIRED that are not found. " +
					"Fill the values \u200b\u200brequired for the proper functioning of application." +
					"<br><br>";
			
			for (int i = 0; i < logLines.length; i++) {
				html += logLines[i];
				if (i < logLines.length-1) {
					html += "<p>------------------------------------------</p>";
				}
			}
			
		    webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle b = getIntent().getExtras();
		if (b != null) {
			logLines = b.getStringArray("DEBUG_LOG");
		}
		
		root = new RelativeLayout(this);
		root.setBackgroundColor(Color.WHITE);
		setContentView(root);
		
		webView = new WebView(this);
		root.addView(webView);
		
		if (getActionBar() != null) {
			getActionBar().setTitle("Developer debug");
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		renderLog();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
	    switch (item.getItemId()) {
		    // Home acts like the back key, and the superclass result is still returned.
		    case android.R.id.home:{
		    	this.onBackPressed();
		    }
		}
	    return super.onOptionsItemSelected(item);
	}

}

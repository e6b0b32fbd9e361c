/*
 * A dimmed overlay holding two transparent WebViews: a card sized by the item's height, and a full
 * view that covers the surface for INYOURFACE items. loadContent picks a view, loads the item's
 * URL and starts a ten-second countdown. The surface closes through dismiss on a tick, a load or
 * SSL error, or any link navigation. dismiss stops the countdown and calls the listener given to
 * setCallback.
 */
package com.soltarix.android.news;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.soltarix.android.utils.CountdownTimer;

public class AppStartSurface extends RelativeLayout implements CountdownTimer.TickListener {
    /**
     * Held while a countdown runs and dropped by stopTicker, so the next loadContent starts a
     * fresh one.
     */
    private CountdownTimer ticker;
    private DismissListener dismissListener;

    public static interface DismissListener {
        public void onDismiss();
    }

    private WebView cardWebView;
    private WebView fullWebView;

    public AppStartSurface(Context context) {
        super(context);

        setupWebViews();
    }

    public AppStartSurface(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupWebViews();
    }

    public AppStartSurface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setupWebViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AppStartSurface(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setupWebViews();
    }

    private void setupWebViews() {
        // In the layout editor nothing is built, so both WebView fields stay null there.
        if(!isInEditMode()) {
            LayoutParams cardParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            this.cardWebView = new WebView(this.getContext());
            this.cardWebView.setLayoutParams(cardParams);
            this.addView(this.cardWebView);
            this.cardWebView.getSettings().setJavaScriptEnabled(true);
            // With caching off, every load fetches the item's page again.
            this.cardWebView.getSettings().setAppCacheEnabled(false);
            this.cardWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            this.cardWebView.setWebViewClient(new AppWebViewClient());
            // Console messages from the page are swallowed.
            this.cardWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onConsoleMessage(String message, int lineNumber, String sourceID) {

                }
            });
            this.cardWebView.setBackgroundColor(Color.TRANSPARENT);
            this.cardWebView.setOverScrollMode(OVER_SCROLL_NEVER);

            // The full view fills the surface and is added after the card, so it draws on top of
            // it while it is shown.
            LayoutParams newsParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            this.fullWebView = new WebView(this.getContext());
            this.fullWebView.setLayoutParams(newsParams);
            this.addView(this.fullWebView);
            this.fullWebView.getSettings().setJavaScriptEnabled(true);
            this.fullWebView.getSettings().setAppCacheEnabled(false);
            this.fullWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            this.fullWebView.setWebViewClient(new AppWebViewClient());
            this.fullWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onConsoleMessage(String message, int lineNumber, String sourceID) {

                }
            });
            this.fullWebView.setBackgroundColor(Color.TRANSPARENT);
            this.fullWebView.setOverScrollMode(OVER_SCROLL_NEVER);

            // A ViewGroup skips its own drawing by default; this turns drawing on for the surface.
            this.setWillNotDraw(false);
        }
    }

    /**
     * Turns page errors and navigation into a close of the surface.
     */
    final class AppWebViewClient extends WebViewClient {
        private void hideAndNotify() {
            stopTicker();
            dismiss();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            this.hideAndNotify();
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
            // Cancelling refuses the page whose certificate failed, and the surface closes.
            handler.cancel();
            this.hideAndNotify();
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // The close URL and every other navigation both end in dismiss, which already stops
            // the countdown, so both branches close the surface the same way.
            if(url != null) {
                if(url.equalsIgnoreCase("appevent://closebrowser")) {
                    this.hideAndNotify();
                }
                else {
                    dismiss();
                }
            }

            // The default result lets the WebView go on loading the URL itself, even though the
            // surface has been dismissed.
            return super.shouldOverrideUrlLoading(webView, url);
        }
    }

    private void stopTicker() {
        if(this.ticker != null) {
            // Raises the countdown's stopped flag; the reference is dropped either way.
            this.ticker.stopped = true;
        }

        this.ticker = null;
    }

    private void dismiss() {
        this.stopTicker();

        if(dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    public final void loadContent(NewsItem item) {
        // Items without a URL are ignored, so any running countdown and the current visibility
        // stay as they were.
        if(item == null || item.url == null) return;

        // A translucent black backdrop dims what lies behind the web content.
        this.setBackgroundColor(Color.parseColor("#40000000"));

        // The full view covers the card, so it shows only for its own items.
        if(item.target != null && item.target.equalsIgnoreCase("INYOURFACE")) {
            this.fullWebView.setVisibility(VISIBLE);
            this.fullWebView.loadUrl(item.url);
        }
        else {
            this.fullWebView.setVisibility(GONE);
            this.cardWebView.loadUrl(item.url);
            // The card's height is taken from the item in pixels, as LayoutParams use them; its
            // width stays wrap_content.
            this.cardWebView.getLayoutParams().height = item.height;
        }

        // A countdown that is already running is kept, so reloading does not extend the ten
        // seconds.
        if(this.ticker == null) {
            this.ticker = CountdownTimer.create(this, 10 * 1000);
            this.ticker.start();
        }
    }

    private int lastWidth;
    private int lastHeight;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = right - left;

        // Redraws only when the width changes; the height is recorded only along with it.
        if(this.lastWidth != width) {
            this.lastWidth = width;
            this.lastHeight = bottom - top;
            this.invalidate();
        }
    }

    @Override
    public void onTick() {
        // When the countdown fires, the surface closes just as it does on a close link.
        this.dismiss();
    }

    public void setCallback(DismissListener listener) {
        this.dismissListener = listener;
    }
}

/*
 * Shows menu pages in a WebView and handles the app's custom link schemes (appevent, appurl,
 * browser/url/http and store links) as native actions. The page code passed to get() is stored in
 * the arguments. It is parsed again on every onResume and refreshPage, so the initial page and the
 * links the page clicks share one dispatch path, parseURL. A connectivity receiver is registered
 * in onResume and unregistered in onPause. It keeps mConnectionState and re-parses the page when
 * the state flips, unless the current page is local. updateGUIVisibility picks the WebView, a
 * loading message or an offline message from mLocalPage and mConnectionState, and onCreateView
 * must run first because it builds the views and receiver the other methods use.
 */
package com.soltarix.android.nativemenu.structure;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soltarix.android.nativemenu.ColorUtils;
import com.soltarix.android.nativemenu.EventRouter;
import com.soltarix.android.nativemenu.LinkOpener;
import com.soltarix.android.nativemenu.LocaleStrings;
import com.soltarix.android.nativemenu.MenuPaths;
import com.soltarix.android.nativemenu.NativeMenuManager;
import com.soltarix.android.nativemenu.ToastUtils;
import com.soltarix.android.nativemenu.UnzipPreferences;
import com.soltarix.android.nativemenu.UserTypes;
import com.soltarix.android.utils.ScreenScaler;
import com.soltarix.android.utils.ServerRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

/**
 * Overrides AbsBaseFragment's refreshPage, which here reads the page code from the arguments again
 * and dispatches it.
 */
public class FragmentWebview extends AbsBaseFragment {
    /**
     * Base context of the host activity, set in setupGUI. It is used for colors, preferences and
     * error toasts.
     */
    private Context mContext;

    private WebView mWebView;

    private TextView mPleaseAttempt;
    private TextView mPleaseRequestConnection;

    private RelativeLayout mRoot;
    /**
     * Page code last read by populatePage; it is parsed as a URL, so a plain name with no scheme
     * and authority does nothing.
     */
    private String mPageCode;

    /**
     * True when the last page loaded by manageAppUrl or manageAppEvent has no "http" in its URL.
     * Local pages are always shown and ignore connectivity broadcasts.
     */
    private boolean mLocalPage;
    /**
     * Last known network state, seeded in onCreateView and then changed only by the receiver.
     */
    private boolean mConnectionState;

    private ConnectionBroadcastReceiver mReceiver;

    /**
     * The CURRENT_FRAGMENT key written here must match the one populatePage reads back.
     */
    public static FragmentWebview get(final String pageCode)
    {
        final FragmentWebview frag = new FragmentWebview();
        final Bundle b = new Bundle ();
        b.putString("CURRENT_FRAGMENT", pageCode);
        frag.setArguments(b);
        return frag;
    }

    /**
     * Returns null when another activity hosts the fragment, so every caller checks before calling
     * setLoading.
     */
    private IKMenuActivity getMenuActivity(){
        if(getActivity() instanceof IKMenuActivity)
            return (IKMenuActivity)getActivity();
        else
            return null;
    }

    /**
     * Returns false when detached from an activity, when there is no active network, or when that
     * network is not connected.
     */
    private boolean isConnected() {
        if(getActivity() != null) {
            ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null && info.isConnected())
                return true;
        }
        return false;
    }

    /**
     * Only a change of state acts. For example, with the stored state true and no network left,
     * newState is false, the state is stored, a disconnect toast shows and the page is parsed
     * again. On a local page it returns before storing the new state.
     */
    public class ConnectionBroadcastReceiver extends BroadcastReceiver
    {
        public void onReceive (Context context , Intent intent) {
            boolean newState = isConnected();
            if (mLocalPage)
                return;

            if(mConnectionState != newState) {
                mConnectionState = newState;
                if (mConnectionState) {
                    Toast.makeText(context, LocaleStrings.isChineseLocale()?"连接到网络":"Connected to Internet", Toast.LENGTH_LONG).show();
                    refreshPage();
                } else {
                    Toast.makeText(context, LocaleStrings.isChineseLocale()?"断开网络":"Disconnected to Internet", Toast.LENGTH_LONG).show();
                    refreshPage();
                }
            }
        }
    }

    class GlobalMenuWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url) {
            if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isFinishing()) {
                if (parseURL(url)) {
                    return true;
                }
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        /**
         * Shows the WebView only while online. Then, with a live activity, it clears the loading
         * state, sets page globals and calls the page's populate_page and initOld functions in
         * that order.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            mWebView.setVisibility(isConnected()?View.VISIBLE:View.GONE);
            if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isFinishing()) {
                updateGUIVisibility(url, true);
                // Uses the country of the configured locale; for example "US" gives
                // javascript:app_country = 'US';.
                String js = String.format("javascript:app_country = '%s';",getResources().getConfiguration().locale.getCountry());
                // evaluateJavascript exists from KitKat on; older versions run the same snippets
                // as javascript: URLs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.evaluateJavascript("javascript: debug_mode = false;", null);
                    view.evaluateJavascript(js, null);
                    view.evaluateJavascript("javascript: populate_page();", null);
                    view.evaluateJavascript("javascript: initOld();", null);
                } else {
                    view.loadUrl("javascript: debug_mode = false;");
                    view.loadUrl(js);
                    view.loadUrl("javascript: populate_page();");
                    view.loadUrl("javascript: initOld();");
                }
            }
        }
    }

    /**
     * Without arguments nothing is loaded and the views keep their current state.
     */
    private void populatePage() {
        final Bundle b = getArguments();
        if (b != null) {
            mPageCode = b.getString("CURRENT_FRAGMENT");
            parseURL(mPageCode);
        }
    }

    /**
     * Links containing either close marker send the home event and count as handled. Every other
     * link is reopened by LinkOpener, and its result becomes the override answer.
     */
    private boolean manageURL(Uri uri)
    {
        String url = uri.toString();
        if (url.contains("http://closehttp") || url.contains("closebrowser")) {
            EventRouter.instance.handleEvent("appevent://home", true);
            return true;
        } else {
            // Only the scheme changes: browser:// and url:// links open as http://.
            Uri real = uri.buildUpon().scheme("http").build();
            return LinkOpener.openUri(getActivity(), real);
        }
    }

    private boolean manageAppUrl(Uri uri) {
        String authority = uri.getAuthority();
        if("Credits.html".equals(authority)) {
            String localUrl = null;
            final MenuPaths paths = new MenuPaths ( getActivity() );
            String creditsPath = paths.getMenuDir()+"Credits.html";
            File f =  new File(creditsPath);
            if (f.exists()) {
                localUrl = "file://"+creditsPath;
            } else {
                creditsPath = paths.getMenuDir()+"Credits.html".toLowerCase();
                f = new File(creditsPath);
                if (f.exists()) {
                    localUrl = "file://"+creditsPath;
                } else {
                    creditsPath += " not found";
                }
            }
            // With no credits file in the menu folder the page stays as it is.
            if (localUrl != null) {
                mLocalPage = ! ( localUrl.contains ("http") );
                updateGUIVisibility(localUrl, false);
                mWebView.loadUrl(localUrl);
            }
        }
        return false;
    }

    /**
     * account and usermanual take their URL from ServerRequest, set mLocalPage and the views, then
     * load it only while mConnectionState is true. closebrowser finishes the host activity.
     * PRODREG is the only authority whose result is passed on, from parseAccountInfo.
     */
    private boolean manageAppEvent(Uri uri) {
        String authority = uri.getAuthority();
        if("account".equals(authority)) {
            String url = ServerRequest.buildRegistrationUrl();
            mLocalPage = ! ( url.contains ("http") );
            updateGUIVisibility(url, false);
            mWebView.loadUrl(mConnectionState ? url : null);
            return false;
        } else if(authority.equals("PRODREG")) {
            return parseAccountInfo(uri);
        } else if(authority.equals("closebrowser")) {
            getActivity().finish();
        } else if(authority.equals("usermanual")) {
            String url = ServerRequest.buildUserManagementUrl();
            mLocalPage = ! ( url.contains ("http") );
            updateGUIVisibility(url, false);
            mWebView.loadUrl(mConnectionState ? url : null);
        }
        return false;
    }

    /**
     * Reads the PRODREG query. IKFBNAMES carries a |-separated list, Base64-encoded or raw, that
     * is passed to copyFiles; USERREQ, APPREG and UNAME drive registration. It returns true on
     * every path, so the WebView never loads this link.
     */
    private boolean parseAccountInfo(Uri uri) {
        String defaultError = "Error during registration, missing parameters: ";
        // Names of missing parameters are appended to this text. For example, with USERREQ and
        // APPREG absent it ends as "...missing parameters: USERREQ, APPREG, ".
        String error = defaultError;

        new StringBuilder ( "parseAccountInfo = " ).append( uri.toString() );

        boolean errors = false;
        int appreg = 0;
        String credParam = uri.getQueryParameter("IKFBNAMES");
        if (credParam != null && !credParam.isEmpty()) {
            String credentials;
            try {
                // Base64 DEFAULT decoding throws IllegalArgumentException on bad input, which
                // sends control to the raw-parameter fallback below.
                credentials = new String(android.util.Base64.decode(credParam, android.util.Base64.DEFAULT), "UTF-8");
                if (credentials != null && !credentials.isEmpty()) {
                    // Create a string array containing the credentials.
                    String[] credentialsArray = credentials.split(Pattern.quote("|"));
                    NativeMenuManager.instance.menuCommands.copyFiles(getActivity(), credentialsArray);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException bae) {
                bae.printStackTrace();
                // Not Base64: fall back to the raw parameter.
                try {
                    if (credParam != null && !credParam.isEmpty()) {
                        // Pattern.quote is needed because split takes a regex, and a bare | would
                        // match the empty string and split between every character.
                        String[] credentialsArray = credParam.split(Pattern.quote("|"));
                        NativeMenuManager.instance.menuCommands.copyFiles(getActivity(), credentialsArray);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        String usuario = uri.getQueryParameter("USERREQ");
        if(usuario == null) {
            error += "USERREQ" + ", ";
            errors = true;
        }

        try{
            // parseInt throws for a null or non-numeric value, and that is recorded as a missing
            // parameter.
            appreg = Integer.parseInt((uri.getQueryParameter("APPREG")));
        } catch(Exception e){
            error += "APPREG" + ", ";
            errors = true;
        }

        String uname = uri.getQueryParameter("UNAME");
        if(uname == null) {
            error += "UNAME" + ", ";
            errors = true;
        }

        // Only the two known user types act. An APPREG of 0 shows the success toast, saves a
        // non-blank trimmed username and marks the app registered once. Any other number shows the
        // retry toast.
        if(usuario != null && (usuario.equals(UserTypes.EXISTING_USER) || usuario.equals(UserTypes.NEW_USER))) {
            UnzipPreferences prefs = new UnzipPreferences(mContext);
            if(appreg == 0) {
                Toast.makeText(getActivity(), (LocaleStrings.isChineseLocale()? "已注册成功":"Application registered"), Toast.LENGTH_LONG).show();
                if(uname != null && !uname.trim().equals("")) {
                    prefs.saveUsername(uname.trim());
                }
                if(!prefs.isRegistered()) {
                    prefs.markRegistered();
                }
            } else {
                Toast.makeText(getActivity(), (LocaleStrings.isChineseLocale()? "注册出错，请重试":"Error during registration. Please retry"), Toast.LENGTH_LONG).show();
            }
        }

        // The missing-parameter toast is shown in addition to any registration toast above.
        if (errors) {
            ToastUtils.showToast(mContext, error);
        }

        return true;
    }

    /**
     * Needs both a scheme and an authority. Checks run in order: appevent, appurl, store links by
     * substring, then browser/url/http. Any other scheme, such as https or file, returns false, so
     * the WebView loads it itself.
     */
    private boolean parseURL(String url) {
        if(url!=null) {
            Uri uri = Uri.parse(url);
            if(uri != null) {
                String scheme = uri.getScheme();
                String authority = uri.getAuthority();
                if(scheme != null && authority!= null) {
                    if(scheme.equals("appevent")) {
                        return manageAppEvent(uri);
                    } else if(scheme.equals("appurl")) {
                        return manageAppUrl(uri);
                    } else if (url.contains("market://details?id=") || url.contains("samsungapps://ProductDetail/")) {
                        // Store links are passed on unchanged, with no scheme rewrite.
                        Uri real = Uri.parse (url);
                        return LinkOpener.openUri(getActivity(), real);
                    } else if(scheme.equals("browser") || scheme.equals("url") || scheme.equals("http")) {
                        return manageURL(uri);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Computes scale times c over density, truncated. For example, scale 3 and density 2 give
     * 3*35/2 = 52.5, which becomes 52.
     */
    private int scaleFont(float c) {
        float scaled = ScreenScaler.instance.getScale() * c / ScreenScaler.instance.density;
        return (int) (scaled);
    }

    @SuppressLint("SetJavaScriptEnabled")
	private void setupGUI() {

        // Every other use of mContext depends on this running first.
        mContext = getActivity().getBaseContext();

        /***************
         * Main layout
         ***************/
        mRoot = new RelativeLayout(getActivity());

        /*****************
         * Web View
         *****************/
        mWebView = new WebView(getActivity());
        // Starts hidden; updateGUIVisibility or onPageFinished reveal it.
        mWebView.setVisibility(View.GONE);
        mWebView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        mWebView.setBackgroundColor(0xff000000);
        mWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(false);
        // With no cache each load fetches the page again, so a refresh reflects server changes.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new GlobalMenuWebViewClient());
        // The empty override drops the pages' console messages.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            }
        });
        // Later children draw above earlier ones, so the two message views added after it cover
        // the WebView when visible.
        mRoot.addView(mWebView);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The pages can be inspected from a debugging host only in a debuggable build.
            WebView.setWebContentsDebuggingEnabled((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        /*****************
         * Loading message
         *****************/
        int fontColor = ColorUtils.resolveColor(mContext, "menu_actionbar_title_color", "#ffffff");

        // Loading message, shown by showProgressBar while a remote page loads.
        mPleaseAttempt = new TextView(getActivity());
        mPleaseAttempt.setVisibility(View.GONE);
        mPleaseAttempt.setText((LocaleStrings.isChineseLocale()?"请等待几秒加载页面中":"Please wait a few seconds\nuntil the page is loading..."));
        mPleaseAttempt.setGravity(Gravity.CENTER);
        mPleaseAttempt.setBackgroundColor(ColorUtils.resolveColor(mContext, "menu_background_color", "#333333"));
        // setTextSize takes scaled pixels here, so the truncated scaleFont result is used as an sp
        // size.
        mPleaseAttempt.setTextSize(scaleFont(35));
        mPleaseAttempt.setTextColor(fontColor);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mPleaseAttempt.setLayoutParams(lp);
        mRoot.addView(mPleaseAttempt);

        /*****************
         * Offline stub
         *****************/
        mPleaseRequestConnection = new TextView(getActivity());
        // Offline message, shown by updateGUIVisibility when a remote page has no connection.
        mPleaseRequestConnection.setVisibility(View.GONE);
        mPleaseRequestConnection.setText((LocaleStrings.isChineseLocale()?"此部分要求网络连接。请连接到网络。":"This section requires a connection.\nPlease connect to Internet."));
        mPleaseRequestConnection.setGravity(Gravity.CENTER);
        mPleaseRequestConnection.setBackgroundColor(ColorUtils.resolveColor(mContext, "menu_background_color", "#333333"));
        mPleaseRequestConnection.setTextSize(scaleFont(35));
        mPleaseRequestConnection.setTextColor(fontColor);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
        mPleaseRequestConnection.setLayoutParams(lp2);
        mRoot.addView(mPleaseRequestConnection);

    }

    /**
     * For example, manageAppEvent passes false with a remote URL and the loading state shows;
     * onPageFinished later passes true and it hides.
     */
    private void showProgressBar(final String url, boolean pageHasLoaded) {
        // Only remote pages that have not finished loading show the loading state.
        boolean remoteContent = url.contains ("http");
        if (pageHasLoaded) {
            remoteContent = false;
        }

        if (getMenuActivity() != null) {
            getMenuActivity().setLoading(remoteContent);
        }

        // Set progress bar visibility.
        mPleaseAttempt.setVisibility (remoteContent?View.VISIBLE:View.GONE);
    }

    /**
     * Update visibility depending on the current status.
     */
    private void updateGUIVisibility(final String url, boolean pageHasLoaded) {
        // A local page wins over connection state. Otherwise, online shows the WebView with the
        // loading state from showProgressBar, and offline shows only the connection message.
        if(mLocalPage) {
            mWebView.setVisibility(View.VISIBLE);
            mPleaseRequestConnection.setVisibility(View.GONE);
            mPleaseAttempt.setVisibility(View.GONE);

            if (getMenuActivity() == null)
                return;

            getMenuActivity().setLoading(false);

        } else if(mConnectionState) {
            mWebView.setVisibility(View.VISIBLE);
            mPleaseRequestConnection.setVisibility (View.GONE);
            showProgressBar(url, pageHasLoaded);

        } else {
            mWebView.setVisibility(View.GONE);
            mPleaseAttempt.setVisibility(View.GONE);
            mPleaseRequestConnection.setVisibility(View.VISIBLE);

            if(getMenuActivity() == null)
                return;

            getMenuActivity().setLoading(false);

        }
    }

    /** Builds the fragment's view hierarchy. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // setupGUI comes first because the views it builds are returned here. The state is seeded
        // before any broadcast, so the receiver only reacts to later changes.
        setupGUI();
        mReceiver = new ConnectionBroadcastReceiver();
        mConnectionState = isConnected();
        return mRoot;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the load and clearing the activity's loading flag keep a paused page from
        // leaving the spinner on.
        mWebView.stopLoading();
        if (getMenuActivity() != null) {
            getMenuActivity().setLoading(false);
        }
        // Undoes the registration made in onResume; the two must stay paired.
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page is parsed again on every resume, so returning to the fragment reloads it.
        populatePage();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void refreshPage() {
        // Shares the resume path; the connectivity receiver calls this on each state change.
        populatePage();
    }
}

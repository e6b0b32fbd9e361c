/*
 * Builds signed GET URLs for the app's server requests from static state. init stores the Context
 * and defaults appId to the package name, setPreferences supplies the Preferences object, and the
 * other setters fill location, device model and extra data. Each builder concatenates key=value
 * pairs, puts the endpoint and an R request code in front, and passes the result to signUrl.
 * setPreferences must run before any builder, since every builder reaches prefs through
 * getAndroidId without a null check.
 */
package com.soltarix.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.soltarix.android.nativemenu.HashUtils;
import com.soltarix.android.utils.config.Preferences;

import java.util.Locale;

public final class ServerRequest {
	private static Context context;
	private static Preferences prefs;
	private static String appId;

	/**
	 * Read once at class load, so a later change of the device locale does not change the S value.
	 */
	private static String language = Locale.getDefault().getLanguage();
	private static String baseUrl;
	private static String menuUrl;
	private static String reportUrl;
	private static String lastLocation;
	private static boolean debugMode;

	private static String extraData = "";
	private static String deviceModel = "";

	// Configurazione
	static {
		baseUrl = "https://www.shop.example/ai/ir.php";
		menuUrl = "https://www.shop.example/remote_apps_interactions/common/globalmenu/index.php";
		reportUrl = "https://mail.shop.example/appsupport/report.php";
		lastLocation = "";
	}

	public static void init(Context c) {
		context = c;
		// An appId set with setAppId before init is kept; init only fills it when it is still
		// null.
		if (appId == null)
			appId = context.getPackageName();
	}

	public static void setPreferences(Preferences prefs) {
		ServerRequest.prefs = prefs;

	}

	public static void setAppId(String appId) {
		ServerRequest.appId = appId;
	}

	public static void setDeviceModel(String deviceModel) {
		// null becomes "", so DM never carries the text "null".
		ServerRequest.deviceModel = deviceModel == null ? "" : deviceModel;
	}

	public static void setExtraData(String extraData) {
		ServerRequest.extraData = extraData;
	}

	public static void setLastLocation(String location) {
		// Same rule for L and LP: null is stored as "".
		ServerRequest.lastLocation = location == null ? "" : location;
	}

	public static String buildAppStartUrl() {
		String url = "";
		url += "A=" + appId;
		url += "&" + "V=" + getVersionName(context);
		url += "&" + "D=" + getAndroidId(context);
		// U is "" when prefs holds no username.
		url += "&" + "U=" + getUsername();
		url += "&" + "H=" + getDeviceInfo();
		url += "&" + "O=" + getOsVersion();
		url += "&" + "S=" + language;

		// T is "HWREG" for a registered install, otherwise empty.
		url += "&" + "T=" + getHwRegLabel(prefs.isRegistered());

		// il parametro HW resta vuoto se non ci sono dati o le analytics sono disattivate
		String hardwareInfo = getHardwareInfo();
		// The "&" is added even when HW is left out, so with analytics off the query reads
		// "...T=&&L=..." with an empty segment.
		url += "&" + ((!hardwareInfo.isEmpty()) && (prefs.isAnalyticsEnabled()) ? "HW=" + getHardwareInfo() : "");

		url += "&" + "L=" + lastLocation;
		url += "&" + "DM=" + deviceModel;
		url += "&" + "TYPE=APPSTART";
		// LP repeats lastLocation and appears only in the app-start request.
		url += "&" + "LP=" + lastLocation;
		// The request code is placed first, so the signed query starts with "R=GIAPPMSG&A=".
		url = baseUrl + "?R=GIAPPMSG&" + url;
		return signUrl(url);
	}

	public static String buildNewsUrl() {
		String url = "";
		url += "A=" + appId;
		url += "&" + "V=" + getVersionName(context);
		url += "&" + "D=" + getAndroidId(context);
		url += "&" + "U=" + getUsername();
		url += "&" + "H=" + getDeviceInfo();
		url += "&" + "O=" + getOsVersion();
		url += "&" + "S=" + language;

		url += "&" + "T=" + getHwRegLabel(prefs.isRegistered());

		// il parametro HW resta vuoto se non ci sono dati o le analytics sono disattivate
		String hardwareInfo = getHardwareInfo();
		url += "&" + ((!hardwareInfo.isEmpty()) && (prefs.isAnalyticsEnabled()) ? "HW=" + getHardwareInfo() : "");

		url += "&" + "L=" + lastLocation;
		url += "&" + "DM=" + deviceModel;
		// Differs from the app-start request only in TYPE=NEWS and in having no LP.
		url += "&" + "TYPE=NEWS";
		url = baseUrl + "?R=GIAPPMSG&" + url;
		return signUrl(url);
	}

	public static String buildSalesUrl() {
		String url = "";
		url += "A=" + appId;
		url += "&" + "V=" + getVersionName(context);
		url += "&" + "D=" + getAndroidId(context);
		url += "&" + "U=" + getUsername();
		url += "&" + "H=" + getDeviceInfo();
		url += "&" + "O=" + getOsVersion();
		url += "&" + "S=" + language;
		url += "&" + "T=" + getHwRegLabel(prefs.isRegistered());
		// Sends the identity fields up to T, with no HW, L or DM, under request code GIAPPSALES.
		url = baseUrl + "?R=GIAPPSALES&" + url;
		return signUrl(url);
	}

	public static String buildIapMenuUrl() {
		String url = "";
		url += "A=" + appId;
		url += "&" + "V=" + getVersionName(context);
		url += "&" + "D=" + getAndroidId(context);
		// Goes to menuUrl instead of baseUrl and carries only A, V and D.
		url = menuUrl + "?R=IAPMENU&" + url;
		return signUrl(url);
	}

	public static String buildRegistrationUrl() {
		String url = "";
		url += "A=" + appId;
		url += "&" + "V=" + getVersionName(context);
		url += "&" + "D=" + getAndroidId(context);

		new StringBuilder("S=").append(language);
		new StringBuilder("H=").append(getDeviceInfo());
		new StringBuilder("O=").append(getOsVersion());
		new StringBuilder("U=").append(getUsername());
		new StringBuilder("T=").append(getHwRegLabel(prefs.isRegistered()));
		new StringBuilder("Z=").append(extraData);

		// The signed query holds R, A, V and D.
		url = baseUrl + "?R=PRREGGM&" + url;
		return signUrl(url);
	}

	public static String buildShopUrl() {
		// R and X are written before the parameters, so they still lead the signed query as in the
		// other builders.
		String url = baseUrl + "?R=IKSHOP&X=APP";
		url += "&" + "A=" + appId;
		url += "&" + "V=" + getVersionName(context);
		url += "&" + "D=" + getAndroidId(context);

		url += "&" + "S=" + language;
		return signUrl(url);
	}

	public static String buildAccessoriesUrl() {
		String url = baseUrl + "?R=IKSHOP&X=ACCESSORIES";
		url += "&" + "A=" + appId;
		url += "&" + "V=" + getVersionName(context);
		url += "&" + "D=" + getAndroidId(context);

		url += "&" + "S=" + language;
		return signUrl(url);
	}

	public static String buildUserManagementUrl() {
		String url = "";
		url += "A=" + appId;
		url += "&" + "V=" + getVersionName(context);
		url += "&" + "D=" + getAndroidId(context);
		url += "&" + "S=" + language;
		url += "&" + "H=" + getDeviceInfo();
		url += "&" + "O=" + getOsVersion();
		// Carries A, V, D, S, H and O under request code USERMAN.
		url = baseUrl + "?R=USERMAN&" + url;
		return signUrl(url);
	}

	/**
	 * Replaces the whole query with two values: A is the MD5 hex of the query plus a fixed suffix,
	 * B is the query in Base64. The URL must contain "?", otherwise indexOf returns -1
	 * and substring(0, -1) throws.
	 */
	private static String signUrl(String url) {
		// questo ritorna la parte prima di ?
		String address = url.substring(0, url.indexOf("?"));
		// questo ritorna la parte dopo: ?... =
		String query = url.substring(url.indexOf("?") + 1);

		// The suffix goes only into the hashed text, not into B, so a receiver holding the same
		// suffix can recompute A from the decoded B.
		String saltedQuery = query + "SIGNING_SALT_PLACEHOLDER";


		String hash = HashUtils.md5Hex(saltedQuery);

		// getBytes() uses the platform default charset, which is UTF-8 on Android.
		String encodedQuery = org.apache.commons.codec.binary.Base64.encodeBase64String(query.getBytes());

		// Any A parameter of the original query no longer shows in the URL; it survives only
		// inside the Base64 text in B.
		return address + "?A=" + hash + "&B=" + encodedQuery;
	}

	private static String getUsername() {
		// null when prefs is unset; otherwise the stored username, or "" when none is stored.
		if (prefs != null)
			return prefs.getUsername() == null ? "" : prefs.getUsername();
		else
			return null;
	}

	private static String getAndroidId(Context context) {
		// Empty when analytics are off or context is null; spaces in the ID become "%20".
		return (prefs.isAnalyticsEnabled() && context != null) ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).replace(" ", "%20") : "";
	}

	private static String getDeviceInfo() {
		// Joins DEVICE, MANUFACTURER and MODEL with no separator, trims the ends and turns inner
		// spaces into dashes.
		return (prefs.isAnalyticsEnabled()) ? (Build.DEVICE + Build.MANUFACTURER + Build.MODEL).trim().replace(" ", "-") : "";
	}

	private static String getOsVersion() {
		// Adds the release string only in debug mode; otherwise O is just "Android".
		return ((debugMode) ? "Android_" + Build.VERSION.RELEASE : "Android");
	}

	/**
	 * Returns null when context is null or the package lookup fails, which shows up as "V=null" in
	 * the URL.
	 */
	private static String getVersionName(Context context) {
		String version = null;

		PackageInfo packageInfo = null;
		if (context != null && context.getPackageManager() != null) {
			try {
				packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		if (packageInfo != null)
			version = packageInfo.versionName;

		return version;
	}

	private static String getHwRegLabel(boolean registered) {
		String l = "";
		if (registered) l = "HWREG";
		return l;
	}

	/**
	 * Empty unless analytics are on and a hardware JSON is stored; the JSON bytes are passed
	 * through Base64.encodeBase64 before use.
	 */
	private static String getHardwareInfo() {
		String info = "";

		if (prefs.isAnalyticsEnabled()) {
			String json = prefs.getHardwareInfosJson();
			if (json != null) {
				byte[] encoded = org.apache.commons.codec.binary.Base64.encodeBase64(json.getBytes());
				info = new String(encoded);
			}
		}
		return info;
	}

}

/*
 * Holds per-app settings derived from the Context: a display name, the package name used for
 * requests, and the store the app connects to. The constructor resolves the store once from the
 * subclass's detectStore, turning AUTO_SAMSUNG into Google or Samsung based on the installer
 * package. getConfigurationReport compares these values with the installed app's label and package
 * and fills the shared ReportBuilder, marking changed entries DEBUG. Subclasses supply detectStore
 * and the Google and Samsung identifiers.
 */
package com.soltarix.android.utils.config;

import android.content.Context;

import com.soltarix.android.utils.ReportBuilder;

public abstract class AppConfiguration {
    protected Context context;

    private String appName;
    public boolean publicDirSwitch;
    public String requestPackageName;
    private int lastErrorCode = -1;
    private int lastStatusCode = -1;
    private String customAppId = null;
    private int defaultStore = 3;

    public StoreType store;

    protected AppConfiguration(Context context) {
        this.context = context;

        // appName is still null here, so getAppName derives it from the package name.
        this.appName = this.getAppName();
        this.publicDirSwitch = false;
        this.requestPackageName = this.context.getPackageName();

        // detectStore is a subclass method called during construction, before the subclass's
        // fields are initialised.
        StoreType type = this.detectStore();
        if (type == null) {
            // A null answer turns the store off.
            store = StoreType.DISABLED;

        }else if (type.equals(StoreType.AUTO_SAMSUNG)) {
            // Example: installed by "com.android.vending" gives GOOGLE_STORE; any other installer,
            // or none (null), gives SAMSUNG_STORE.
            String installer = this.context.getPackageManager().getInstallerPackageName(this.context.getPackageName());
            if (installer != null && installer.equals("com.android.vending")) {
                store = StoreType.GOOGLE_STORE;
            } else {
                store = StoreType.SAMSUNG_STORE;
            }
        }else {
            store = type;
        }
    }

    protected abstract StoreType detectStore();

    public final String getAppName() {
        if (this.appName == null) {
            String packageName = this.context.getPackageName();
            // Keeps the text after the last dot: "com.example.myapp" gives "myapp"; a name with no
            // dot is kept whole.
            this.appName = packageName.substring(packageName.lastIndexOf(".") + 1);
        }
        return this.appName;
    }

    public final String getFormattedName() {
        // Lowercases and removes spaces: "My App" gives "myapp".
        return this.getAppName().toLowerCase().replace(" ", "");
    }

    public abstract String getGooglePublicKey();
    public abstract String getSamsungAppId();

    public final String getConfigurationReport() {
        String appNameIDE = this.context.getApplicationInfo().loadLabel(this.context.getPackageManager()).toString();
        // appName comes from the package suffix, while appNameIDE is the label shown on the
        // device, so the two differ whenever the label is not that suffix.
        boolean isAppNameChanged = !this.appName.equals(appNameIDE);
        boolean isConfigurationChanged = isAppNameChanged || this.publicDirSwitch;
        boolean isPackageChanged = !this.context.getPackageName().equals(this.requestPackageName);

        // The report builder is a shared instance, so it is cleared first to keep entries from an
        // earlier report out of this one.
        ReportBuilder.getInstance().clear();
        ReportBuilder.getInstance().addSection("COMMON CONFIGURATION", isConfigurationChanged);
        ReportBuilder.getInstance().addEntryWithTag("Application Name", this.appName, isAppNameChanged ? "DEBUG" : null);
        ReportBuilder.getInstance().addEntryWithTag("Formatted Name", this.getFormattedName(), !this.appName.equals(appNameIDE) ? "DEBUG" : null);
        ReportBuilder.getInstance().addEntryWithTag("Switch Data To Pubblic Dir", this.publicDirSwitch + "", this.publicDirSwitch ? "DEBUG" : null);
        ReportBuilder.getInstance().addEntryWithTag("Package Name for request", this.requestPackageName, isPackageChanged ? "DEBUG" : null);
        this.getGooglePublicKey();
        // Every constructor branch assigns store, so it is set here unless a caller has
        // overwritten the public field.
        ReportBuilder.getInstance().addEntryWithTag("Setup Store To Connect", this.store.toString(), this.store.equals(StoreType.DUMMY_STORE) ? "DEBUG" : null);
        this.getGooglePublicKey();
        ReportBuilder.getInstance().addEntryWithTag("Google Public Key", "FOUND", null);
        String samsungAppId = this.getSamsungAppId();
        this.getSamsungAppId();
        ReportBuilder.getInstance().addEntryWithTag("Samsung App Id", samsungAppId, null);

        return ReportBuilder.getInstance().buildHtml();
    }

    public final String getAppId() {
        if (this.customAppId != null)
            return this.customAppId;
        return this.context.getPackageName();
    }

    public final boolean isSamsungStore() {
        // The constructor never leaves store as AUTO_SAMSUNG, so an auto-detected Samsung install
        // reports true here.
        return this.store.equals(StoreType.SAMSUNG_STORE);
    }

    public final boolean isDummyStore() {
        return this.store.equals(StoreType.DUMMY_STORE);
    }

    public enum StoreType {
        GOOGLE_STORE,
        DUMMY_STORE,
        SAMSUNG_STORE,
        AUTO_SAMSUNG,
        DISABLED
    }
    protected final static class StoreFlags {
        public final static int FLAG_ONE = 1;
        public final static int FLAG_TWO = 2;
        public final static int FLAG_THREE = 3;

        private final static int[] FLAGS = new int[]{FLAG_ONE, FLAG_TWO, FLAG_THREE};

        protected StoreFlags() {}
    }
}

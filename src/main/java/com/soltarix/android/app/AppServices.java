package com.soltarix.android.app;

/**
 * Optional app services. None is configured: the purchase tracker and the external storage
 * service stay null, so their callers skip them.
 */
public final class AppServices {

    /**
     * Created eagerly, so getInstance never returns null; only its fields may be null.
     */
    private static final AppServices instance = new AppServices();

    public Object tracker;
    public Object storage;

    public static AppServices getInstance() {
        return instance;
    }
}

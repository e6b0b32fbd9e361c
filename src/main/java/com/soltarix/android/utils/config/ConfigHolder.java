/*
 * Groups three public slots for a check, a listener and a callback; only ConfigCheck declares
 * methods, reporting whether something is enabled and available.
 */
package com.soltarix.android.utils.config;

public class ConfigHolder {
    public ConfigCheck checker;
    public ConfigListener listener;
    public ConfigCallback callback;

    public interface ConfigCheck {
        boolean isEnabled();
        boolean isAvailable();
    }

    public interface ConfigListener {

    }

    public interface ConfigCallback {

    }
}

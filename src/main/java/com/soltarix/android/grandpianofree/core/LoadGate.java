/*
 * Tracks load progress in boolean flags and reports to one callback. tryFinish fires only when a
 * callback is set and seven flags are all true, then calls complete if finishOnReady is set, else
 * onReady; of those seven, only initialized and dataLoaded are set by methods here. checkDefaults
 * asks AppEngine whether the configuration is valid, calling onDataLoaded if so and otherwise
 * marking defaultsRequested and calling onLoadFailed. markFailed and onSplashDone both end in
 * onReset.
 */
package com.soltarix.android.grandpianofree.core;

public final class LoadGate {
    public interface LoadCallback {
        void onReady();
        void onDefaultsNeeded();
        void onDataLoaded();
        void onReset();
        void onConfigRequested();
        void onLoadFailed();
        void onComplete();
        void onCleanup();
    }

    public boolean aborted, completed, restarted, defaultsRequested, dataLoaded, ready;
    public boolean soundsLoaded, settingsLoaded, kitsLoaded, initialized;
    public boolean assetsLoaded, presetsLoaded, configReady, finishOnReady, active;
    private boolean failed;
    public LoadCallback callback;

    private void notifyReady() {
        if (defaultsRequested)
            callback.onLoadFailed();
    }
    public final void markCoreLoaded() {
        // The guard makes repeat calls no-ops, so this triggers tryFinish at most once.
        if (!initialized) {
            this.initialized = true;
            tryFinish();
        }
    }

    public final void tryFinish() {
        if (callback != null) {
            if (settingsLoaded && kitsLoaded && initialized && soundsLoaded && assetsLoaded && presetsLoaded && dataLoaded) {
                if (finishOnReady)
                    complete();
                else
                    callback.onReady();
            }
        }
    }

    public final void complete() {
        // Requires callback to be set; unlike tryFinish there is no null check here.
        completed = true;
        callback.onComplete();
    }

    public final void checkDefaults() {
        StringBuilder message = new StringBuilder(">>>>> CONDITION 2: needLoadDefaultConfiguration =  ");
        message.append(AppEngine.getInstance().isValidConfiguration());
            if (AppEngine.getInstance().isValidConfiguration()) {
                callback.onDataLoaded();
                return;
            } else {
                requestConfig();
            }
    }

    public final void requestConfig() {
        defaultsRequested = true;
        notifyReady();
    }

    public final void markDataLoaded() {
        dataLoaded = true;
        tryFinish();
    }

    public final void markFailed() {
        failed = true;
        callback.onReset();
    }

    /**
     * The splash has run its time: the gate ends the way a failed load does, showing the keyboard.
     */
    public final void onSplashDone() {
        markFailed();
    }

}

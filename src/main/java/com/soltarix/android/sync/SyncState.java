package com.soltarix.android.sync;

import android.content.Context;

import com.soltarix.android.grandpianofree.support.AppPreferences;

/**
 * Whether the prompt to restore store purchases is worth offering. It is on a first start:
 * when registered, the bundled content has not been installed yet (a fresh install or cleared
 * data), so purchases made before are not known to this install.
 */
public final class SyncState {
    public static SyncState instance;

    private final boolean firstStart;

    private SyncState(Context context) {
        // Read once at register, so marking the first sync done later in this start does not
        // change the answer.
        this.firstStart = !new AppPreferences(context).isFirstSyncDone();
    }

    /**
     * Must run before the content install of this start marks it done.
     */
    public static void register(Context context) {
        // Replaces any earlier instance. instance stays null until this runs.
        instance = new SyncState(context);
    }

    public boolean isSyncNeeded() {
        return this.firstStart;
    }
}

/*
 * Below Android O, runs a one-second countdown while an activity is resumed. On each tick while
 * active is set, it sends a synthetic key press from a background thread through Instrumentation.
 * Pausing stops and drops the countdown; resuming creates it if needed and starts it. On O and
 * later the callbacks do nothing and ticks send nothing.
 */
package com.soltarix.android.utils;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

public final class LifecycleKeyHelper implements Application.ActivityLifecycleCallbacks, CountdownTimer.TickListener {
    private final Context context;
    private boolean legacyPlatform;
    /**
     * Written from other threads and read by the tick thread; keys are sent only while it is true.
     */
    public volatile boolean active;
    /**
     * Set to true in the constructor and not changed in this class.
     */
    private boolean ready;
    private boolean resumed;
    private final PackageManager packageManager;
    private volatile CountdownTimer ticker;
    private Instrumentation instrumentation = new Instrumentation();

    public LifecycleKeyHelper(Context context) {
        super();
        this.context = context;
        this.ready = true;
        this.packageManager = this.context.getPackageManager();
        this.legacyPlatform = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The countdown is asked to stop and the reference dropped, so the next resume builds
            // a new one.
            if(this.ticker != null && this.ticker.isRunning()) {
                this.ticker.stopped = true;
            }

            this.resumed = false;
            this.ticker = null;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if(this.ticker == null) {
                this.ticker = CountdownTimer.create(this, 1000);
            }

            this.resumed = true;

            // Starting only a timer that is not running keeps the same timer from being started
            // twice.
            if(!this.ticker.isRunning()) {
                this.ticker.start();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onTick() {
        if(this.ready && this.active && this.legacyPlatform) {
            // Instrumentation's sync key methods cannot run on the main thread, so each tick
            // starts a new thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The conditions are checked again on the worker, since a pause may have
                        // cleared ticker after the tick.
                        if(active && legacyPlatform && ticker != null) {
                            try {
                                // The key depends on whether one particular package is installed.
                                // If it is found, KEYCODE_UNKNOWN is sent. If not, the lookup
                                // throws and backslash is sent.
                                packageManager.getPackageInfo("com.touchtype.swiftkey", PackageManager.GET_ACTIVITIES);
                                instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_UNKNOWN);
                            }
                            catch(Exception ex) {
                                instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_BACKSLASH);
                            }
                        }
                    }
                    catch(Exception ex) {

                    }
                }
            }).start();
        }

    }
}

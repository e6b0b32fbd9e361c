/*
 * Shows a full-screen splash image stretched to fit and starts a countdown of 3000 ms. When the
 * timer ticks, it sets parameter 2018 to 1, tells the app state the splash is done, and marks the
 * timer stopped. The constructor adds nothing, so `showSplash` must be called before anything
 * appears or any timer exists.
 */
package com.soltarix.android.grandpianofree.panels;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.soltarix.android.grandpianofree.MainApp;
import com.soltarix.android.grandpianofree.core.CoreBridge;
import com.soltarix.android.ilectricfree.R;
import com.soltarix.android.utils.CountdownTimer;

/**
 * Splash view that controls display duration.
 */
public final class SplashView extends RelativeLayout implements CountdownTimer.TickListener {

    /**
     * Splash view container.
     */
    private ImageView splashImage;
    
    /**
     * Update tick used to count time in splash screen.
     */
    public CountdownTimer timer;

    /**
     * Application context.
     */
    private Context context;
    
    /**
     * Constructor.
     */
    public SplashView(Context aContext) {
        super(aContext);
        context = aContext;
    }
    
    /**
     * Show splash.
     */
    public void showSplash() {
        splashImage = new ImageView(context);
        splashImage.setImageResource(R.drawable.splashscreen);
        splashImage.setLayoutParams(
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        splashImage.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(splashImage);
        // The timer exists only after this call, which is why `cancelTimer` checks for null.
        timer = CountdownTimer.create(this, 3000L);
    }

    /**
     * Stop timer.
     */
    public void cancelTimer() {
        // Only a running timer is marked stopped; calling this before `showSplash` or after the
        // tick does nothing.
        if (timer != null && timer.isRunning()) {
            timer.stopped = true;
        }
    }

    @Override
    public void onTick() {
        // The parameter is set before `onSplashDone`, so it already holds 1 when the app state
        // reacts.
        CoreBridge.getInstance().setParam(2018, 1.0F); 
        MainApp.getInstance().coreState.onSplashDone();
        // Marks the timer stopped after the splash work, the same way `cancelTimer` does.
        timer.stopped = true;
    }
    
}

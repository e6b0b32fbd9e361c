/*
 * Base for the app's panels. Each panel is a RelativeLayout that listens to the AppEngine and
 * CoreBridge singletons and to its own widgets. The callbacks here are empty, so a subclass
 * overrides only the events it handles. Subclasses call init from their own constructors after
 * setting their fields, because this constructor does not call it.
 */
package com.soltarix.android.grandpianofree.panels;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.soltarix.android.grandpianofree.core.AppEngine;
import com.soltarix.android.grandpianofree.core.CoreBridge;
import com.soltarix.android.grandpianofree.widget.ControlListener;
import com.soltarix.android.utils.ScreenScaler;

public abstract class BasePanel extends RelativeLayout implements AppEngine.EngineWrapperListener,
        CoreBridge.EventListener, ControlListener {
    protected AppEngine engine = AppEngine.getInstance();
    protected CoreBridge synth = CoreBridge.getInstance();
    /**
     * Plugin name returned by the bridge at construction, checked later by isStateCurrent.
     */
    private String stateKey;

    public BasePanel(Context context) {
        super(context);
        stateKey = CoreBridge.getInstance().getPluginName();
        setId(NO_ID);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onTouch2(View v, MotionEvent event) {
    }

    @Override
    public void onValueChanged(int param, float value) {
    }

    @Override
    public void onUpdateParameters(int param, float a, float b) {
    }

    @Override
    public void onUpdateParameterText(int param, String text) {
    }

    protected abstract void init();

    /**
     * Uses == on Strings, so this is true only while the bridge returns the very String object
     * captured at construction; an equal but distinct string counts as a change.
     */
    protected final boolean isStateCurrent() {
        return stateKey == CoreBridge.getInstance().getPluginName();
    }

    protected int getScreenWidth() {
        return (int) ScreenScaler.instance.getLongSideScaled();
    }

    protected static int scalePx(float p) {
        return (int) (ScreenScaler.instance.getScale() * p);
    }

    /**
     * The fixed 324 design height, converted to pixels by the screen scaler.
     */
    protected static int getDefaultHeight() {
        return ScreenScaler.instance.toPixels(324.0f);
    }

    public void setVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }
}

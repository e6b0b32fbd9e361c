/*
 * Measures the default display once and keeps both its app-area and its full (real) short and long
 * sides. From these it derives a scale that fits a design size, 640x1136 by default, into the real
 * screen, and toPixels and scaleDp convert design units with that scale. getInstance builds the
 * single shared instance and then computes the default scale, an order computeScale needs because
 * it reads sides through the static instance. After attach, a global-layout listener on the root
 * view replaces the sides whenever the view's size changes, recomputes the scale with the last
 * design size and then notifies the callback.
 */
package com.soltarix.android.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import java.util.HashMap;

public final class ScreenScaler {
    public interface LayoutCallback{
         void onLayoutChanged();
    }

    /**
     * Named measurements; getValue returns -1 for any key not stored.
     */
    private HashMap<String, Float> values;

    /**
     * These start as the app display size; the layout listener later assigns them by orientation,
     * not by min/max.
     */
    int shortSide;
    int longSide;

    public
    float density;
    private int statusBarHeight;

    /**
     * Full display size including system bars on API 17+, otherwise equal to shortSide/longSide;
     * ratio is realLongSide over realShortSide, so it is at least 1.
     */
    public int realShortSide;
    public int realLongSide;

    public float ratio;

    private boolean hasStatusBarInset;

    public boolean fitHeight;
    public boolean fixedScale;

    private float scale;
    float designWidth;
    float designHeight;
    LayoutCallback callback;

    View rootView;

    public
    final Context context;

    public static ScreenScaler instance;

    private ScreenScaler(Context context){
        this.context = context;
        DisplayMetrics metrics = new DisplayMetrics();

        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        values = new HashMap<>();
        Point size = new Point();

        wm.getDefaultDisplay().getSize(size);


        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics);

        int width = display.getWidth();
        int height = display.getHeight();

        shortSide = Math.min(height, width);
        longSide = Math.max(height, width);

        density = displayMetrics.density;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            realShortSide = Math.min(metrics.heightPixels, metrics.widthPixels);
            realLongSide = Math.max(metrics.heightPixels, metrics.widthPixels);
        }else{
            realShortSide = shortSide;
            realLongSide = longSide;
        }
        ratio = realLongSide * 1f / realShortSide;

        setValue("CONTAINER_WIDTH", getScreenSide(true));
        setValue("CONTAINER_HEIGTH", getRealSide(true));
        ratio = realLongSide * 1f / realShortSide;

        // A status bar taller than 24dp counts as an inset, e.g. anything over 66 px at density
        // 2.75; the 24dp fallback in getStatusBarHeight is never over that limit.
        if(getStatusBarHeight() > 24 * density){
            hasStatusBarInset = true;
        }

        setValue("CONTAINER_WIDTH", shortSide);
        // This setValue pair overwrites the earlier one; with an inset the container height
        // excludes the status bar, e.g. 2340 - 80 = 2260.
        setValue("CONTAINER_HEIGTH", hasStatusBarInset ? realLongSide - getStatusBarHeight() : realLongSide);
        setValue("SCALE_FOR_SIMULATION", 1);

        int result = 0;
        int resourceId = this.context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = this.context.getResources().getDimensionPixelSize(resourceId);
        }
        statusBarHeight = result;
        if(statusBarHeight > density * 24){
            hasStatusBarInset = true;
        }

        result = 0;
        resourceId = this.context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = this.context.getResources().getDimensionPixelSize(resourceId);
        }

        if(result > density * 24){
            hasStatusBarInset = true;
        }
    }

    private float getRealSide(boolean isPortrait){
        return isPortrait ? realLongSide : realShortSide;
    }

    public static ScreenScaler getInstance(Context context) {
        if(instance == null){
            instance = new ScreenScaler(context);
            instance.computeDefaultScale();
        }
        return instance;
    }

    private void setValue(String key, float value){
        values.put(key, value);
    }

    private float getScreenSide(boolean isPortrait){
        return isPortrait ? shortSide : longSide;
    }

    private float getScreenSideOther(boolean isPortrait){
        return isPortrait ? shortSide : longSide;
    }

    private float getStatusBarHeight(){
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }else{
            result = (int)(24 * density);
        }
        statusBarHeight = result;
        return result;
    }
    private float getScaledSide(){
        return getRealSide(isPortrait());
    }

    public final float scaleDp(float value) {
        // Divides by density, e.g. 100 * 1.6875 / 2.75 ≈ 61.4.
        return (getScale() * value) / density;
    }

    public final boolean isLandscape() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public final boolean isPortrait() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public final float getValue(String key) {
        if (values.containsKey(key))
            return values.get(key);
        return -1;
    }

    public final void attach(View view, LayoutCallback cb){
        // Removing the listener from the previous view first means this shared listener observes
        // only one view at a time.
        if(rootView != null)
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        rootView = view;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        callback = cb;
    }

    /**
     * Stores the design size for later layout changes and for toPixels. With 640x1136 on a
     * 1080x2340 screen, scaledHeight is 1080/640*1136 = 1917, which is under 2340, so the fit is
     * 1080x1917.
     */
    final float computeScale(float designWidth, float designHeight){
        this.designWidth = designWidth;
        this.designHeight = designHeight;
        // Fit the design size into the real screen, keeping its proportions
        float fittedHeight = instance.getRealSide(true);
        float fittedWidth = instance.realShortSide;
        float scaledHeight = (fittedWidth/this.designWidth)*this.designHeight;
        if(scaledHeight > fittedHeight){
            fittedWidth = (fittedHeight/this.designHeight)*this.designWidth;
        }else{
            fittedHeight = scaledHeight;
        }

        float newScale;
        // Since ratio is at least 1, a design narrower than tall such as 640/1136 ≈ 0.563 always
        // takes this branch: without fitHeight the scale is 1917/1136 = 1.6875, and with it
        // 2340/1136 ≈ 2.06 in portrait.
        if (ratio > this.designWidth / this.designHeight){
            if(fitHeight){
                // The scaled side is the real long side in portrait, matched by the design height.
                newScale = getScaledSide() / (isPortrait() ? this.designHeight : this.designWidth);
            }else{
                newScale = isPortrait() ? fittedHeight / this.designHeight : fittedHeight / this.designHeight;
            }
        } else if(ratio < this.designWidth / this.designHeight){
            if(fitHeight){
                newScale = getLongSideScaled() / this.designHeight;
            }else{
                newScale = isPortrait() ? fittedWidth / this.designWidth : fittedWidth / this.designWidth;
            }
        }else{
            // Only an exact match between ratio and the design proportion keeps the scale at 1.
            newScale = 1;
        }
        scale = newScale;
        return scale;
    }
    public final float getScale() {
        // SCALE_FOR_SIMULATION is set to 1 in the constructor, so this returns the computed scale
        // unless that value changes.
        float value = getValue("SCALE_FOR_SIMULATION");
        return scale * value;
    }

    public final int toPixels(float dp){
        // With fixedScale the fit is ignored: portrait uses realLongSide/designHeight, and
        // landscape uses (realShortSide minus the status bar)/designWidth, e.g. (1080-80)/640 =
        // 1.5625. The cast truncates, so 10 dp at 1.6875 gives 16.
        float realScale = fixedScale ? (isLandscape() ? getScaledSide() - getStatusBarHeight() : getScaledSide()) / (isLandscape() ? designWidth : designHeight) : getScale();
        return (int)((realScale) * dp);
    }

    public final float computeDefaultScale() {
        return computeScale(640, 1136);
    }

    public final float getLongSideScaled(){
        return getScreenSide(isPortrait());
    }

    public final float getShortSideScaled(){
        return getScreenSideOther(isPortrait());
    }

    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Height and width are swapped in portrait, so shortSide becomes the view's width
            // there and its height in landscape.
            int currSmallerSide = rootView.getHeight();
            int currLargerSide = rootView.getWidth();
            if(isPortrait()){
                int tmp = currSmallerSide;
                currSmallerSide = currLargerSide;
                currLargerSide = tmp;
            }
            // Acting only on a size change keeps ordinary layout passes from recomputing the scale
            // and calling back.
            if(shortSide != currSmallerSide || longSide != currLargerSide){
                shortSide = currSmallerSide;
                longSide = currLargerSide;
                // The scale is fitted to the view's new size, not to the display it started on.
                realShortSide = Math.min(currSmallerSide, currLargerSide);
                realLongSide = Math.max(currSmallerSide, currLargerSide);
                ratio = realLongSide * 1f / realShortSide;
                computeScale(designWidth, designHeight);
                if(callback != null)
                    callback.onLayoutChanged();
            }
        }
    };
}

/*
 * BuildVariant that keeps the piano settings as fields addressed by numeric codes and reports
 * writes back to a SettingListener, which CoreBridge supplies. setFloatValue stores the value for
 * a known code and then reports it, sometimes with extra reports such as a recomputed code 2007
 * speed; getFloatValue answers only codes 2018, 2000 and 2011, and -1 for the rest. reset pushes
 * eight stored values to the listener in a fixed order.
 */
package com.soltarix.android.grandpianofree.core;

import com.soltarix.android.grandpianofree.MainApp;
import com.soltarix.android.utils.config.BuildVariant;

public final class SettingsPlugin extends BuildVariant {

    public SettingsPlugin(boolean enabled, String varianName, SettingListener listener) {
        super(enabled);
        this.name = varianName;
        this.progress = -1f;
        this.lastValue = 2003f;
        this.pitch = -1f;
        this.splashDone = false;
        this.listener = listener;
    }

    public SettingsPlugin.SettingListener listener;

    @Override
    public final float getFloatValue(int code) {

        // Code 2018 reports 1.0 when either splashDone or ready is set; ready is never assigned
        // here, so only splashDone changes the answer.
        if (code == 2018) {
            if (splashDone || ready) {
                return 1.0f;
            } else {
                return 0.0f;
            }
        } else if (code == 2000) {
            return lastValue;
        } else if (code == 2011) {
            return progress;
        }
        return -1f;
    }

    private String name;

    @Override
    public final void reset() {
        // Codes 2000 and 2018 are not replayed; values never written go out as their defaults,
        // such as -1 for pitch and progress.
        listener.onValueChanged(2015, pitch);
        listener.onValueChanged(2005, sustainOn ? 1.0f : 0.0f);
        listener.onValueChanged(2006, (loopOn ? 1.0f : 0.0f));
        listener.onValueChanged(2007, speed);
        listener.onValueChanged(2011, progress);
        listener.onValueChanged(2013, volume);
        listener.onValueChanged(2014, reverb);
        listener.onValueChanged(2012, mode);
    }

    private float progress;
    private float pitch;
    private float speed;
    private float lastValue;
    private boolean splashDone;
    private boolean ready;

    private boolean loopOn;
    private boolean sustainOn;
    private float volume;
    private float mode;
    private float reverb;

    public interface SettingListener {

        void onApply();

        void onValueChanged(int code, float value);
    }


    @Override
    public final void setFloatValue(int code, float p) {
        if (code == 2011) {
            this.progress = p;
        } else if (code == 2000) {
            // With mode 1, a code 2000 write does not store p: it sets mode to 0, which sends
            // engine parameter 700 and reports 2012, then re-reports the old lastValue.
            if (mode == 1.0f) {
                setFloatValue(2012, 0.0f);
                listener.onValueChanged(code, lastValue);
                return;
            }
            // Writing 2004 or 2001 sets speed to 2010 without a 2007 report; leaving either
            // restores the loop-dependent speed and reports it. Example: lastValue 2004, p 2003,
            // loopOn false gives speed 2008, a 2007 report of 2008, then lastValue 2003.
            if (p == 2004 || p == 2001) {
                speed = 2010;
            } else if (lastValue == 2004 || lastValue == 2001) {
                if (loopOn) {
                    speed = 2009.0f;
                } else {
                    speed = 2008.0f;
                }
                listener.onValueChanged(2007, speed);
            }
            lastValue = p;
        } else if (code == 2006) {
            // Only exactly 1.0 turns looping on; each toggle recomputes and reports speed before
            // the final report of code 2006.
            loopOn = (p == 1.0f);
            if (loopOn) {
                speed = 2009.0f;
            } else {
                speed = 2008.0f;
            }
            listener.onValueChanged(2007, speed);

        } else if (code == 2018) {
            splashDone = (p == 1.0f);
        } else if (code == 2005) {
            sustainOn = (p == 1.0f);
        } else if (code == 2007) {
            speed = p;
        } else if (code == 2013) {
            volume = p;
        } else if (code == 2012) {
            mode = p;
            if (mode == 0.0f) {
                MainApp.getInstance().getEngine().sendParameter(700, -1, 0.0f);
            } else if (mode == 1.0f) {
                MainApp.getInstance().getEngine().sendParameter(703, -1, 0.0f);
            }
        } else if (code == 2014) {
            reverb = p;
        } else if (code == 2015) {
            pitch = p;
        }
        // Reached for every code, including unknown ones that store nothing, so the listener sees
        // each write except the early return above.
        this.listener.onValueChanged(code, p);
    }

    @Override
    public final String getVariantName() {
        return this.name;
    }
}

/*
 * Keeps one shared engine link that setMode picks: MODE_GLSL builds an EngineLinkGLSL and
 * MODE_DUMMY an EngineLinkDummy, while any other value, MODE_DUMMY_ID included, leaves the current
 * instance as it was. getInstance returns null until setMode has been given a known mode. The base
 * methods do nothing or return an empty string or null, so each subclass overrides only what it
 * backs, and the listeners stored here are for subclasses to call.
 */
package com.soltarix.android.enginelink;

public class EngineLink {
    protected static String ENGINE_NAME = "Standalone";
    static EngineLink instance;
    static String TAG = "EngineLink";
    public static int MODE_GLSL = 0, MODE_DUMMY_ID = 1, MODE_DUMMY = 2;
    protected MessageListener messageListener = null;
    protected MainListener mainListener = null;


    public static EngineLink getInstance() {
        return instance;
    }

    public static void setMode(int mode) {
        if (mode == MODE_GLSL) {
            instance = new EngineLinkGLSL();
        } else if (mode == MODE_DUMMY) {
            instance = new EngineLinkDummy();
        }
    }

    public void setMainListener(EngineLink.MainListener mainListener) {
        this.mainListener = mainListener;
    }

    public interface MainListener {
        void onModeChanged(int mode);

        void onEngineLoaded();
    }

    public void sendCommand(String command) {
    }

    public void postMidi(int channel, int note, boolean onOff) {
    }

    public String requestString(String request) {
        return "";
    }

    public void stop() {
    }

    public String getName() {
        return null;
    }


    public final void setMessageListener(EngineLink.MessageListener messageListener) {
        this.messageListener = messageListener;
    }


    public interface MessageListener {
        void onMessage(String message);
    }

}

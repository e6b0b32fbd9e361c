package com.soltarix.android.enginelink;

public class EngineLinkDummy extends EngineLink {
    boolean loaded = true;

    @Override
    public final void sendCommand(String paramString) {
        loadOnce();
    }

    /**
     * @see EngineLink#requestString
     */
    @Override
    public final String requestString(String paramString) {
        String ret = "";
        return ret;
    }

    /**
     * Only clears the flag; nothing is loaded.
     */
    private void loadOnce() {
        if (this.loaded) {
            this.loaded = false;
        }
    }
}

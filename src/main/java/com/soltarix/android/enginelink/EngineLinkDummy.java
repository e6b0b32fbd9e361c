/*
 * Engine link that does no engine work: sendCommand only clears the loaded flag on its first call,
 * and requestString always returns an empty string.
 */
package com.soltarix.android.enginelink;

public class EngineLinkDummy extends EngineLink {
    boolean loaded = true;

    @Override
    public final void sendCommand(String command) {
        loadOnce();
    }

    /**
     * @see EngineLink#requestString
     */
    @Override
    public final String requestString(String request) {
        return "";
    }

    private void loadOnce() {
        if (this.loaded) {
            this.loaded = false;
        }
    }
}

/*
 * Connects the engine link to a native library. setMainListener stores the listener, and on its
 * first call it loads the "wave2" library and reports MODE_GLSL and then engine-loaded to that
 * listener. Commands, MIDI events and string requests go straight to native methods, and stop
 * sends the command "*". In this class the library is loaded only in loadOnce, so the native
 * methods rely on setMainListener having run first.
 */
package com.soltarix.android.enginelink;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.soltarix.android.grandpianofree.MainApp;

import java.nio.ByteBuffer;

public class EngineLinkGLSL extends EngineLink {
    /**
     * True until loadOnce runs. It is cleared before the library loads, so a later setMainListener
     * neither loads again nor notifies again.
     */
    boolean loaded = true;
    private ByteBuffer mAllocatedBuffer = null;

    private float mV0;
    private float mV1;
    private float mV2;
    private float mV3;

    private void audioIOAdjustThreadPriority()
    {
        // Raise the priority of the calling audio thread
        int priority = -32;
        // myTid names the calling thread, so the new priority applies to whichever thread runs
        // this method.
        android.os.Process.setThreadPriority(android.os.Process.myTid(), priority);
    }

    /**
     * Reads the output frames per buffer through the application context from MainApp.getInstance.
     * Integer.parseInt throws NumberFormatException if the reported property is not a plain
     * integer.
     */
    private int audioIOgetOptimalBufferSize() {
        int optimalSize = 1024;
        Context context = MainApp.getInstance();
        if (Build.VERSION.SDK_INT >= 17) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The property string is parsed as an integer; 1024 stays below level 17 or when the
            // device does not report it.
            String frames = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            if (frames != null)
                optimalSize = Integer.parseInt(frames);
        }
        return optimalSize;
    }

    /**
     * Same pattern as the buffer size: the platform's reported output rate is parsed as an integer
     * and replaces 44100 only when present.
     */
    private int audioIOgetOptimalSampleRate() {
        int optimalRate = 44100;
        Context context = MainApp.getInstance();
        if (Build.VERSION.SDK_INT >= 17) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Falls back to 44100 below level 17 or when the device does not report it.
            String rate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            if (rate != null)
                optimalRate = Integer.parseInt(rate);
        }
        return optimalRate;
    }

    /**
     * The first listener passed in must be non-null, because both callbacks are called on it
     * straight after the library loads.
     */
    private void loadOnce() {
        if (this.loaded) {
            this.loaded = false;
            System.loadLibrary("wave2");
            this.mainListener.onModeChanged(EngineLink.MODE_GLSL);
            this.mainListener.onEngineLoaded();
        }
    }

    private native void postMidi2(int channel, int note, boolean onOff);

    /**
     * Hands a response string to the message listener, which must already be set through
     * setMessageListener.
     */
    private void onShellWrapperResponse(String response) {
        this.messageListener.onMessage(response);
    }

    private native void shellWrapperCommand(String command);

    private native int shellWrapperRequestData(String request, int param, byte[] data, int size);

    private native String shellWrapperRequestString(String request);

    private native float shellWrapperRequestValue(int id_arg);

    private native void shellWrapperRequestValueArray(int type);




    @Override
    public final void postMidi(int channel, int note, boolean onOff) {
        postMidi2(channel, note, onOff);
    }

    /**
     * The listener is stored before loadOnce so the load callbacks reach it. A second call swaps
     * the listener without reloading.
     */
    @Override
    public final void setMainListener(EngineLink.MainListener listener) {
        super.setMainListener(listener);
        loadOnce();
    }

    @Override
    public final void sendCommand(String command) {
        shellWrapperCommand(command);
    }

    @Override
    public final String requestString(String request) {
        return shellWrapperRequestString(request);
    }

    @Override
    public final void stop() {
        // Uses the same native command path as sendCommand, with "*" as the command text.
        shellWrapperCommand("*");
    }

    @Override
    public final String getName() {
        return ENGINE_NAME;
    }

}

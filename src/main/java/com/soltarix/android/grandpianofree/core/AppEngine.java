/*
 * Wraps a native audio engine reached through EngineLink as a lazily created singleton whose
 * constructor loads the native library and registers it for engine messages. Those messages are
 * parsed in onMessage and fanned out to weakly held EngineWrapperListener objects. Commands go out
 * as semicolon-joined strings from the static sendParameter overloads, and queries such as the
 * configuration check go through requestString. The native Tweak methods prepare content data on
 * disk, and applyTweaks then sends the content directory to the engine and marks the core as
 * loaded.
 */
package com.soltarix.android.grandpianofree.core;

import android.content.Context;
import android.content.res.AssetManager;

import com.soltarix.android.enginelink.EngineLink;
import com.soltarix.android.grandpianofree.MainApp;
import com.soltarix.android.grandpianofree.support.StoragePaths;
import com.soltarix.android.platform.PlatformConfig;
import com.soltarix.android.utils.CountdownTimer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEngine implements EngineLink.MessageListener, CountdownTimer.TickListener {
    public boolean enabled;
    public boolean loaded;
    public boolean paused;
    public boolean running;
    public boolean started;
    private static EngineLink engineLink = null;
    private AssetManager assetManager = null;
    private Context appContext = null;
    public CountdownTimer tickScheduler = null;
    private static AppEngine instance = null;
    private CopyOnWriteArrayList<WeakReference<EngineWrapperListener>> engineListeners;
    private CopyOnWriteArrayList<WeakReference<CountdownTimer.TickListener>> tickListeners;

    /**
     * Creates the instance on the first call; every static helper below relies on engineLink,
     * which is null until that construction has run.
     */
    public static AppEngine getInstance() {
        if(instance == null) {
            instance = new AppEngine();
        }
        return instance;
    }

    /**
     * Loading the library first lets the native methods declared in this class resolve, and
     * registering as message listener routes engine messages through onMessage.
     */
    private AppEngine() {
        System.loadLibrary("wave3");
        engineLink = EngineLink.getInstance();
        engineLink.setMessageListener(this);
        this.engineListeners = new CopyOnWriteArrayList();
        this.tickListeners = new CopyOnWriteArrayList();
    }

    public final void init(AssetManager assetManager, Context appContext) {
        this.assetManager = assetManager;
        this.appContext = appContext;
    }

    /**
     * Skips the add when an equal live listener is already held, so a listener registered twice is
     * still called once per message.
     */
    public final void addListener(EngineWrapperListener listener) {
        for (WeakReference<EngineWrapperListener> weakReference : this.engineListeners) {
            if (weakReference != null && weakReference.get() != null && weakReference.get().equals(listener)) {
                return;
            }
        }

        this.engineListeners.add(new WeakReference(listener));
    }

    /**
     * Matches by identity rather than equals, unlike addListener, and removes only the last
     * matching entry found.
     */
    public final void removeListener(EngineWrapperListener listener) {
        WeakReference wref = null;
        for (WeakReference<EngineWrapperListener> weakReference : this.engineListeners) {
            if (weakReference != null && weakReference.get() == listener) {
                wref = weakReference;
            }
        }

        if (wref != null) {
            this.engineListeners.remove(wref);
        }
    }

    @Override
    public final void onMessage(String message) {
        // String.split drops trailing empty fields, so "7;1;2;" yields three parts and takes the
        // numeric path.
        String[] mess = message.split(";");
        if(mess.length> 0) {
            int id = Integer.parseInt(mess[0]);
            for (WeakReference<EngineWrapperListener> weakReference : this.engineListeners) {
                EngineWrapperListener listener = weakReference != null ? weakReference.get() : null;
                if (listener == null) {
                    continue;
                }

                // Example: "215;1;0" gives id 215, newval 1.0 and oldval 0.0, while "9;0;0;Hall"
                // sends "Hall" to onUpdateParameterText.
                if (mess.length <= 3) {
                    float newval = (float)Integer.parseInt(mess[1]);
                    float oldval = (float)Integer.parseInt(mess[2]);
                    // Parameter 215 also sets the lifecycle helper's active flag, true only for a
                    // new value of exactly 1; being inside the loop, this runs once per live
                    // listener.
                    if(id == 215) {
                        MainApp.getInstance().appController.lifecycleHelper.active = newval == 1.0F;
                    }

                    listener.onUpdateParameters(id, newval, oldval);
                } else {
                    listener.onUpdateParameterText(id, mess[3]);
                }
            }
        }
    }

    /**
     * No duplicate check here, so a listener added twice receives each tick twice.
     */
    public final void addTickListener(CountdownTimer.TickListener listener) {
        this.tickListeners.add(new WeakReference(listener));
    }

    public final void removeTickListener(CountdownTimer.TickListener listener) {
        WeakReference wref = null;
        for (WeakReference<CountdownTimer.TickListener> weakReference : this.tickListeners) {
            if (weakReference != null && weakReference.get() == listener) {
                wref = weakReference;
            }
        }

        if (wref != null) {
            this.tickListeners.remove(wref);
        }
    }

    @Override
    public void onTick() {
        // The engine is stopped before any tick listener runs.
        engineLink.stop();
        for (WeakReference<CountdownTimer.TickListener> weakReference : this.tickListeners) {
            if(weakReference != null && weakReference.get() != null) {
                weakReference.get().onTick();
            }
        }
    }

    /**
     * Syncronization passes true for the listing token file and false for each content file.
     */
    public final void tweakData(String path1, String path2, boolean isSapa) {
        if(isSapa) {
            TweakData1(path1, path2);
        } else {
            TweakData2(path1, path2);
        }
    }

    public final void applyTweaks(boolean initialize) {
        StoragePaths paths = new StoragePaths(MainApp.getInstance());
        String contentDir = paths.getContentDir();
        // On a Sapa launch the directory is first prepared natively, through TweakPath when
        // PlatformConfig allows path tweaks and TweakSapa otherwise; both launch kinds then pass
        // the directory as the text field of parameter 101.
        if (CoreBridge.getInstance().isLaunchFromSapaDevice()) {
            String sapaDir = paths.getContentDir();
            if(PlatformConfig.current.pathTweakSupported) {
                TweakPath(contentDir, sapaDir, initialize);
            } else {
                TweakSapa(sapaDir);
            }
            sendParameter(101, 0, 0, sapaDir);
        } else {
            sendParameter(101, 0, 0, contentDir);
        }

        // The core is marked loaded only after the directory has been sent; checkDefaults runs
        // just for an initializing call, such as the one from the first-run setup in
        // Syncronization.
        MainApp.getInstance().coreState.markCoreLoaded();
        if(initialize) {
            MainApp.getInstance().coreState.checkDefaults();
        }
    }

    native void TweakSapa(String contentExternalPath);

    private native void TweakData1(String compressedDataPath, String decompressedDataPath);

    private native void TweakData2(String compressedDataPath, String decompressedDataPath);

    private native void TweakPath(String contentExternalPath, String phonePrivatePath, boolean initialize);

    /**
     * This form appends a fourth field of 0, as in "12;3;0.5;0", while the int form ends with an
     * empty field, as in "12;3;4;".
     */
    public static void sendParameter(int parameterID, int val1, float val2) {
        engineLink.sendCommand(parameterID + ";" + val1 + ";" + val2 + ";0");
    }

    public static void sendParameter(int parameterID, int val1, int val2) {
        engineLink.sendCommand(parameterID + ";" + val1 + ";" + val2 + ";");
    }

    public static void sendParameter(int parameterID, int val1, int val2, String val3) {
        engineLink.sendCommand(parameterID + ";" + val1 + ";" + val2 + ";" + val3);
    }

    /**
     * Returns true when the engine gives no reply, when the reply is not valid JSON, or when its
     * "validconfiguration" value is 0 or missing; {"validconfiguration":1} gives false.
     */
    public static boolean isValidConfiguration() {
        String res = engineLink.requestString("802;0;0;");
        if (res == null) {
            return true;
        } else {
            int val;
            try {
                JSONObject json = new JSONObject(res);
                val = json.optInt("validconfiguration", 0);
            } catch (JSONException e) {
                e.printStackTrace();
                return true;
            }

            return val == 0;
        }
    }

    public static void checkInstallation(Context c) {
        // Called for its side effect of building the singleton, so engineLink exists before
        // isValidConfiguration uses it.
        getInstance();
        if(AppEngine.isValidConfiguration()) {
            StoragePaths paths = new StoragePaths(c);
            File folder = new File(paths.getIgrDir());
            // list() returns null for a missing directory, so nothing is sent unless the folder
            // exists and has an entry; parameter 402 then carries 1 when the install file is
            // present and 0 otherwise.
            if(folder.list() != null && folder.list().length > 0) {
                File installFile = new File(new StoragePaths(c).getInstDir() + "/Rhodes NEW.stt");
                MainApp.getInstance().getEngine();
                AppEngine.sendParameter(402, installFile.exists()?1:0, 0.0F);
                MainApp.getInstance().coreState.requestConfig();
            }
        } else {
            // An invalid configuration skips the folder check and requests the configuration
            // straight away.
            MainApp.getInstance().coreState.requestConfig();
        }

    }

    public interface EngineWrapperListener {
        void onUpdateParameters(int parameterId, float value1, float value2);

        void onUpdateParameterText(int parameterId, String text);
    }
}

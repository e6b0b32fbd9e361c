/*
 * Holds state shared by the whole process: the LoadGate, preferences, AppController and a lazily
 * fetched AppEngine, all reached through getInstance. As EngineLink's main listener it moves the
 * gate forward when the engine reports loading and mode changes. On a mode change it also
 * configures and starts AppEngine once, sending the launch mode and sound path and starting a 50
 * ms tick timer. initEngine, which MainActivity calls once per process, sets the engine mode and
 * registers this listener before the engine is initialised.
 */
package com.soltarix.android.grandpianofree;

import android.app.Application;

import com.soltarix.android.enginelink.EngineLink;
import com.soltarix.android.grandpianofree.core.AppEngine;
import com.soltarix.android.grandpianofree.core.CoreBridge;
import com.soltarix.android.grandpianofree.core.LoadGate;
import com.soltarix.android.grandpianofree.support.AppPreferences;
import com.soltarix.android.grandpianofree.support.StoragePaths;
import com.soltarix.android.sync.SyncState;
import com.soltarix.android.utils.CountdownTimer;

/** The Class MainApp.*/
public class MainApp extends Application implements EngineLink.MainListener
{
    /**
     * Set in onCreate after coreState exists; getInstance returns null before that.
     */
    private static MainApp instance;

    public AppController appController;

    /**
     * The {@link AppEngine} instance.
     */
    AppEngine engine = null;

    /**
     * The application preferences.
     */
    public AppPreferences settings;

    /**
     * Read and cleared by MainActivity.onResume, which then finishes the activity.
     */
    boolean pendingRestart;
    /**
     * Set by MainActivity.startWhenReady, so initEngine and the service start happen once per
     * process.
     */
    public boolean started;
    /**
     * Keeps the sync dialog to one showing per process.
     */
    public boolean syncDialogShown;

    public LoadGate coreState;

    public static MainApp getInstance()
    {
        return instance;
    }

    ///////////////////////////////////////////////////////////////////////////
    //  MainListener Interface Implementation
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final void onEngineLoaded()
    {
        MainApp mainApp = MainApp.getInstance();
        // Settings and presets are marked loaded in turn, with tryFinish after each.
        mainApp.coreState.settingsLoaded = true;
        mainApp.coreState.ready = false;
        mainApp.coreState.tryFinish();

        boolean isPlugin = false;
        CoreBridge.getInstance().setSetupAsPlugin(isPlugin);

        LoadGate gate = instance.coreState;
        gate.presetsLoaded = true;
        gate.tryFinish();

        boolean launchFromSapa = CoreBridge.getInstance().isLaunchFromSapaDevice();

        if(launchFromSapa)
        {
            appController.getEngine().addListener(appController.keyboardView);
        }
    }

    @Override
    public final void onModeChanged(int engineType)
    {
        LoadGate gate = instance.coreState;

        // reset all load flags
        if(gate.assetsLoaded)
        {
            // assetsLoaded is set only further down, so finding it true here means an earlier mode
            // change got that far; every flag is then cleared so the new load starts over.
            gate.soundsLoaded = false;
            gate.settingsLoaded = false;
            gate.kitsLoaded = false;
            gate.initialized = false;

            gate.presetsLoaded = false;
            gate.assetsLoaded = false;
            gate.restarted = false;

            gate.aborted = false;
            gate.defaultsRequested = false;
            gate.completed = false;
            gate.configReady = false;
        }

        gate.kitsLoaded = true;
        gate.tryFinish();

        AppEngine engine = AppEngine.getInstance();

        // True only for EngineLink.MODE_DUMMY_ID; paused copies it, and parameter 100 sends it as
        // 1 or 0.
        boolean launchFromSapaDevice = engineType == EngineLink.MODE_DUMMY_ID;

        if(!engine.started)
        {
            engine.paused = launchFromSapaDevice;
            CoreBridge.getInstance().setLaunchFromSapaDevice(launchFromSapaDevice);

            engine.loaded = true;
            SyncState.register(this);

            AppEngine.sendParameter(100, launchFromSapaDevice ? 1 : 0, 1, null);

            gate.assetsLoaded = true;
            gate.tryFinish();
        }

        if(!engine.started)
        {
            // engine.loaded is true here after the block above.
            if(engine.loaded)
            {
                engine.applyTweaks(false);

                StoragePaths paths = new StoragePaths(instance);
                // In paused mode sounds come from "/data/", otherwise from the StoragePaths base
                // directory; the path goes out as parameter 102.
                String sndPath = engine.paused ? "/data/" : paths.getBaseDir();

                gate.soundsLoaded = true;
                gate.tryFinish();

                AppEngine.sendParameter(102, 0, 0, sndPath);

                // The enabled flag keeps one 50 ms tick timer per engine, even if this code runs
                // again.
                if(!engine.enabled)
                {
                    final long interval = 50L;

                    engine.tickScheduler = CountdownTimer.create(engine, interval);
                    engine.tickScheduler.start();
                    engine.enabled = true;
                }
            }
            else
            {
                engine.running = true;
            }
        }
    }

    /**
     * Called on the UI thread just before an instrument load (402) is sent; the loading dialog is
     * shown by the caller, so there is nothing more to do here.
     */
    public final void onInstrumentLoading()
    {
    }

    public final AppEngine getEngine()
    {
        // The engine is fetched on the first call and cached; MainActivity.onPause reads the field
        // directly so it never triggers this.
        if(engine == null)
        {
            engine = AppEngine.getInstance();
        }

        return engine;
    }

    public final void initEngine()
    {
        // The mode is set before getInstance, and this listener is registered before init.
        EngineLink.setMode(EngineLink.MODE_GLSL);
        EngineLink engineLink = EngineLink.getInstance();
        engineLink.setMainListener(this);

        getEngine().init(getAssets(), this);
    }

    ///////////////////////////////////////////////////////////////////////////
    //  Application Lifecycle
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate()
    {
        super.onCreate();
        // instance is assigned only after coreState is built and tryFinish has run, and settings
        // and appController after that; getInstance returns null until then.
        coreState = new LoadGate();
        coreState.finishOnReady = true;

        EngineLink engineLink = EngineLink.getInstance();

        if(engineLink != null)
        {
            if(engineLink.getName() == null)
            {
                boolean isPlugin = false;
                CoreBridge.getInstance().setSetupAsPlugin(isPlugin);
            }
        }

        coreState.tryFinish();
        instance = this;

        settings = new AppPreferences(this);
        appController = new AppController(this, settings);
    }
}

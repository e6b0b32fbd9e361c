/*
 * Runs the main screen: once permissions are granted it builds the keyboard and splash views, and
 * it opens MIDI input through the platform MIDI service on Android 6.0 and later or a USB helper
 * before that, passing note and controller messages to AppEngine. It is also the callback of the
 * shared LoadGate in MainApp, so load steps reach it through gate.callback and run into one
 * another: onComplete calls onDefaultsNeeded, which calls onConfigRequested, and onLoadFailed
 * calls onCleanup or marks the gate failed. On resume the activity is handed to AppController; on
 * pause the engine views are released, and MIDI is shut down on destroy or after a confirmed back
 * press.
 */
package com.soltarix.android.grandpianofree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.midi.MidiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.soltarix.android.dialog.DialogConfig;
import com.soltarix.android.dialog.DialogDebugger;
import com.soltarix.android.dialog.DialogManager;
import com.soltarix.android.dialog.DialogResult;
import com.soltarix.android.enginelink.EngineLink;
import com.soltarix.android.grandpianofree.core.AppEngine;
import com.soltarix.android.grandpianofree.core.CoreBridge;
import com.soltarix.android.grandpianofree.core.LoadGate;
import com.soltarix.android.grandpianofree.core.SettingsPlugin;
import com.soltarix.android.grandpianofree.panels.ModePanel;
import com.soltarix.android.grandpianofree.panels.SplashView;
import com.soltarix.android.ilectricfree.R;
import com.soltarix.android.midi.MidiController;
import com.soltarix.android.midi.MidiMessageHandler;
import com.soltarix.android.midi.driver.MidiConnectionListener;
import com.soltarix.android.midi.driver.MidiDriverCore;
import com.soltarix.android.midi.driver.MidiPort;
import com.soltarix.android.nativemenu.LocaleStrings;
import com.soltarix.android.news.AppStartSurface;
import com.soltarix.android.sync.SyncState;
import com.soltarix.android.usbmidi.UsbDeviceManager;
import com.soltarix.android.usbmidi.UsbMidiHelper;
import com.soltarix.android.utils.PermissionChecker;
import com.soltarix.android.utils.ScreenScaler;

import java.util.ArrayList;

/**
 * The Class MainActivity (Controller).
 * Responsible for connecting the {@link AppEngine} layer with the GUI Layer.
 */
public class MainActivity extends Activity implements UsbMidiHelper.MidiCallback, LoadGate.LoadCallback,
        ScreenScaler.LayoutCallback
{
    /**
     * Whether or not we are having Android 6.0 or later
     */
    public static final boolean isMarshmallowOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    /**
     * Kept from onCreate; nothing below reads it again.
     */
    private Bundle savedState;
    /**
     * True only between onResume and onPause.
     */
    private boolean isResumed;

    /**
     * Both views are created in setupViews, which runs only once all permissions are granted;
     * until then both fields are null.
     */
    private SplashView startView;
    private PlayLayout keyboardView;

    /**
     * Set only below Android 6.0; on later versions MIDI goes through MidiController instead.
     */
    private UsbMidiHelper usbMidiHelper;
    /**
     * Found in setupViews and passed to AppController whenever the keyboard is shown.
     */
    private AppStartSurface startSurface;

    ///////////////////////////////////////////////////////////////////////////
    //  Layout Interface Implementation
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Refreshes the current view of the keyboard and replaces its overlay panel with a new one.
     */
    @Override
    public final void onLayoutChanged()
    {
        // The fragment is chosen from core value 2000, as in onLoadFailed, before the panel swap.
        keyboardView.showFragment(CoreBridge.getInstance().getValue(2000));
        // The old panel is removed before detach() so the container never holds a detached view.
        // The replacement is attached before it is added, so it first appears with current state.
        keyboardView.parentLayout.removeView(keyboardView.modePanel);
        keyboardView.modePanel.detach();
        keyboardView.modePanel = null;
        keyboardView.modePanel = new ModePanel(keyboardView.context);
        keyboardView.modePanel.attach();
        keyboardView.parentLayout.addView(keyboardView.modePanel);
    }

    ///////////////////////////////////////////////////////////////////////////
    //  MidiCallback Interface Implementation
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Forwards three byte note off, note on and control change messages to the engine.
     *
     * @param message
     *         the midi message, in bytes.
     */
    @Override
    public final void onMidiMessage(final byte[] message)
    {
        // The returned instance is not used; sendParameter below is called statically.
        AppEngine.getInstance();

        // Only three-byte messages are handled; shorter or longer packets are ignored.
        if(message.length == 3)
        {
            byte status = message[ 0 ];
            byte note = message[ 1 ];
            byte value = message[ 2 ];

            // These are the high four bits of the status byte (the command), whatever the channel.
            // For example, 0x9B gives 9, a note on.
            int command = (status >> 4) & 0x0F;

            switch(command)
            {
                // Note off always sends 0 as its value, so the release velocity in message[2] is
                // dropped.
                case 8:
                {
                    // note off
                    AppEngine.sendParameter(110, note, 0);
                    break;
                }
                // A note on with velocity 0 is passed on as 111 with 0, not turned into a note
                // off.
                case 9:
                {
                    // note on
                    AppEngine.sendParameter(111, note, value);
                    break;
                }
                // This is the last case, so it needs no break; commands such as 10 or 14 match no
                // case and are dropped.
                case 11:
                {
                    // control change
                    AppEngine.sendParameter(112, note, value);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //  LoadCallback Interface Implementation
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final void onReady()
    {
        // Only tells the gate that the core is loaded; nothing else happens at this step.
        MainApp.getInstance().coreState.markCoreLoaded();
    }

    @Override
    public final void onComplete()
    {
        // Selects the plugin named by EngineLink, marks the gate aborted, then runs
        // onDefaultsNeeded through gate.callback, which is this activity once onCreate has set it.
        EngineLink engineLink = EngineLink.getInstance();
        String pluginName = engineLink.getName();
        CoreBridge.getInstance().selectPlugin(pluginName);

        LoadGate gate = MainApp.getInstance().coreState;
        gate.aborted = true;
        gate.callback.onDefaultsNeeded();
    }

    @Override
    public final void onDefaultsNeeded()
    {
        // Core value 2018 chooses the view: 0 counts as a reset, so the splash is shown, the
        // keyboard hidden and configReady set true; any other value shows the keyboard and
        // attaches the start surface. For example, with 2018 = 0, onLoadFailed later calls
        // onCleanup, which starts the splash timer.
        float requested = CoreBridge.getInstance().getValue(2018);

        boolean reset = requested == 0f;

        int option = reset ? View.GONE : View.VISIBLE;

        // display the keyboard view or the splash screen
        keyboardView.setVisibility(option);
        startView.setVisibility(reset ? View.VISIBLE : View.GONE);

        LoadGate gate = MainApp.getInstance().coreState;
        gate.configReady = reset;
        gate.callback.onConfigRequested();

        if(!reset)
        {
            AppController.attachStartSurface(startSurface);
        }
    }

    /**
     * The current plugin must be a SettingsPlugin; another type throws ClassCastException, and a
     * null plugin throws NullPointerException when listener is read.
     */
    @Override
    public final void onConfigRequested()
    {
        SettingsPlugin settingsPlugin = (SettingsPlugin) CoreBridge.getInstance().currentPlugin;
        settingsPlugin.listener.onApply();
    }

    @Override
    public final void onDataLoaded()
    {
        // The getEngine call only makes sure MainApp holds the engine; the check itself is given
        // this activity.
        MainApp.getInstance().getEngine();
        AppEngine.checkInstallation(this);
    }

    @Override
    public final void onLoadFailed()
    {
        // Wires the keyboard in: it is registered with the engine and CoreBridge, its panel is
        // attached and fragment 2000 is shown. Then the sync dialog may appear, the stored level
        // is sent again and restarted is set.
        MainApp.getInstance().getEngine().addListener(keyboardView);
        CoreBridge.getInstance().addListener(keyboardView);

        keyboardView.modePanel.attach();
        keyboardView.showFragment(CoreBridge.getInstance().getValue(2000));

        // sync dialog
        if(!MainApp.getInstance().syncDialogShown && SyncState.instance.isSyncNeeded())
        {
            if(!MainApp.getInstance().settings.isSyncFirstTime())
            {
                keyboardView.showSyncDialog();
                MainApp.getInstance().syncDialogShown = true;
            }
        }

        // The stored velocity curve is sent as parameter 220, the id SettingsActivity uses for
        // level changes.
        int volume = MainApp.getInstance().settings.getVelocityCurve();
        MainApp.getInstance().getEngine();
        AppEngine.sendParameter(220, volume, 0f);

        LoadGate gate = MainApp.getInstance().coreState;
        gate.restarted = true;

        // configReady comes from onDefaultsNeeded: true (reset) starts the splash timer through
        // onCleanup, false marks the gate failed.
        if(gate.configReady)
        {
            gate.callback.onCleanup();
        }
        else
        {
            gate.markFailed();
        }
    }

    @Override
    public final void onCleanup()
    {
        // The timer starts only if it exists and is not already running, so repeated calls don't
        // restart it.
        if(startView.timer != null && !startView.timer.isRunning())
        {
            startView.timer.start();
        }
    }

    @Override
    public final void onReset()
    {
        // Unlike onDefaultsNeeded, this always shows the keyboard, and it applies the plugin setup
        // before the start surface is attached.
        keyboardView.setVisibility(View.VISIBLE);
        startView.setVisibility(View.GONE);

        boolean plugin = CoreBridge.getInstance().isSetupAsPlugin();
        keyboardView.setPlugin(plugin);

        AppController.attachStartSurface(startSurface);
    }

    @Override
    public void onBackPressed()
    {
        // In plugin setup back works as usual; otherwise a confirm dialog is shown, and Yes clears
        // the standalone plugin, releases engine and MIDI, and exits.
        if(!CoreBridge.getInstance().isSetupAsPlugin())
        {
            DialogManager.ResultListener listener = new DialogManager.ResultListener()
            {
                @Override
                public final void onResult(boolean ok, DialogResult result)
                {
                    if(ok)
                    {
                        CoreBridge bridge = CoreBridge.getInstance();

                        if(bridge.currentPlugin != null)
                        {
                            if("standalone".equalsIgnoreCase(bridge.currentPlugin.getVariantName()))
                            {
                                // The standalone entry is overwritten with null rather than
                                // removed.
                                bridge.plugins.put("standalone", null);
                            }
                        }

                        bridge.currentPlugin = null;

                        // Engine views are released before MIDI is shut down, and both happen
                        // before System.exit(0) ends the process.
                        releaseEngine();
                        shutdownAudio();

                        System.exit(0);
                    }
                }
            };

            String title;
            String message;
            String positive;
            String negative;

            // Only two languages: Chinese texts when LocaleStrings reports a Chinese locale,
            // English otherwise.
            if(LocaleStrings.isChineseLocale())
            {
                title = "关闭应用";
                message = "您确定关闭应用程序吗?";
                positive = "是";
                negative = "否";
            }
            else
            {
                title = "Close Application";
                message = "Are you sure to close the app?";
                positive = "Yes";
                negative = "No";
            }

            DialogConfig config = new DialogConfig(10000, title, message);
            // The No text is passed before the Yes text.
            config.setButtonTextsResetNeutral(negative, positive);

            DialogDebugger.showDialog(config, listener);
        }
        else
        {
            super.onBackPressed();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //  Activity Lifecycle: onCreate / onPause / onResume
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // startWhenReady runs before MIDI setup, so with permissions already granted the engine
        // and views exist first; otherwise they wait for the permission flow started from
        // onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        savedState = savedInstanceState;

        startWhenReady();

        // initialize MIDI
        if(isMarshmallowOrLater)
        {
            // enabled is set first because it becomes the driver's autoConnect below.
            MidiController.getInstance(this).enabled = true;
            MidiController controller = MidiController.getInstance(this);
            MidiManager midiManager = (MidiManager) controller.context.getSystemService(Context.MIDI_SERVICE);
            MidiMessageHandler messageHandler = new MidiMessageHandler(controller);
            messageHandler.listener = this;
            MidiConnectionListener connectionListener = new MidiConnectionListener(messageHandler);
            controller.driver = controller.newMidiDriver(midiManager, controller.context);

            MidiDriverCore driver = controller.driver;
            driver.autoConnect = controller.enabled;
            boolean autoConnect = driver.autoConnect;
            MidiPort port;
            // A previously selected port wins; otherwise the first known port opens only when
            // autoConnect is on. With no ports nothing opens, but the listener is still connected.
            if(driver.selectedPort != null)
            {
                port = driver.selectedPort;
                driver.openDevice(port.info);
            }
            else if(autoConnect && driver.ports.size() > 0)
            {
                port = driver.ports.get(0);
                driver.openDevice(port.info);
            }

            // Incoming data goes from the output port to MidiConnectionListener, then to
            // MidiMessageHandler, whose listener is this activity's onMidiMessage.
            controller.driver.connection.outputPort.connect(connectionListener);
            controller.driver.listener = controller;
        }
        else
        {
            // The helper gets the application context rather than the activity, and its device
            // listener, data listener and handler are built before UsbDeviceManager, which
            // receives them.
            usbMidiHelper = new UsbMidiHelper();
            UsbMidiHelper helper = usbMidiHelper;
            helper.setupContext(this.getApplicationContext());
            UsbManager usbManager = (UsbManager) helper.getContext().getSystemService(Context.USB_SERVICE);
            helper.deviceListener = helper.new DeviceListener(usbManager);
            helper.dataListener = helper.new DataListener();
            helper.handler = new Handler(helper.newHandlerCallback());
            helper.deviceManager = new UsbDeviceManager(helper.getContext(), usbManager, helper.deviceListener,
                    helper.dataListener);
            usbMidiHelper.listener = this;
        }

        // The callback is set before tryFinish, so any step tryFinish runs through gate.callback
        // reaches this activity.
        LoadGate gate = MainApp.getInstance().coreState;
        gate.callback = this;
        gate.tryFinish();
    }

    /**
     * Starts the engine and sets up the views once the application has the permissions needed.
     */
    private void startWhenReady()
    {
        // Without every permission nothing happens. initEngine and the service start are guarded
        // by MainApp.started, so they run once per process, while setupViews runs on each call.
        if(MainApp.getInstance().appController.helper.hasAllPermissions(this))
        {
            if(!MainApp.getInstance().started)
            {
                MainApp.getInstance().initEngine();
            }

            setupViews();

            if(!MainApp.getInstance().started)
            {
                Intent intent = new Intent(this, MainService.class);
                startService(intent);
            }

            // Set last, so both started checks above still see the old value during the first run.
            MainApp.getInstance().started = true;
        }
    }

    /**
     * Sets up this activity's UI components.
     */
    private void setupViews()
    {
        // prepare keyboard view
        RelativeLayout container = (RelativeLayout) findViewById(R.id.container);
        // Keep-screen-on is the inverse of auto sleep: with auto sleep off the screen stays on.
        boolean canSleep = !MainApp.getInstance().settings.isAutoSleep();

        container.setKeepScreenOn(canSleep);
        // This activity is the LayoutCallback, whose onLayoutChanged replaces the mode panel.
        ScreenScaler.instance.attach(container, this);
        keyboardView = new PlayLayout(getBaseContext());
        // Both views start hidden; onDefaultsNeeded or onReset decides which one shows.
        keyboardView.setVisibility(View.GONE);
        keyboardView.init();
        container.addView(keyboardView);

        // prepare start drawing view
        startView = new SplashView(getBaseContext());
        startView.setVisibility(View.GONE);
        startView.showSplash();
        // Added after the keyboard, so the splash is drawn above it in the RelativeLayout.
        container.addView(startView);

        startSurface = (AppStartSurface) findViewById(R.id.appstart_message);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // The new intent replaces the stored one, and the activity closes instead of handling it.
        setIntent(intent);

        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isResumed = true;

        // pendingRestart is used once; finish() only schedules the close, so the steps below still
        // run during this resume.
        if(MainApp.getInstance().pendingRestart)
        {
            MainApp.getInstance().pendingRestart = false;
            finish();
        }

        MainApp.getInstance().appController.attachActivity(this);

        updateEngineState();
    }

    @Override
    protected void onPause()
    {
        isResumed = false;

        // release resources
        // The start surface is detached while paused and reattached by onDefaultsNeeded or
        // onReset.
        AppController.attachStartSurface(null);

        // The field is checked directly instead of through getEngine, so a pause never creates an
        // engine.
        if(MainApp.getInstance().engine != null)
        {
            MainApp.getInstance().getEngine();
            AppEngine.sendParameter(211, 0, 0f);
        }

        // releaseEngine runs after super.onPause, so each pause shuts the core down and detaches
        // from AppController; onResume attaches again.
        MainApp.getInstance().appController.pause();
        super.onPause();
        releaseEngine();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // MIDI is shut down only here and after a confirmed back press, not on pause.
        shutdownAudio();
    }

    /**
     * Updates the UI state based on the current engine state.
     * This only happens when the application has the required permissions. Otherwise, the missing permissions are
     * requested.
     */
    private void updateEngineState()
    {
        boolean ready = EngineLink.getInstance() != null;
        ready = ready && MainApp.getInstance().appController.helper.hasAllPermissions(this);

        if(ready)
        {
            if(EngineLink.getInstance().getName() != null)
            {
                String templatePluginName = EngineLink.getInstance().getName();
                String currentPluginName = CoreBridge.getInstance().getPluginName();

                // The plugin is selected again only when EngineLink's name equals the current one,
                // ignoring case.
                if(templatePluginName.equalsIgnoreCase(currentPluginName))
                {
                    String settingsPluginName = EngineLink.getInstance().getName();
                    CoreBridge.getInstance().selectPlugin(settingsPluginName);
                }
            }

            MainApp.getInstance().coreState.markDataLoaded();

            boolean asPlugin = CoreBridge.getInstance().isSetupAsPlugin();
            keyboardView.setPlugin(asPlugin);

            // Hardware volume keys then adjust the music stream while this activity is in front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        else
        {
            requestMissingPermissions();
        }
    }

    /**
     * Requests any needed permission to run the GUI.
     */
    private void requestMissingPermissions()
    {
        // Both outcomes retry startWhenReady and then updateEngineState; startWhenReady still
        // builds nothing unless every permission is held.
        PermissionChecker helper = MainApp.getInstance().appController.helper;
        PermissionChecker.PermissionListener listener = new PermissionChecker.PermissionListener()
        {
            @Override
            public final void onGranted()
            {
                MainActivity.this.startWhenReady();
                MainActivity.this.updateEngineState();
            }

            @Override
            public final void onDenied()
            {
                MainActivity.this.startWhenReady();
                MainActivity.this.updateEngineState();
            }
        };

        // pending becomes a copy of requestedPermissions in the same order.
        helper.pending = new String[helper.requestedPermissions.size()];
        helper.listener = listener;
        for(int i = 0; i < helper.requestedPermissions.size(); i++)
        {
            String permission = helper.requestedPermissions.get(i);
            helper.pending[ i ] = permission;
        }

        if(helper.listener != null)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if(helper.pending != null)
                {
                    if(helper.pending.length > 0)
                    {
                        ArrayList<String> missing = new ArrayList<>();
                        boolean request = false;
                        for(int i = 0; i < helper.pending.length; i++)
                        {
                            // Example: requested A and B, required only A; if A is granted and B
                            // is not, B is skipped, nothing is requested and onDenied runs.
                            if(checkSelfPermission(helper.pending[ i ]) !=
                                    PackageManager.PERMISSION_GRANTED)
                            {
                                // only the required permissions are requested
                                for(String required : helper.requiredPermissions)
                                {
                                    if(required != null && required.equalsIgnoreCase(helper.pending[ i ]))
                                    {
                                        missing.add(helper.pending[ i ]);
                                        request = true;
                                    }
                                }
                            }
                        }

                        if(request)
                        {
                            // The answer arrives in onRequestPermissionsResult with code 1234.
                            requestPermissions(missing.toArray(new String[ missing.size() ]),
                                    1234);
                            return;
                        }

                        helper.listener.onDenied();
                        return;
                    }

                    // An empty list of requested permissions counts as granted.
                    helper.pending = null;
                    helper.listener.onGranted();
                }
            }
            else
            {
                // Below Android 6.0 permissions are granted at install, so the listener is told
                // they are granted.
                helper.pending = null;
                helper.listener.onGranted();
            }
        }
    }

    /**
     * The answer to requestMissingPermissions. Once everything is granted the views are built, before
     * onResume needs them; a refusal is asked again at the next resume.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        PermissionChecker helper = MainApp.getInstance().appController.helper;

        // Other request codes are ignored; a partial grant leaves pending and listener set and
        // calls nothing.
        if(requestCode == 1234 && helper.listener != null && helper.hasAllPermissions(this))
        {
            helper.pending = null;
            helper.listener.onGranted();
        }
    }

    /**
     * Releases the engine resources; if the engine is present, the Core is shut down with
     * {@link CoreBridge#shutdown()}, the views are released and the stored volume is sent to the engine.
     */
    private void releaseEngine()
    {
        EngineLink engineLink = EngineLink.getInstance();

        // Skipped when no EngineLink exists; otherwise keyboardView and startView are used without
        // checks, so setupViews must have run.
        if(engineLink != null)
        {
            CoreBridge.shutdown();
            keyboardView.destroy();
            startView.cancelTimer();

            MainApp.getInstance().appController.detachActivity(this);
            // active is cleared on the shared gate, which outlives this activity.
            MainApp.getInstance().coreState.active = false;

            MainApp.getInstance().getEngine();
            // The stored level goes out as 220 again, as in onLoadFailed.
            AppEngine.sendParameter(220, MainApp.getInstance().settings.getVelocityCurve(), 0f);
        }
    }

    /**
     * Shuts down and releases all resources used by the MIDI
     */
    private void shutdownAudio()
    {
        // Takes the same branch as onCreate: the MidiController driver is disconnected on Android
        // 6.0 and later, and the USB helper built there is released before that.
        if(isMarshmallowOrLater)
        {
            MidiController.getInstance(this).driver.disconnect();
        }
        else
        {
            usbMidiHelper.release();
        }
    }
}

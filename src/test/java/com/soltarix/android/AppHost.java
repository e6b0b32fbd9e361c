package com.soltarix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltarix.android.grandpianofree.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app, for tests and the launcher: MainApp comes from the manifest
 * (Robolectric makes it before each test), {@link #start()} turns the device to the landscape the
 * activity asks for, takes MainActivity through its lifecycle, runs the services the app starts
 * and lets the main looper run through the splash. Everything else is the app's own code.
 *
 * <p>All tests share one Robolectric sandbox, so the app's static state would outlive a test while
 * Robolectric makes a new Application and files folder for the next one. {@link FreshProcess}, a
 * lifecycle plugin, therefore gives every test what a new process has before MainApp is made: no
 * app singletons, an engine with nothing received, and a device with the Play billing service.
 */
public final class AppHost {
    /** Long enough for the content install (it starts after 1 s) and the 3 s splash. */
    public static final Duration SPLASH = Duration.ofSeconds(5);

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** The services the app started, created and started as the device would. */
    public final List<Service> services = new ArrayList<>();

    private AppHost(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts MainActivity (create, start, resume, visible) and runs the looper through the splash. */
    public static AppHost start() {
        // the activity asks for landscape (sensorLandscape), so the device turns
        RuntimeEnvironment.setQualifiers("+land");
        // setup() runs create, start, resume and visible. Services started during these steps are
        // queued and collected below.
        AppHost host = new AppHost(Robolectric.buildActivity(MainActivity.class).setup());
        // Robolectric lists bound services too: the app's own ones are those named by class
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null) {
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    // startCommand(0, 1) means no flags and start id 1, as for a first start.
                    host.services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // The splash and the content install wait on the looper clock. Without this step the
        // activity stays on the splash.
        idle(SPLASH);
        return host;
    }

    /** Runs the main looper for this long of the app's clock (the engine is polled every 50 ms). */
    public static void idle(Duration time) {
        // Moves the looper clock by this time and runs what comes due. SPLASH is 5 s, which covers
        // the 1 s install delay and the 3 s splash.
        ShadowLooper.idleMainLooper(time.toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the main looper (without moving its clock) until the condition holds: answers from the
     * app's other threads (billing, server requests) arrive there.
     */
    public static void waitFor(BooleanSupplier condition) {
        // At most 1000 rounds with a 10 ms sleep, about 10 s, before failing.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            // Runs only what is due now. The clock stays put, so delayed posts do not fire.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The commands that reached the engine stand-in in this test, in order ("*" polls left out). */
    public static List<String> engineCommands() {
        return stubs.engine.EngineStandIn.received();
    }

    /** The first view of this type in the activity's window, or null. */
    public <T extends View> T view(Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    /** The first text view under root showing this text, or null. */
    public static TextView text(View root, String text) {
        // contentEquals compares the shown CharSequence whether or not it is spanned.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        // Depth-first with children in order, so the first match in layout order wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = text(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view of this type under view, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Runs before each test's Application is made: clears the static state a new process would
     * not have and gives the device the Play billing service, which the store binds at app start.
     */
    public static final class FreshProcess implements TestEnvironmentLifecyclePlugin {
        /** Static fields of the app and of the stand-ins; a new process has them null, false, 0 or empty. */
        private static final String[] STATE = {
            "com.soltarix.android.grandpianofree.MainApp.instance",
            "com.soltarix.android.enginelink.EngineLink.instance",
            "com.soltarix.android.grandpianofree.core.AppEngine.instance",
            "com.soltarix.android.grandpianofree.core.AppEngine.engineLink",
            "com.soltarix.android.grandpianofree.core.CoreBridge.instance",
            "com.soltarix.android.grandpianofree.control.ProductLauncher.loadingDialog",
            "com.soltarix.android.grandpianofree.panels.MidiController.enabled",
            "com.soltarix.android.midi.MidiController.instance",
            "com.soltarix.android.midi.MidiController.enabled",
            "com.soltarix.android.app.AppSetup.instance",
            "com.soltarix.android.app.AppConfig.instance",
            "com.soltarix.android.core.AppInfo.instance",
            "com.soltarix.android.settings.AppSettings.instance",
            "com.soltarix.android.sync.SyncState.instance",
            "com.soltarix.android.store.StoreManager.instance",
            "com.soltarix.android.news.NewsManager.instance",
            "com.soltarix.android.nativemenu.NativeMenuManager.instance",
            "com.soltarix.android.nativemenu.EventRouter.instance",
            "com.soltarix.android.dialog.DialogRegistry.manager",
            "com.soltarix.android.dialog.DialogDebugger.instance",
            "com.soltarix.android.utils.ReportBuilder.instance",
            "com.soltarix.android.utils.ScreenScaler.instance",
            "com.soltarix.android.media.Player.state",
            "stubs.engine.EngineStandIn.contentDir",
            "stubs.engine.EngineStandIn.data",
            "stubs.engine.EngineStandIn.replies",
            "stubs.engine.EngineStandIn.received",
            "com.a.a.a.a.d$Service.owned",
        };

        /**
         * Runs before MainApp is made, so the app starts from these cleared fields as a new
         * process would.
         */
        @Override
        public void onSetupApplicationState() {
            try {
                for (String entry : STATE) {
                    // Splits at the last dot: the class name comes before it and the field name
                    // after. Nested classes are written with $.
                    int dot = entry.lastIndexOf('.');
                    Field field = Class.forName(entry.substring(0, dot)).getDeclaredField(entry.substring(dot + 1));
                    field.setAccessible(true);
                    // Final fields are taken to be collections and emptied in place, as they can't
                    // be reassigned.
                    if (Modifier.isFinal(field.getModifiers())) {
                        ((Collection<?>) field.get(null)).clear();
                    } else if (field.getType() == boolean.class) {
                        field.setBoolean(null, false);
                    } else if (field.getType() == int.class) {
                        field.setInt(null, 0);
                    } else {
                        // Any other type gets null, so STATE may list only reference, boolean or
                        // int fields.
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                // A name in STATE that no longer resolves fails the test instead of leaving state
                // behind.
                throw new IllegalStateException(e);
            }
            // a new process sends no seen news ids (DM) until the app marks one seen
            com.soltarix.android.utils.ServerRequest.setDeviceModel(null);

            // the same entry as the Play Store's billing service on a device
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            ResolveInfo service = new ResolveInfo();
            service.serviceInfo = new ServiceInfo();
            service.serviceInfo.packageName = "com.android.vending";
            service.serviceInfo.name = "InAppBillingService";
            // the package manager's entries are process-wide; the Application that would give one is not made yet
            new ShadowPackageManager().addResolveInfoForIntent(bind, service);
        }
    }
}

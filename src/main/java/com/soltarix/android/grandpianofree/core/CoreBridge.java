/*
 * Lazily created singleton that routes numeric parameter reads and writes from the screens to the
 * current BuildVariant, which selectPlugin looks up by name or creates as a SettingsPlugin wired
 * back to this bridge. Changes the plugin reports come back through onValueChanged and fan out to
 * weakly held EventListeners, but only to those registered while a plugin of the same name was
 * current. The two flags set before any plugin exists are queued as "name;1" or "name;0" strings
 * and replayed in order when selectPlugin runs. Status reports from the Syncronization helper
 * reach the same listeners, with the status as the code and 1.0 as the value.
 */
package com.soltarix.android.grandpianofree.core;

import com.soltarix.android.grandpianofree.MainApp;
import com.soltarix.android.utils.config.BuildVariant;
import com.soltarix.android.utils.CountdownTimer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CoreBridge implements SettingsPlugin.SettingListener {
    public Syncronization syncManager;
    /**
     * Private and never changed here, so selectPlugin always creates a missing plugin and
     * currentPlugin stays non-null once set.
     */
    private boolean autoCreate = true;
    static CoreBridge instance;

    public BuildVariant currentPlugin;
    public HashMap<String, BuildVariant> plugins = new HashMap<String, BuildVariant>();

    /**
     * Entries look like "setupAsPlugin;1"; the copy-on-write list lets processPending remove
     * entries while it iterates over a snapshot.
     */
    private CopyOnWriteArrayList<String> pendingCommands = new CopyOnWriteArrayList<String>();

    private CoreBridge() {
        this.syncManager = new Syncronization(MainApp.getInstance());
        this.syncManager.listener = (new Syncronization.SyncListener() {
            @Override
            public final void onSyncStatus(int status) {
                CoreBridge.instance.notifyListeners(status, 1.0f);
            }
        });
    }

    /**
     * Passing this as the SettingListener is what routes the plugin's onApply and onValueChanged
     * calls back into this bridge.
     */
    private BuildVariant createPlugin(boolean pIsActive, String pPluginName) {
        return new SettingsPlugin(pIsActive, pPluginName, this);
    }

    public static CoreBridge getInstance() {
        if (instance == null)
            instance = new CoreBridge();
        return instance;
    }

    /**
     * Assumes getInstance has already run; it only dismisses the sync helper's dialog.
     */
    public static void shutdown() {
        instance.syncManager.dismissDialog();
    }

    /**
     * Makes the named plugin current, creating it on first use, then applies the commands queued
     * while there was none.
     */
    public final void selectPlugin(String name) {
        BuildVariant plugin = this.plugins.get(name);
        if (plugin == null && this.autoCreate) {
            plugin = createPlugin(false, name);
            this.plugins.put(name, plugin);
        }
        this.currentPlugin = plugin;
        // Replay must follow the assignment: with currentPlugin set, the replayed setSetupAsPlugin
        // and setLaunchFromSapaDevice calls write to the plugin instead of queueing again.
        processPending();
    }

    private boolean hasPlugin() {
        return (this.currentPlugin != null);
    }

    private void processPending() {
        // The loop walks a snapshot, so the remove at the end of each pass does not skip or repeat
        // entries.
        for (String cmd : this.pendingCommands) {
            String[] parts = cmd.split(";");
            String commandName = parts[0];
            float value;
            if (commandName.equalsIgnoreCase("setupAsPlugin")) {
                // Only a value of exactly 1 gives true: "setupAsPlugin;1" sets active,
                // "setupAsPlugin;0" clears it.
                if (Float.parseFloat(parts[1]) == 1.0f) {
                    value = 1.0f;
                } else {
                    value = 0.0f;
                }
                setSetupAsPlugin(value == 1.0f);
            } else if (commandName.equalsIgnoreCase("launchFromSapaDevice")) {
                if (Float.parseFloat(parts[1]) == 1.0f) {
                    value = 1.0f;
                } else {
                    value = 0.0f;
                }
                setLaunchFromSapaDevice(value == 1.0f);
            } else {
                // Any other entry is read as "code;value", so "2013;0.5" becomes
                // setFloatValue(2013, 0.5f) on the plugin.
                int code = Integer.parseInt(parts[0]);
                value = Float.parseFloat(parts[1]);
                currentPlugin.setFloatValue(code, value);
            }
            this.pendingCommands.remove(cmd);
        }
    }

    private CopyOnWriteArrayList<WeakReference<Object>> observers = new CopyOnWriteArrayList<WeakReference<Object>>();

    private CopyOnWriteArrayList<WeakReference<CountdownTimer.TickListener>> weakListeners = new CopyOnWriteArrayList<WeakReference<CountdownTimer.TickListener>>();
    /**
     * Holds the listener weakly, so registration does not keep it alive, next to the plugin name
     * current when it registered.
     */
    final class ListenerEntry {
        public WeakReference<CoreBridge.EventListener> listener;
        public String pluginName;
        public ListenerEntry(CoreBridge.EventListener listener, String pluginName) {
            this.listener = new WeakReference<CoreBridge.EventListener>(listener);
            this.pluginName = pluginName;
        }
    }
    /**
     * Keyed by the decimal string of the listener's identity hash code.
     */
    private ConcurrentMap<String, ListenerEntry> listeners = new ConcurrentHashMap<String, ListenerEntry>();

    public final float getValue(int code)
    {
        // -1 is returned for any code while no plugin is selected.
        if (hasPlugin()) {
            return this.currentPlugin.getFloatValue(code);
        }
        return -1.0f;
    }

    @Override
    public final void onApply()
    {
        this.syncManager.checkAndSync();
    }

    @Override
    public final void onValueChanged(int code, float value)
    {
        notifyListeners(code, value);
    }

    /**
     * Listeners are keyed by identity, so each object has one slot. Nothing is stored while there
     * is no plugin.
     */
    public final void addListener(EventListener listener) {
        String key = String.valueOf(System.identityHashCode(listener));
        ListenerEntry existing = this.listeners.get(key);
        // An entry whose referent has been cleared does not block the put below, so the slot is
        // reused by the new listener.
        if ((existing != null) && (existing.listener != null) && (existing.listener.get() != null))
            return;
        if (this.currentPlugin != null) {
            this.listeners.put(key, new ListenerEntry(listener, this.currentPlugin.getVariantName()));
        }
    }

    public final void removeListener(EventListener listener) {
        // Loops until the key is gone, and leaves once the slot holds another listener.
        while (true) {
            String key = String.valueOf(System.identityHashCode(listener));
            ListenerEntry entry = this.listeners.get(key);
            if (entry == null) {
                return;
            }
            // Compared by identity: a different object that shares the hash code, or a cleared
            // reference, ends the loop without removing.
            if (entry.listener != null && entry.listener.get() == listener) {
                this.listeners.remove(key);
            } else {
                return;
            }
        }
    }

    public final void applySettings() {
        if (hasPlugin()) {
            // For SettingsPlugin, reset replays its stored values to this bridge, which passes
            // them on to listeners.
            this.currentPlugin.reset();
        }
    }

    public final void setLaunchFromSapaDevice(boolean flag) {
        if (this.currentPlugin == null) {
            // Each call adds another entry rather than replacing one; the getters and the replay
            // both let the latest entry win.
            this.pendingCommands.add("launchFromSapaDevice" + ";" + ((flag) ? 1 : 0));
        } else
            this.currentPlugin.enabled = flag;
    }

    public final void setParam(int code, float value) {
        // Unlike the two flags, parameter writes made without a plugin are dropped, not queued.
        if (hasPlugin())
            currentPlugin.setFloatValue(code, value);
    }

    public final void setSetupAsPlugin(boolean flag) {
        if (this.currentPlugin == null)
            pendingCommands.add("setupAsPlugin" + ";" + ((flag) ? 1 : 0));
        else
            currentPlugin.active = flag;
    }

///		Notifies methods		///////////////////////////////////////////////////////////////////////////////////////////////

    protected final void notifyListeners(int code, float value) {
        // Entries exist only after a plugin was current, and currentPlugin never returns to null,
        // so the name compare below has a plugin whenever the loop body runs.
        for (String key : this.listeners.keySet()) {
            ListenerEntry record = this.listeners.get(key);
            if (record.listener != null) {
                EventListener listener = record.listener.get();
                // The name is matched case-insensitively, so after a switch, listeners added under
                // another plugin name stay silent.
                if ((listener != null) && (record.pluginName.equalsIgnoreCase(this.currentPlugin.getVariantName()))) {
                    listener.onValueChanged(code, value);
                }
            }
        }
    }
///		Getter & Setter methods		///////////////////////////////////////////////////////////////////////////////////////////////

    public final boolean isSetupAsPlugin()
    {
        // With no plugin, the answer comes from the latest queued command, defaulting to false.
        if (this.currentPlugin == null) {
            boolean queued = false;
            for (String pendingCommand : this.pendingCommands) {
                if (pendingCommand.contains("setupAsPlugin")) {
                    String[] arguments = pendingCommand.split(";");
                    // Later matches overwrite earlier ones: with "setupAsPlugin;1" then
                    // "setupAsPlugin;0" queued, the result is false.
                    queued = Float.parseFloat(arguments[1]) == 1.0f;
                }

            }
            return queued;
        }
        else
            return currentPlugin.isActive();
    }

    public final boolean isLaunchFromSapaDevice()
    {
        // As isSetupAsPlugin: the latest queued command counts.
        if (currentPlugin == null) {
            boolean queued = false;
            for (String pendingCommand : this.pendingCommands) {
                if (pendingCommand.contains("launchFromSapaDevice")) {
                    String[] arguments = pendingCommand.split(";");
                    queued = Float.parseFloat(arguments[1]) == 1.0f;
                }
            }
            return queued;
        }
        else
            return this.currentPlugin.enabled;
    }

    public final String getPluginName() {
        if (currentPlugin == null)
            return null;
        else
            return currentPlugin.getVariantName();
    }


    public static interface EventListener {
        public abstract void onValueChanged(int code, float value);

    }
}

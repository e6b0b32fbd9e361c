package com.soltarix.android.grandpianofree;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.soltarix.android.app.AppSetup;
import com.soltarix.android.dialog.DialogDebugger;
import com.soltarix.android.dialog.DialogManager;
import com.soltarix.android.dialog.DialogRegistry;
import com.soltarix.android.grandpianofree.core.AppEngine;
import com.soltarix.android.grandpianofree.core.CoreBridge;
import com.soltarix.android.grandpianofree.control.AppMenuHandler;
import com.soltarix.android.grandpianofree.control.DialogFactory;
import com.soltarix.android.nativemenu.MenuPaths;
import com.soltarix.android.nativemenu.NativeMenuManager;
import com.soltarix.android.nativemenu.UpdateManager;
import com.soltarix.android.nativemenu.structure.IKMenuActivity;
import com.soltarix.android.news.AppStartSurface;
import com.soltarix.android.news.NewsManager;
import com.soltarix.android.store.StoreItem;
import com.soltarix.android.store.StoreManagerListener;
import com.soltarix.android.store.StoreManager;
import com.soltarix.android.utils.IKBroadcastReceiver;
import com.soltarix.android.utils.LifecycleKeyHelper;
import com.soltarix.android.utils.PermissionChecker;
import com.soltarix.android.utils.ScreenScaler;
import com.soltarix.android.utils.ServerRequest;
import com.soltarix.android.utils.config.ActivityAwareComponent;
import com.soltarix.android.utils.config.Preferences;

/**
 * Ties app-wide managers (server requests, native menu, dialogs, store, news, volume receiver) to
 * whichever activity is attached, and forwards volume and call events to the engine.
 */
public final class AppController extends ActivityAwareComponent
	implements NewsManager.NewsListener, IKBroadcastReceiver.AudioListener{

	public AppController(Context context, Preferences p) {
		super(context, p);
	}

	protected PermissionChecker helper;

	@Override
	public final void setupPreferences(Context c, Preferences p) {

        // Preferences are set before init so ServerRequest.init can read them; the store must
        // already exist here, since its code key and id are read directly.
        ServerRequest.setPreferences(p);
        ServerRequest.setLastLocation(StoreManager.instance.store.getCodeKey());
        ServerRequest.setAppId(c.getPackageName());
        ServerRequest.init(c);
        ServerRequest.setExtraData(StoreManager.instance.store.getStoreId());
	}

	/**
	 * Store listener that refreshes the server location on every store event.
	 */
    private StoreManagerListener storeListener = new StoreManagerListener() {
		
		// Runs on every store event, so a code key changed by a refresh or a purchase reaches
		// later server requests.
		private void refreshLocation(){
	        ServerRequest.setLastLocation(StoreManager.instance.store.getCodeKey());
		}

		@Override
		public void onStoreReady() {
			refreshLocation();
		}
		
		@Override
		public void onStoreRefreshed() {
			refreshLocation();
		}
		
		@Override
		public void onItemPurchased(StoreItem item) {
			refreshLocation();
			// A non-null purchase shown from an IKMenuActivity closes that activity and skips the
			// refresh below; every other case refreshes the menu page.
			if(item != null && getActivity() != null && getActivity() instanceof IKMenuActivity){
				getActivity().finish();
				return;
			}
			NativeMenuManager.instance.menuCallbacks.refreshPage();
		}
	};

	@Override
	public final void setupContext(Context c) {
		//core
		AppSetup.init(c);
		ScreenScaler.getInstance(c).fitHeight = false;
        // The menu handler must exist before setApi below hands it to the menu callbacks.
        menuHandler = new AppMenuHandler();
        // The menu's update check (reset below) builds a server request, which reads the preferences
        // and the context (app id, version, device id).
        ServerRequest.setPreferences(MainApp.getInstance().settings);
        ServerRequest.init(c);
        //menu
		(NativeMenuManager.instance = new NativeMenuManager()).context = c;
		NativeMenuManager.instance.menuPaths = new MenuPaths(c);
		NativeMenuManager.instance.updater = new UpdateManager(c);
		NativeMenuManager.instance.resultCode = 1000;
		// Order matters: start, then setApi, then reset, so loading sees the callbacks.
		NativeMenuManager.instance.menuCallbacks.start();
		NativeMenuManager.instance.menuCallbacks.setApi(menuHandler);
		NativeMenuManager.instance.menuCallbacks.reset();
		//dialog
		/* Create, load content and registers a dialog manager */
		DialogManager dialogManager = new DialogManager();
		DialogRegistry.manager = dialogManager;
		DialogDebugger.instance = new DialogDebugger();
		DialogRegistry.manager = dialogManager;
		// The store and news managers are created only once and reused if present.
		if(StoreManager.getInstance() == null)
			StoreManager.init(c);


		// Runs even when the store was reused, so it always gets the current settings.
		StoreManager.getInstance().setPreferences(MainApp.getInstance().settings);

		if(NewsManager.getInstance() == null) NewsManager.init(c);
        NewsManager.getInstance().setStorage(MainApp.getInstance().settings);
		
		helper = new PermissionChecker(c);

		/* Activities lifecycle helper */
		lifecycleHelper = new LifecycleKeyHelper(c);
        // Called with null activity and bundle, so the helper sees a created event before any
        // activity is attached.
        lifecycleHelper.onActivityCreated(null, null);
	}

    public LifecycleKeyHelper lifecycleHelper;
    public AppMenuHandler menuHandler;
    /** The play view that a Sapa launch wires to the engine (MainApp.onEngineLoaded); nothing sets it. */
    public PlayLayout keyboardView;

    /**
     * Reads the engine from MainApp on each call; nothing is cached here.
     */
    public final AppEngine getEngine(){
        return MainApp.getInstance().getEngine();
    }

	/**
	 * Called from the activity's onPause, before it is detached; the controller holds nothing that
	 * needs pausing there (detachActivity pauses the lifecycle helper).
	 */
	public final void pause(){
	}

	@Override
	public final void detachActivity(Activity activity) {
		// Mirrors attachActivity, undoing its steps in roughly reverse order.
		DialogDebugger.clearActivity();
		DialogFactory.clearActivity();
		// Reverses attachActivity: the store listener is removed before the activity is released
		// by the superclass.
		StoreManager.getInstance().getStore().detach();
		StoreManager.getInstance().detach(storeListener);

        // The helper sees the pause before the superclass releases the activity.
        lifecycleHelper.onActivityPaused(activity);
		super.detachActivity(activity);
	}

	public final void openMenu(){
		// With no activity attached, the call does nothing.
		if(getActivity() != null)
			NativeMenuManager.instance.menuCallbacks.openHome(getActivity());
	}

	@Override
	public final void attachActivity(Activity activity) {
		// The superclass records the activity first, so getActivity() works in later steps and in
		// listener callbacks.
		super.attachActivity(activity);
		NativeMenuManager.instance.menuCallbacks.refresh();
		DialogDebugger.setActivity(activity);
		DialogFactory.setActivity(activity);
		StoreManager.getInstance().getStore().attach(activity);
		// Paired with the detach in detachActivity, so each attach should be matched by exactly
		// one detach.
		StoreManager.instance.attach(storeListener);
		// This controller receives the news callbacks through NewsListener.
		NewsManager.getInstance().setListener(this);
        NewsManager.getInstance().attach(activity);

        // Pairs with onActivityPaused in detachActivity.
        lifecycleHelper.onActivityResumed(activity);
	}
	
	@Override
	public final void setupResources(Context c) {

		// Offline mode reflects connectivity only at this call; it is not refreshed here.
		StoreManager.getInstance().setOfflineMode(!AppSetup.getInstance().isOnline());
        
        // A new receiver is made on each call.
        volumeReceiver = new IKBroadcastReceiver(c);
        volumeReceiver.listener = this;
        // Reads the current state once so the listener starts from the present volume.
        volumeReceiver.updateState();
    	IntentFilter intentfilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
    	// Registered on the application object, so the receiver is not tied to the attached
    	// activity.
    	MainApp.getInstance().registerReceiver(volumeReceiver,intentfilter);
	}

	/**
	 * Static, so it can be called without a controller, but NewsManager must already exist;
	 * setupContext creates it.
	 */
	public static void attachStartSurface(AppStartSurface surface){
		NewsManager.getInstance().attach(surface);
	}
	
	IKBroadcastReceiver volumeReceiver;

	@Override
	public final void onVolume(float volumePercent) {
		// The volume is forwarded only when launched from a Sapa device and not set up as a
		// plugin.
		if(CoreBridge.getInstance().isLaunchFromSapaDevice() && !CoreBridge.getInstance().isSetupAsPlugin()){
			// Scales a 0..1 fraction to 0..65; for example 0.5 becomes 50 then 32 after
			// truncation.
			int sapaVolume = (int)((volumePercent * 100f) * 0.65f);
	        // Sent as parameter 104. The largest fraction, 1.0, gives 65.
	        MainApp.getInstance().getEngine().sendParameter(104, sapaVolume, 0);
		}
	}

	@Override
	public final void onOutgoingCall() {
		handleAudioMode();
	}

	public final void handleAudioMode(){
		// Uses the controller's context. The mode is read once per event.
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Both parameters are zeroed only while a call is active or the phone is ringing; other
        // modes leave them unchanged.
        if(audioManager.getMode() == AudioManager.MODE_IN_CALL || audioManager.getMode() == AudioManager.MODE_RINGTONE){
            MainApp.getInstance().getEngine().sendParameter(211, 0, 0);
            MainApp.getInstance().getEngine().sendParameter(212, 0, 0);
        }
	}
}

/*
 * Holds the state shared between the app and the menu API. The MenuManager facade is what the app
 * drives: reset, opening the menu at an entry point, audio demos and the debug report. The
 * MenuHandler facade is what menu screens drive: bind, unbind, select, news and intents. Both
 * forward to the registered MenuApi when one is set, and to the bound MenuView for UI updates. The
 * UpdateManager listener chains the steps: a finished download starts the unzip, an unzip
 * repopulates the router's menu store, and readiness initialises the API.
 */
package com.soltarix.android.nativemenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.soltarix.android.app.AppConfig;
import com.soltarix.android.nativemenu.api.MenuApi;
import com.soltarix.android.nativemenu.api.MenuHandler;
import com.soltarix.android.nativemenu.api.MenuManager;
import com.soltarix.android.nativemenu.structure.IKMenuActivity;
import com.soltarix.android.utils.ReportBuilder;

import java.util.HashMap;

public final class NativeMenuManager {

    /**
     * Set by start and reported by isLoaded; nothing in this class clears it.
     */
    boolean menuPending;
    /**
     * isActive reports the inverse of this flag.
     */
    boolean demoPlaying;
    /**
     * When true at bind time, the freshly bound view is closed at once and the flag is cleared.
     */
    boolean pendingClose;

    /**
     * Cleared by refresh and reported by the handler's isEnabled.
     */
    public boolean isLoading;

    public interface MenuView {
        void closeMenu();

        void playAudioDemoPath(boolean isPlay, String path);

        void playAudioDemoProgress(float progress);

        void refreshFragment();
    }

    public static NativeMenuManager instance;
    public MenuPaths menuPaths;
    public UpdateManager updater;
    MenuView menuView;
    UpdateManager.UpdateListener updateListener = new UpdateManager.UpdateListener() {

        @Override
        public void onReady() {
            if (menuListener != null) {
                menuListener.init();
            }
        }

        @Override
        public void onUnzipped() {
            // The menu store is repopulated only while the router has a host with a live activity.
            if (EventRouter.instance != null) {
                EventRouter route = EventRouter.instance;
                if (route.host != null && route.host.getActivity() != null) {
                    route.menuStore.populate(route.context);
                }
            }
        }

        @Override
        public void onMenuReady() {
            onReady();
        }

        @Override
        public void onDownloadComplete() {
            // A finished download, including the asset copy made in reset, goes straight on to the
            // unzip step.
            NativeMenuManager.this.updater.startUnzipIfNeeded();
        }
    };
    public MenuManager menuCallbacks = new MenuManager() {

        @Override
        public void reset() {
            // The listener must be set before copyFromAssets so the completion callback reaches
            // updateListener.
            updater.listener = updateListener;
            // With menu files present only an update check runs. Otherwise updater state is set to
            // 2 and the bundled assets are copied. On success the copy is reported as a finished
            // download so it gets unzipped, and the update check runs either way.
            if (menuPaths.hasMenuFiles()) {
                if (AppConfig.getInstance().simulator != null) {
                    // the menu data is never switched to the public dir
                    AppConfig.getInstance();
                }
                updater.checkForUpdate();
            } else { //we have only the files on android assets
                updater.state = 2;
                if (updater.copyFromAssets()) {
                    if (updater.listener != null) {
                        updater.listener.onDownloadComplete();
                    }
                }
                updater.checkForUpdate();
            }
        }

        @Override
        public void openRegistration(Activity activity) {
            startMenu(activity, "OPENREG");
        }

        private void startMenu(Activity activity, String entryPoint) {
            // Marks the menu as requested; bindMenu moves resultCode to 1002 once the menu
            // activity attaches.
            resultCode = 1001;
            Intent intent = new Intent(activity, IKMenuActivity.class);

            Bundle bundle = new Bundle();
            // The entry point name, such as OPENREG, travels to IKMenuActivity in the ENTRY_POINT
            // extra.
            bundle.putString("ENTRY_POINT", entryPoint);
            intent.putExtras(bundle);

            activity.startActivity(intent);
        }

        @Override
        public void openShop(Activity activity) {
            startMenu(activity, "OPENSHOP");
        }

        @Override
        public void openHome(Activity activity) {
            startMenu(activity, "OPENHOME");
        }

        @Override
        public void setApi(MenuApi api) {
            menuListener = api;
        }

        @Override
        public void refresh() {
            isLoading = false;
        }

        @Override
        public void start() {
            menuPending = true;
        }

        @Override
        public void setAudioDemoProgress(float progress) {
            if (menuView != null) {
                menuView.playAudioDemoProgress(progress);
            }
        }

        @Override
        public void refreshPage() {
            if (menuView != null) {
                menuView.refreshFragment();
            }
        }

        @Override
        public String getDebugReport() {
            // The shared builder is cleared first, so each call returns only this report.
            ReportBuilder.getInstance().clear();
            ReportBuilder.getInstance().addSection("NATIVE MENU", AppConfig.getInstance().simulator != null);

            if (AppConfig.getInstance().simulator != null) {
                ReportBuilder.getInstance().addEntryWithTag("Assets Menu Zip", menuPaths.zipFileName, "MODULE SIMULATE");
                ReportBuilder report = ReportBuilder.getInstance();
                AppConfig.getInstance();
                // the menu data is never switched to the public dir
                report.addEntryWithTag("Switch Menu Data To Pubblic Dir", String.valueOf(false), "MODULE SIMULATE");
            } else {
                ReportBuilder.getInstance().addEntry("Assets Menu Zip", menuPaths.zipFileName);
                ReportBuilder.getInstance().addEntry("Package name for update Menu and Store", context.getPackageName());
            }

            String request = AppConfig.getInstance().requestPackageName;
            // A request package name that differs from the app's own is tagged DEBUG in the
            // report.
            boolean isDebugPackage = !context.getPackageName().equals(request);
            ReportBuilder.getInstance().addEntryWithTag("Package name for request", request, isDebugPackage ? "DEBUG" : null);
            return ReportBuilder.getInstance().buildHtml();
        }

        @Override
        public boolean isActive() {
            // The menu counts as active whenever no audio demo is playing.
            return !demoPlaying;
        }

        @Override
        public void setAudioDemoState(boolean isPlaying, String path) {
            if (menuView != null) {
                menuView.playAudioDemoPath(isPlaying, path);
            }
        }
    };


    MenuApi menuListener;
    public Context context;
    // 1001 when the menu is requested, 1002 when it is bound, 1000 when it is closed
    public int resultCode;
    /**
     * With no registered MenuApi the forwarding calls do nothing, and the intent and map getters
     * return null.
     */
    public MenuHandler menuCommands = new MenuHandler() {
        @Override
        public void handleResult(int request, int result, Intent intent) {
            if (menuListener != null) {
                menuListener.onActivityResult(request, result, intent);
            }
        }

        @Override
        public Intent buildIntent(Activity activity, String action) {
            if (menuListener != null) {
                return menuListener.createIntent(activity, action);
            }
            return null;
        }

        @Override
        public boolean isLoaded() {
            return menuPending;
        }

        @Override
        public boolean isEnabled() {
            return isLoading;
        }

        @Override
        public void bindMenu(IKMenuActivity activity, MenuView view) {
            // The view recorded here receives refreshPage and audio demo updates until unbindMenu
            // clears it.
            resultCode = 1002;
            menuView = view;
            if (menuListener != null) {
                menuListener.attach(activity);
            }
            if (pendingClose && menuView != null) {
                pendingClose = false;
                menuView.closeMenu();
            }
        }

        @Override
        public void select(String id) {
            if (menuListener != null) {
                menuListener.selectMenu(id);
            }
        }

        @Override
        public void copyFiles(Context context, String[] files) {
            if (menuListener != null) {
                menuListener.loadMenus(context, files);
            }
        }

        @Override
        public HashMap<String, SettingItem> getItemMap() {
            if (menuListener != null) {
                return menuListener.getItems();
            }
            return null;
        }

        @Override
        public void show() {
            if (menuListener != null) {
                menuListener.release();
            }
        }

        @Override
        public void viewNews(int position) {
            if (menuListener != null) {
                menuListener.viewNews(position);
            }
        }

        @Override
        public HashMap<String, LinkInfo> getActionMap() {
            if (menuListener != null) {
                return menuListener.getActions();
            }
            return null;
        }

        @Override
        public void unbindMenu(IKMenuActivity activity, boolean finishing) {
            // Only a finishing unbind marks the menu closed; otherwise resultCode keeps its bound
            // value while the view is still dropped.
            if (finishing) {
                resultCode = 1000;
            }
            menuView = null;
            if (menuListener != null) {
                menuListener.detach(activity, finishing);
            }
        }

        @Override
        public void playAudioDemo(Activity activity, String path) {
            if (menuListener != null) {
                menuListener.playAudioDemo(activity, path);
            }
        }

        @Override
        public void closeNews(int position) {
            if (menuListener != null) {
                menuListener.closeNews(position);
            }
        }
    };
}

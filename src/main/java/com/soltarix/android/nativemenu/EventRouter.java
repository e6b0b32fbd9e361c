/*
 * Turns action strings shaped like URIs into app behaviour. handleEvent reads the scheme, and for
 * appevent the whole string. It then asks the EventHost to switch fragments, starts activities or
 * dialogs, opens links through LinkOpener, or starts a purchase via the menu handler. lastUrl
 * keeps the last recorded action; after dispatch the matching MenuEntry from menuStore, if any,
 * gives the host the title to show. handleShortcut maps short entry-point names onto these actions
 * first, and handleLastUrl replays the back action of the last entry. State lives on the shared
 * static instance, whose host, context, menuStore and imageCache must be set before use.
 */
package com.soltarix.android.nativemenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.soltarix.android.dialog.DialogConfig;
import com.soltarix.android.dialog.DialogDebugger;
import com.soltarix.android.dialog.DialogManager;
import com.soltarix.android.dialog.DialogResult;
import com.soltarix.android.nativemenu.api.MenuHandler;
import com.soltarix.android.nativemenu.structure.QuickStartGuideActivity;
import com.soltarix.android.utils.BitmapCache;

final public class EventRouter {

    /**
     * Callbacks into the screen that shows the menu; every UI effect of a routed action reaches
     * the screen through these four methods or through the activity returned by getActivity.
     */
    public interface EventHost {
        void changeFragment(String anEvent);

        void updateGUI(String anEvent, String itemTitle);

        void onBuyOperation();

        Activity getActivity();
    }

    /**
     * Shared router reached by LinkOpener and NativeMenuManager; handleEvent also goes through it
     * for back actions and dialog replies.
     */
    public static EventRouter instance;

    public MenuManager menuStore;
    public EventHost host;
    public Context context;
    /**
     * Last action recorded by handleEvent; handleLastUrl replays from it, and each dispatch ends
     * by looking up the menu entry bound to it.
     */
    public String lastUrl;
    public BitmapCache imageCache;

    private void handleBuyEvent(String eventUrl) {
        host.onBuyOperation();
        String aBundle = Uri.parse(eventUrl).getAuthority();
        NativeMenuManager.instance.menuCommands.select(aBundle);
    }

    // BITMAP MANAGEMENT
    public final Bitmap loadBitmap(String resourceUrl, int reqWidth, int reqHeight) {
        // Decodes only on a cache miss; the bitmap is sampled for reqWidth by reqHeight, and later
        // hits return the cached bitmap whatever size is requested.
        if (imageCache.getBitmap(resourceUrl) == null) {
            BitmapCache cache = imageCache;
            Bitmap bitmap = BitmapCache.decodeSampled(resourceUrl, reqWidth, reqHeight);
            // The cache map is created lazily, so it is checked here, after decoding and before
            // the first put.
            if (cache.cache == null) {
                cache.createCache();
            }
            // Looks again before storing so a bitmap another call stored meanwhile is kept;
            // nothing is stored for a null key or a failed decode.
            if (cache.getBitmap(resourceUrl) == null && resourceUrl != null && bitmap != null) {
                // Writes lock the map object itself.
                synchronized (cache.cache) {
                    cache.cache.put(resourceUrl, bitmap);
                }
            }
        }
        return imageCache.getBitmap(resourceUrl);
    }

    // Looks up the menu item bound to an action
    public final MenuEntry findMenuItem(String itemKey) {
        return menuStore.findItemByAction(itemKey);
    }

    // Replays the back action of the last visited item
    public final void handleLastUrl() {
        // With an entry for lastUrl its backAction is dispatched; without one, only the
        // closebrowser action has a fallback, finishing the host activity, and any other value
        // does nothing.
        MenuEntry aItem = findMenuItem(lastUrl);
        if (aItem != null) {
            instance.handleEvent(aItem.backAction, false);
        } else {
            if (lastUrl.equalsIgnoreCase("appevent://closebrowser")) {
                host.getActivity().finish();
                return;
            }
        }
    }

    public final void handleEvent(String action, boolean closeAfterAction) {
        // With no host, nothing is dispatched and lastUrl stays unchanged.
        if (host == null) {
            return;
        }
        if (action != null) {
            Uri uri = Uri.parse(action);

            if (uri != null) {
                String scheme = uri.getScheme();
                String authority = uri.getAuthority();

                // Strings lacking a scheme or an authority skip dispatch but still reach the title
                // refresh at the end.
                if (scheme != null && authority != null) {

                    if ("appevent".equalsIgnoreCase(scheme)) {

                        if (host != null) {
                            if ("appevent://send_diagnostic_data".equalsIgnoreCase(action)) {

                                DialogManager.ResultListener dialogListener = new DialogManager.ResultListener() {
                                    @Override
                                    public void onResult(boolean isPositive, DialogResult dialogResult) {
                                    }
                                };

                                // Every text here has a Chinese-locale variant picked at call
                                // time; the cancel label comes from LocaleStrings.
                                String title = LocaleStrings.isChineseLocale() ? "[TBD china] Send Diagnostic Data?" : "Send Diagnostic Data?";
                                String message = LocaleStrings.isChineseLocale() ? "[TBD china] You are about to send diagnostic data to IK Multimedia, used to troubleshoot issues with this app. We recommend you always contact IK Multimedia technical support before proceeding." : "You are about to send diagnostic data to IK Multimedia, used to troubleshoot issues with this app. We recommend you always contact IK Multimedia technical support before proceeding.";
                                String cancel = LocaleStrings.getCancelLabel();
                                String sendData = LocaleStrings.isChineseLocale() ? "[TBD china] Send" : "Send";

                                DialogConfig cfg = new DialogConfig(10011, title, message);
                                cfg.setButtonTextsResetNeutral(cancel, sendData);
                                DialogDebugger.showDialog(cfg, dialogListener);
                            } else if ("appevent://home".equalsIgnoreCase(action)) {
                                // home, account, news and helpmenu only switch the host fragment
                                // and become lastUrl.
                                host.changeFragment(action);
                                lastUrl = action;
                            } else if ("appevent://closebrowser".equalsIgnoreCase(action)) {

                                // lastUrl is still set after finish, so the title refresh below
                                // runs on the finishing activity's host.
                                host.getActivity().finish();
                                lastUrl = action;
                            } else if ("appevent://account".equalsIgnoreCase(action) || "appevent://news".equalsIgnoreCase(action)) {
                                host.changeFragment(action);
                                lastUrl = action;
                            } else if ("appevent://restoreinapp".equalsIgnoreCase(action)) {

                                MenuHandler handler = NativeMenuManager.instance.menuCommands;
                                host.getActivity();

                                // Restore is handed to the menu handler's show, which calls
                                // release on the registered MenuApi.
                                handler.show();
                                lastUrl = action;
                            } else if ("appevent://helpmenu".equalsIgnoreCase(action)) {

                                host.changeFragment(action);
                                lastUrl = action;

                            } else if ("appevent://usermanual".equalsIgnoreCase(action)) {
                                if (new UnzipPreferences(context).getUsername() == null) {
                                    DialogManager.ResultListener dialogListener = new DialogManager.ResultListener() {
                                        @Override
                                        public void onResult(boolean isPositive, DialogResult dialogResult) {
                                            if (isPositive) {
                                                instance.handleEvent("appevent://account", false);
                                            }
                                        }
                                    };

                                    String title = LocaleStrings.isChineseLocale() ? "请注册App后浏览用户手册" : "Please register the app in order to view the User Manual";
                                    String actionLabel = LocaleStrings.isChineseLocale() ? "注册" : "Register";
                                    String cancel = LocaleStrings.getCancelLabel();

                                    DialogConfig cfg = new DialogConfig(10008, title, null);
                                    cfg.setButtonTextsResetNeutral(cancel, actionLabel);

                                    DialogDebugger.showDialog(cfg, dialogListener);
                                } else {
                                    host.changeFragment(action);
                                    lastUrl = action;
                                }

                            } else if ("appevent://help".equalsIgnoreCase(action)) {

                                Activity activity = host.getActivity();

                                // The menu entry bound to this action, if any, supplies the
                                // guide's TITLE extra; with no entry the guide starts without a
                                // title.
                                MenuEntry item = EventRouter.instance.findMenuItem(action);

                                Intent intent = new Intent(activity, QuickStartGuideActivity.class);
                                if (item != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("TITLE", item.title);
                                    intent.putExtras(bundle);
                                }
                                activity.startActivity(intent);

                                // Only this branch reads closeAfterAction, finishing the calling
                                // activity after the guide starts; lastUrl is not updated for
                                // help.
                                if (closeAfterAction == true) {
                                    if (host != null && host.getActivity() != null) {
                                        host.getActivity().finish();
                                    }
                                }
                            } else if ("appevent://debug".equalsIgnoreCase(action) || "appevent://settings".equalsIgnoreCase(action)) {
                                // Debug and settings open through the intent built by the menu
                                // API, without changing lastUrl.
                                LinkOpener.startMenuActivity(host.getActivity(), action);
                            } else if ("appevent://rateapp".equalsIgnoreCase(action)) {

                                // Held final so the positive button's listener can start the view
                                // intent from it when tapped.
                                final Activity activity = host.getActivity();

                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage("We really appreciate you taking time to rate or review this App. Thank you!");

                                builder.setPositiveButton("Rate / Review", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        String value = "http://www.google.com";
                                        if (value.isEmpty() == false) {
                                            Uri valueUri = Uri.parse(value);
                                            if (valueUri != null) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, valueUri);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                                activity.startActivity(intent);
                                            }
                                        }

                                    }
                                });

                                builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                                builder.show();
                                // The dialog is shown without waiting for a choice, and the action
                                // is recorded at once.
                                lastUrl = action;

                            } else if ("appevent://tellafriend".equalsIgnoreCase(action)) {
                                // Share opens an email chooser; its boolean result is not used.
                                LinkOpener.sendFeedbackEmail(host.getActivity());
                                lastUrl = action;
                            } else if (action != null && action.contains("appevent://store-category")) {
                                host.changeFragment(action);
                                lastUrl = action;
                            } else {
                                // Unknown appevent actions still become lastUrl after the toast.
                                ToastUtils.showToast(context, "AppEvent not managed: " + String.valueOf(action));
                                lastUrl = action;
                            }
                        }

                    } else {

                        // Other schemes are chosen by scheme alone, except appurl and
                        // storefooterurl, which also check the full action.
                        if ("storefilter".equalsIgnoreCase(scheme)) {
                            host.changeFragment(action);
                            lastUrl = action;
                        } else if ("appurl".equalsIgnoreCase(scheme)) {

                            // pages of the menu store
                            if (("appurl://store.html".equalsIgnoreCase(action))
                                    || ("appurl://store-songs.html".equalsIgnoreCase(action))
                                    || ("appurl://Credits.html".equalsIgnoreCase(action))) {
                                host.changeFragment(action);
                                lastUrl = action;
                            } else {
                                // Other appurl pages are only recorded; the view does not change.
                                lastUrl = action;
                            }
                        } else if ("storefooterurl".equalsIgnoreCase(scheme)) {
                            // Only the ACC and APP footer tags open a link, and lastUrl is not
                            // touched.
                            if ("storefooterurl://ACC".equalsIgnoreCase(action) || "storefooterurl://APP".equalsIgnoreCase(action)) {
                                LinkOpener.openStoreLink(host.getActivity(), action);
                            }
                        } else if ("nullbuyevent".equalsIgnoreCase(scheme)) {
                            host.getActivity();
                            // nullbuyevent and buyevent both go through handleBuyEvent, without
                            // recording lastUrl.
                            handleBuyEvent(action);

                        } else if ("browser".equalsIgnoreCase(scheme) || "browsers".equalsIgnoreCase(scheme)) {

                            LinkOpener.openStoreLink(host.getActivity(), action.replaceFirst("^" + scheme, "browsers".equalsIgnoreCase(scheme) ? "https" : "http"));

                        } else if ("buyevent".equalsIgnoreCase(scheme)) {

                            host.getActivity();
                            handleBuyEvent(action);

                        } else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {

                            // Web links are passed as given; openStoreLink opens any non-footer
                            // tag with a VIEW intent.
                            LinkOpener.openStoreLink(host.getActivity(), action);

                        } else if ("url".equalsIgnoreCase(scheme)) {
                            LinkOpener.openStoreLink(host.getActivity(), action.replaceFirst("^" + scheme, "http"));
                        } else {
                            // An unknown scheme returns before the title refresh, so the host's
                            // GUI keeps its current state.
                            ToastUtils.showToast(context, "Scheme event not found: " + String.valueOf(action));
                            return;
                        }
                    }
                }
            }
        }
        // After dispatch, the entry for lastUrl, whether just set or left unchanged, gives the
        // host the action and title to show.
        MenuEntry aItem = findMenuItem(lastUrl);
        if (aItem != null) {
            host.updateGUI(aItem.action, aItem.title);
        }
    }

    public final void handleShortcut(String shortcut, boolean closeContext) {

        if ("OPENGMSONGBROWSER".equalsIgnoreCase(shortcut) || "appevent://OPENGMSONGBROWSER".equalsIgnoreCase(shortcut)) {
            shortcut = "appurl://store-songs.html";
        } else if ("OPENREG".equalsIgnoreCase(shortcut) || "appevent://OPENREG".equalsIgnoreCase(shortcut)) {
            shortcut = "appevent://account";
        } else if ("OPENTOOLS".equalsIgnoreCase(shortcut) || "appevent://OPENTOOLS".equalsIgnoreCase(shortcut)) {
            shortcut = "appevent://settings";
        } else if ("OPENSHOP".equalsIgnoreCase(shortcut) || "appevent://OPENSHOP".equalsIgnoreCase(shortcut)) {
            shortcut = "appurl://store.html";
        } else if ("OPENNEWS".equalsIgnoreCase(shortcut) || "appevent://OPENNEWS".equalsIgnoreCase(shortcut)) {
            shortcut = "appevent://news";
        } else if ("OPENQUICKUSERMANUAL".equalsIgnoreCase(shortcut) || "appevent://OPENQUICKUSERMANUAL".equalsIgnoreCase(shortcut)) {
            shortcut = "appevent://help";
        } else if ("OPENHELPER".equalsIgnoreCase(shortcut) || "appevent://OPENHELPER".equalsIgnoreCase(shortcut)) {
            shortcut = "appevent://usermanual";
        } else if ("OPENHOME".equalsIgnoreCase(shortcut) || "appevent://OPENHOME".equalsIgnoreCase(shortcut)) {
            shortcut = "appevent://home";
        }

        handleEvent(shortcut, closeContext);
    }
}

/*
 * Static helpers that leave the menu for other activities: an email chooser for sharing, VIEW
 * intents for web links, store footer tags resolved to server URLs, and menu screens whose intents
 * come from the menu API. EventRouter calls them from handleEvent with the host activity.
 */
package com.soltarix.android.nativemenu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.soltarix.android.utils.ServerRequest;

public final class LinkOpener {

    /**
     * Returns true even when no app can handle the chooser; in that case a short toast is shown
     * instead.
     */
    public static boolean sendFeedbackEmail(Activity activity) {

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The intent does not have a URI, so declare the e-mail MIME type
        emailIntent.setType("message/rfc822");

        // No preset recipients
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});

        // Put subject in email
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this application");

        // Put application scheme in email
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Check out this application: " + "<ANDROID STORE>");

        try {
            // Send it off to the Activity Chooser
            activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Any exception from starting the VIEW intent is caught and ignored, and the result is true
     * either way.
     */
    public static boolean openUri(Activity activity, Uri url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * The two footer tags are turned into server URLs and passed back through this method, where
     * they take the last branch and open as VIEW intents; any other tag is opened directly.
     */
    public static boolean openStoreLink(Activity activity, String tag) {
        String url;
        if (tag.equals("storefooterurl://ACC")) {
            url = ServerRequest.buildAccessoriesUrl();
        } else if (tag.equals("storefooterurl://APP")) {
            url = ServerRequest.buildShopUrl();
        } else {
            if (tag != null) {
                openUri(activity, Uri.parse(tag));
            }
            return true;
        }
        openStoreLink(activity, url);
        return true;
    }

    public static void startMenuActivity(Activity activity, String entryPoint) {
        Intent intent = NativeMenuManager.instance.menuCommands.buildIntent(activity, entryPoint);
        // A null intent, as when no MenuApi is registered, means nothing is started.
        if (intent != null) {
            MenuEntry menu = EventRouter.instance.findMenuItem(entryPoint);
            // Ensures an extras bundle exists before the TITLE extra, taken from the menu entry
            // bound to entryPoint, is added.
            if (intent.getExtras() == null) {
                intent.putExtras(new Bundle());
            }
            intent.putExtra("TITLE", menu.title);
            activity.startActivity(intent);
        }
    }

}

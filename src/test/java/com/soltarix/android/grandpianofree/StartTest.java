/*
 * Checks the main activity's first start: the first engine commands in order, the service it
 * starts, and a play screen with mode panel, piano fragment and keyboard shown while the splash is
 * gone. A second test makes the build ask for the microphone and denies it. It then checks that
 * the play screen still appears once the grant comes in and the activity resumes.
 */
package com.soltarix.android.grandpianofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import com.soltarix.android.AppHost;
import com.soltarix.android.grandpianofree.fragments.PianoFragment;
import com.soltarix.android.grandpianofree.panels.ModePanel;
import com.soltarix.android.grandpianofree.panels.SplashView;
import com.soltarix.android.grandpianofree.widget.PianoKeyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartEndsOnThePlayScreenAndLaterResumesShowItAtOnce() {
        AppHost host = AppHost.start();

        List<String> engine = AppHost.engineCommands();
        // The first three commands are matched by position, each with itself as the failure
        // message; the paths need only end in the app's files folders.
        assertTrue(engine.get(0), engine.get(0).startsWith("100;0;1;"));
        assertTrue(engine.get(1), engine.get(1).matches("101;0;0;.*/files/content_ile/"));
        assertTrue(engine.get(2), engine.get(2).matches("102;0;0;.*/files/"));
        // 402 may come anywhere in the list, so contains is enough here.
        assertTrue(engine.contains("402;1;0.0;0"));
        assertTrue(host.services.get(0) instanceof MainService);

        assertEquals(View.VISIBLE, host.view(PlayLayout.class).getVisibility());
        assertEquals(View.GONE, host.view(SplashView.class).getVisibility());
        assertTrue(host.view(ModePanel.class).isShown());
        assertTrue(host.activity.getFragmentManager().findFragmentById(20500) instanceof PianoFragment);
        PianoKeyboard keyboard = host.view(PianoKeyboard.class);
        assertTrue(keyboard.isShown());
        // A shown keyboard must also have built its keys.
        assertFalse(keyboard.allKeys.isEmpty());

        // a later resume in the same process runs the load chain again (402) and skips the splash
        int loads = Collections.frequency(AppHost.engineCommands(), "402;1;0.0;0");
        // Counting before and after shows that this pause and resume alone adds one 402.
        host.controller.pause().resume();
        assertEquals(loads + 1, Collections.frequency(AppHost.engineCommands(), "402;1;0.0;0"));
        assertEquals(View.VISIBLE, host.view(PlayLayout.class).getVisibility());
        assertEquals(View.GONE, host.view(SplashView.class).getVisibility());
    }

    @Test
    public void aFirstStartThatAsksForAPermissionBuildsThePlayScreenOnceItIsGranted() {
        // as a build whose manifest asks for the microphone, on a device that has not granted it yet
        String microphone = Manifest.permission.RECORD_AUDIO;
        // Added to the helper's list so the start asks for it, and denied so that the request is
        // actually made.
        MainApp.getInstance().appController.helper.requestedPermissions.add(microphone);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(microphone);
        // This start runs on a landscape device.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(microphone, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);

        // the system's question pauses the activity; the user allows, and the activity resumes
        controller.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(microphone);
        // Delivers the grant the way the system would, between the pause and the resume.
        controller.get().onRequestPermissionsResult(1234, new String[]{microphone}, new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        // Idles for AppHost.SPLASH so the splash can end before the play layout is checked.
        AppHost.idle(AppHost.SPLASH);
        assertEquals(View.VISIBLE, AppHost.find(controller.get().getWindow().getDecorView(), PlayLayout.class).getVisibility());
    }
}

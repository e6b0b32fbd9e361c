package com.soltarix.android.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.soltarix.android.AppHost;
import com.soltarix.android.utils.ScreenScaler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {

    @Test
    public void positiveButtonReachesTheListenerAsYes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenScaler.getInstance(activity);
        DialogRegistry.manager = new DialogManager();
        DialogRegistry.setActivity(activity);
        final DialogResult[] received = new DialogResult[1];
        final boolean[] yes = new boolean[1];

        DialogConfig config = new DialogConfig(10000, "Close Application", "Are you sure to close the app?");
        config.setButtonTextsResetNeutral("No", "Yes");
        DialogDebugger.showDialog(config, new DialogManager.ResultListener() {
            @Override
            public void onResult(boolean submission, DialogResult result) {
                yes[0] = submission;
                received[0] = result;
            }
        });
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        AppHost.text(dialog.getWindow().getDecorView(), "YES").performClick();

        assertTrue(yes[0]);
        assertEquals(10000, received[0].dialogId);
        assertEquals(DialogResult.ResultCode.OK, received[0].code);
        assertEquals(DialogResult.ResultCode.CONFIRM, received[0].getCode());
    }
}

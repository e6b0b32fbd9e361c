/*
 * Stand-in for the billing helper's service connection (the anonymous ServiceConnection of
 * IabHelper.startSetup, com.a.a.a.a.d$1 in the app). Part of the billing stand-in (see d.java):
 * once the Play billing service is bound it uses the unpaid stand-in service and reports setup OK.
 */
package com.a.a.a.a;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class d$1 implements ServiceConnection {
    private final d helper;
    private final d.b listener;

    public d$1(d helper, d.b listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        helper.i = new d.Service();
        helper.c = true;
        if (listener != null) {
            // Always succeeds; the real helper first checks billing support.
            listener.a(new e(0, "Setup successful."));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        helper.i = null;
    }
}

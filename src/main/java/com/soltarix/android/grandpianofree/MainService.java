/*
 * Bare service that MainActivity starts once per process; when bound it returns an empty
 * LocalBinder, and in all else it keeps the default Service behaviour.
 */
package com.soltarix.android.grandpianofree;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** The Class MainService. */
public class MainService extends Service
{
    /** The {@link LocalBinder} implementation. */
    private LocalBinder binder;

    final class LocalBinder extends Binder
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Made in onCreate, which the platform calls before onBind.
        binder = new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}

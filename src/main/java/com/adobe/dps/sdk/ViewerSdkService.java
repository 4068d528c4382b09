package com.adobe.dps.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service of the viewer SDK: binding to it returns an SdkBinder.
 */
public class ViewerSdkService extends Service
{
    private final SdkBinder _binder = new SdkBinder();

    @Override
    public IBinder onBind(Intent intent)
    {
        return _binder;
    }

    public class SdkBinder extends Binder
    {
    }
}

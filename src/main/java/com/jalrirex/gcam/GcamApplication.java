/*
 * Application subclass that starts ZendaViaSDK with this application and a null second argument
 * when the process starts.
 */
package com.jalrirex.gcam;

import android.app.Application;

import com.zendavia.jedy_core_sdk.ZendaViaSDK;

public class GcamApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ZendaViaSDK.init(this, null);
    }
}

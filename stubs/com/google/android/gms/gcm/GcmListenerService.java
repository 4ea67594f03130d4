/*
 * Stand-in for Google Play services' GcmListenerService (the push service is not had here): a plain
 * service whose onMessageReceived the app overrides; nothing delivers pushes to it by itself.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Stand-in for Google Play services' InstanceIDListenerService (the push service is not had here):
 * a plain service whose onTokenRefresh the app overrides.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

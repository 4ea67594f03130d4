/*
 * When the instance ID token is refreshed, starts RegistrationIntentService so a new token is
 * fetched and sent to the server.
 */
package shop.kr.appsol.util.yjgg.GcmService;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}

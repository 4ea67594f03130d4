/*
 * Runs on the IntentService worker thread: it broadcasts locally that registration has begun,
 * fetches a GCM token for the configured sender id, then sends the phone's device id and the token
 * to the server as ApiRequest call 4.
 */
package shop.kr.appsol.util.yjgg.GcmService;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import shop.kr.appsol.util.item.R;
import shop.kr.appsol.util.item.net.ApiRequest;

public class RegistrationIntentService extends IntentService {
    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationGenerating"));
        String token = null;
        InstanceID instanceId = InstanceID.getInstance(this);
        try {
            // String literals are interned, so this lock is one object shared by every thread in
            // the process that enters the block.
            synchronized ("RegistrationIntentService") {
                token = instanceId.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
                Log.i("RegistrationIntentService", "GCM Registration Token received");
            }

        } catch (IOException e) {
            // Without a token nothing is sent, so the server keeps the token it has.
            e.printStackTrace();
            return;
        }

        // Send the device id together with the token to the server
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Reading the device id needs the READ_PHONE_STATE permission.
        String deviceId = telManager.getDeviceId();

		ApiRequest api = new ApiRequest(this);
		api.params.add(deviceId);
		api.params.add(token);

		api.request(4);
    }
}

/*
 * Turns each incoming GCM message into a status-bar notification. onMessageReceived reads the
 * "Title" and "Message" extras, logs them with the sender, and passes them to sendNotification,
 * which builds an auto-cancelling notification with the default sound that opens Splash when
 * tapped.
 */
package shop.kr.appsol.util.yjgg.GcmService;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import shop.kr.appsol.util.item.R;
import shop.kr.appsol.util.item.Splash;

public class MyGcmListenerService extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // A missing extra comes back as null and is passed on unchanged.
        String title = data.getString("Title");
        String message = data.getString("Message");
        Log.d("MyGcmListenerService", "From: " + from);
        Log.d("MyGcmListenerService", "Title: " + title);
        Log.d("MyGcmListenerService", "Message: " + message);
        sendNotification(title, message);
    }

    private void sendNotification(String title, String message) {
        Intent intent = new Intent(this, Splash.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is shared by every notification, and FLAG_ONE_SHOT lets the pending
        // intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notify_72)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is fixed, so a new message replaces the notification still showing instead of
        // adding a second one.
        notificationManager.notify(0, notificationBuilder.build());
    }
}

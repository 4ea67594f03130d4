/*
 * Tests the start screen and the push services. Splash asks the server about the device, then
 * shows the join form, starts MainActivity, or stops at an alert for a network error, a missing
 * number or a needed update. The server side is steered by stopping ShopServer, restarting it on
 * an edited properties file, or pointing shop.server.url at a local HttpServer that fakes or
 * records replies. The helpers set that property themselves, and the tests stop the servers they
 * return. GCM token refresh and incoming push messages are tested by building their services
 * directly.
 */
package shop.kr.appsol.util.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import server.ShopServer;
import shop.kr.appsol.util.yjgg.GcmService.MyGcmListenerService;
import shop.kr.appsol.util.yjgg.GcmService.MyInstanceIDListenerService;
import shop.kr.appsol.util.yjgg.GcmService.RegistrationIntentService;

public class SplashTest extends ShopTestCase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void noServerReplyShowsNetworkErrorAndFinishes() {
        // With the server down, Splash shows error_network in an AlertDialog, and its OK finishes
        // the activity.
        server.stop();
        Splash splash = launch(Splash.class, new Intent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.error_network), shadowOf(dialog).getMessage().toString());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(true, splash.isFinishing());
    }

    @Test
    public void newDeviceJoinsAndNextStartOpensMain() {
        Splash splash = launch(Splash.class, new Intent());
        // A device the server does not know is greeted with alert_join above the join form.
        assertEquals(text(R.string.alert_join), dialogMessage());
        // TEL matches the SIM's number, so the auth tap succeeds.
        fillJoin(splash, "동네빵집", TEL, true);
        assertEquals(text(R.string.tel_auth_success), dialogMessage());
        click(splash.findViewById(R.id.join_agree_btn));
        // The success popup shows the typed name followed by the join_success text.
        assertEquals("동네빵집" + text(R.string.join_success), ((TextView) windowView(R.id.popup_message)).getText().toString());
        click(windowView(R.id.popup_btn));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // On the second start the device is joined, so Splash goes straight to MainActivity and
        // starts RegistrationIntentService. No AlertDialog has shown at any point in this test.
        Splash again = launch(Splash.class, new Intent());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(new PreferenceStore(app).isTelOpen());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void joinRulesAuthNameBoxesAndTakenName() {
        // Another device takes "동네빵집" first, so the last attempt in this test collides with it.
        join("동네빵집", "01099998888", "350000000000002");
        Splash splash = launch(Splash.class, new Intent());
        // A number unlike the SIM's fails auth, and pressing agree without passing auth gets
        // tel_auth_error.
        fillJoin(splash, "동네빵집", "01000000000", true);
        assertEquals(text(R.string.tel_auth_fail), dialogMessage());
        click(splash.findViewById(R.id.join_agree_btn));
        assertEquals(text(R.string.tel_auth_error), dialogMessage());

        fillJoin(splash, "동네빵집", TEL, true);
        ((TextView) splash.findViewById(R.id.join_tel_text)).append("9");
        click(splash.findViewById(R.id.join_agree_btn));
        assertEquals(text(R.string.tel_auth_error), dialogMessage());

        // A two-character name gets name_error; the four-character name used elsewhere passes.
        fillJoin(splash, "동네", TEL, true);
        click(splash.findViewById(R.id.join_agree_btn));
        assertEquals(text(R.string.name_error), dialogMessage());
        // Leaving the terms box unticked gets checkbox_error.
        fillJoin(splash, "동네빵집", TEL, false);
        click(splash.findViewById(R.id.join_agree_btn));
        assertEquals(text(R.string.checkbox_error), dialogMessage());

        fillJoin(splash, "동네빵집", TEL, true);
        click(splash.findViewById(R.id.join_agree_btn));
        // Everything else is valid, but the name belongs to the other device. The join_name_fail
        // popup closes without starting anything.
        assertEquals(text(R.string.join_name_fail), ((TextView) windowView(R.id.popup_message)).getText().toString());
        click(windowView(R.id.popup_btn));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The refused join left the device unknown, so its check returns 0.
        assertEquals(0, new ServerCheckActivity(app).checkVersion(DEVICE_ID, TEL, 1));
    }

    @Test
    public void joinedDeviceWithMissingNumberOrOldVersionStopsAtDialog() throws Exception {
        join("동네빵집", TEL, DEVICE_ID);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A SIM that gives no number stops Splash at the null_tel alert, and OK finishes it
        // without starting anything.
        shadowOf(telephony).setLine1Number(null);
        Splash splash = launch(Splash.class, new Intent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.null_tel), shadowOf(dialog).getMessage().toString());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());

        File data = folder.newFolder();
        Path properties = Paths.get("stubs/server/shop-data.properties");
        // The stub server's properties are copied into a temporary folder with min_version=2
        // appended, so version 1 of the app is too old.
        Files.write(data.toPath().resolve("shop-data.properties"), (new String(Files.readAllBytes(properties), "UTF-8") + "\nmin_version=2\n").getBytes("UTF-8"));
        server.stop();
        System.setProperty("shop.server.data", data.getPath());
        // The server is started with the data directory property set, and the property is cleared
        // right after so later tests do not see it. The URL is then repointed at the new port.
        server = ShopServer.start(0);
        System.clearProperty("shop.server.data");
        System.setProperty("shop.server.url", server.baseUrl() + "/app/api.php");
        // The device is joined on the restarted server so Splash gets past the join check and
        // reaches the version check.
        join("동네빵집", TEL, DEVICE_ID);
        splash = launch(Splash.class, new Intent());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.app_update), shadowOf(dialog).getMessage().toString());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // OK opens this package's store page, starts nothing after it, and finishes Splash.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(splash).getNextStartedActivity().getDataString());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void disconnectRepliesShowTheNetworkErrorOnSplash() throws Exception {
        // Only the select 0 check gets the Network_Disconnect reply; the other selects get an
        // empty object.
        HttpServer fake = answering("{\"result\":\"Network_Disconnect\"}", "{}");
        try {
            Splash splash = launch(Splash.class, new Intent());
            // This reply shows error_network twice, once in a MessageDialog and once in an
            // AlertDialog. The join form is never shown.
            assertEquals(text(R.string.error_network), messageDialogText());
            assertEquals(text(R.string.error_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertNull(splash.findViewById(R.id.join_agree_btn));
            assertTrue(splash.isFinishing());

            fake.stop(0);
            // Now the check passes and only the later requests report a disconnect, which still
            // surfaces as error_network.
            fake = answering("{\"result\":\"ok\",\"arg1\":1,\"arg2\":1,\"arg\":1}", "{\"result\":\"Network_Disconnect\",\"arg\":0}");
            launch(Splash.class, new Intent());
            assertEquals(text(R.string.error_network), messageDialogText());
        } finally {
            fake.stop(0);
        }
    }

    @Test
    public void joinWithNoServerReplyStaysOnTheJoinScreen() {
        Splash splash = launch(Splash.class, new Intent());
        fillJoin(splash, "동네빵집", TEL, true);
        // Stopped after the auth tap, so only the join request itself meets a dead server.
        server.stop();
        click(splash.findViewById(R.id.join_agree_btn));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // With no reply, Splash neither moves on nor finishes, and the join form stays open for
        // another try.
        assertFalse(splash.isFinishing());
    }

    @Test
    public void tokenRefreshSendsTokenToServer() throws Exception {
        // A thread-safe list, because the proxy's handler thread and the broadcast receiver both
        // add to it.
        List<String> sent = new CopyOnWriteArrayList<>();
        HttpServer proxy = recordingProxy(sent);
        try {
            // The broadcast is logged in the same list as the request bodies, so the assertion
            // also checks that the request came before the broadcast.
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    sent.add(intent.getAction());
                }
            }, new IntentFilter("registrationGenerating"));
            // A token refresh only starts RegistrationIntentService, which is then built from that
            // very intent.
            Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
            RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class, started).create().get();
            // onHandleIntent is protected on IntentService, so it is called by reflection to run
            // the registration on this thread.
            ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, started));
            idle();
            // The same token is asked for again to build the expected request body.
            String token = InstanceID.getInstance(app).getToken(text(R.string.gcm_defaultSenderId), "GCM", null);
            // The token goes out as select 4, with the device id and token joined by "$/@", before
            // "registrationGenerating" is broadcast.
            assertEquals(Arrays.asList("select=4&arg=" + DEVICE_ID + "$/@" + token, "registrationGenerating"), sent);
        } finally {
            proxy.stop(0);
        }
    }

    @Test
    public void pushBecomesNotificationOpeningSplash() {
        Bundle data = new Bundle();
        data.putString("Title", "새 쿠폰");
        data.putString("Message", "동네빵집 할인 쿠폰이 왔어요");
        // The push data carries its title and text under the "Title" and "Message" keys.
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("sender", data);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("새 쿠폰", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("동네빵집 할인 쿠폰이 왔어요", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notify_72, notification.icon);
        // The notification clears itself when tapped, and its PendingIntent opens Splash as an
        // activity.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(Splash.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(notification.contentIntent).isActivity());
    }

    /** Points the app at a proxy in front of ShopServer that records each request body the app sends. */
    private HttpServer recordingProxy(List<String> sent) throws IOException {
        URL target = new URL(server.baseUrl() + "/app/api.php");
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            // Each body is recorded before it is forwarded, so a request is logged even if
            // ShopServer fails to answer it.
            byte[] body = exchange.getRequestBody().readAllBytes();
            sent.add(new String(body, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write(body);
            byte[] reply = connection.getInputStream().readAllBytes();
            // The reply is passed back with ShopServer's status code and exact length.
            exchange.sendResponseHeaders(connection.getResponseCode(), reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        proxy.start();
        // The app is pointed at the proxy, not at ShopServer, for the rest of the test.
        System.setProperty("shop.server.url", "http://127.0.0.1:" + proxy.getAddress().getPort() + "/app/api.php");
        return proxy;
    }

    /** Points the app at a server that answers select 0 with check and every other select with other. */
    private static HttpServer answering(String check, String other) throws IOException {
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", exchange -> {
            // The check is told apart by the body starting with "select=0&"; any other select gets
            // the other reply.
            byte[] reply = (new String(exchange.getRequestBody().readAllBytes(), "UTF-8").startsWith("select=0&") ? check : other).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        fake.start();
        System.setProperty("shop.server.url", "http://127.0.0.1:" + fake.getAddress().getPort() + "/app/api.php");
        return fake;
    }

    /** The text of the newest shown MessageDialog (a Dialog with popup_message, not an AlertDialog). */
    private static String messageDialogText() {
        // Shown dialogs come oldest first, so the list is walked backwards. AlertDialogs have no
        // popup_message view and are skipped.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView message = shown.get(i).findViewById(R.id.popup_message);
            if (message != null) return message.getText().toString();
        }
        return null;
    }

    /** Types name and number, taps the auth button, and sets the terms box (the push box is ticked). */
    private static void fillJoin(Splash splash, String name, String tel, boolean terms) {
        ((TextView) splash.findViewById(R.id.join_name_text)).setText(name);
        ((TextView) splash.findViewById(R.id.join_tel_text)).setText(tel);
        // The auth tap comes after both texts are set, because it checks the typed number against
        // the SIM's number.
        click(splash.findViewById(R.id.join_auth_btn));
        ((CheckBox) splash.findViewById(R.id.terms_check)).setChecked(terms);
        ((CheckBox) splash.findViewById(R.id.push_check)).setChecked(true);
    }
}

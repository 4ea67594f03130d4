package shop.kr.appsol.util.item;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.ShopServer;

/** Shared set-up: the stand-in server in-process, a device with an id and a Korean number, and launch helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestCase {

    protected static final String DEVICE_ID = "350000000000001";
    protected static final String TEL = "01012345678";

    protected ShopServer server;
    protected Application app;

    @Before
    public void startServerAndDevice() {
        app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId(DEVICE_ID);
        shadowOf(telephony).setLine1Number("+82" + TEL.substring(1));
        server = ShopServer.start(0);
        System.setProperty("shop.server.url", server.baseUrl() + "/app/api.php");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("shop.server.url");
    }

    /** Starts an activity through its whole start-up, then lets posted work and image loads run. */
    protected <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** Launches the activity that {@code from} started last. */
    @SuppressWarnings("unchecked")
    protected Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        return launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
    }

    protected static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    /** The text of the newest Dialog's popup_message (MessageDialog and the app's other popups). */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        return ((TextView) dialog.findViewById(R.id.popup_message)).getText().toString();
    }

    protected String text(int resource) {
        return app.getString(resource);
    }

    /** Root view of the newest window, e.g. a PopupWindow shown with showAtLocation. */
    protected static View newestWindow() {
        java.util.List<View> views = org.robolectric.util.ReflectionHelpers.getField(
                android.view.WindowManagerGlobal.getInstance(), "mViews");
        return views.get(views.size() - 1);
    }
}

/*
 * Runs the whole app under Robolectric without assertions in order to capture screens. Unless
 * shop.server.url is already set, it starts an in-process ShopServer with port 0 and points the
 * property at it. It then fakes the device id and phone number, launches Splash and follows the
 * chain of activities each screen starts, saving every screen as a PNG. The loop ends when a
 * screen starts nothing or after five screens. The server is stopped at the end only when this run
 * started it.
 */
package shop.kr.appsol.util.item;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.ShopServer;

/**
 * The app's start here: plays the device, launches Splash under Robolectric against the shop server
 * (ShopServer in-process, unless -Dshop.server.url names one), follows each activity it starts and
 * saves a PNG of every screen under target/screens/.
 * Run: mvn -B test -Dtest=AppLauncher [-Dshop.device.id=...] [-Dshop.line1=+8210...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        ShopServer server = null;
        if (System.getProperty("shop.server.url") == null) {
            server = ShopServer.start(0);
            // From here on, every read of shop.server.url sees the local server's /app/api.php
            // address, including the print below.
            System.setProperty("shop.server.url", server.baseUrl() + "/app/api.php");
        }
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadowed TelephonyManager reports these values to any code that asks for the device
        // id or line number. The defaults apply when the -D properties are absent.
        shadowOf(telephony).setDeviceId(System.getProperty("shop.device.id", "350000000000001"));
        shadowOf(telephony).setLine1Number(System.getProperty("shop.line1", "+821012345678"));
        System.out.println("server: " + System.getProperty("shop.server.url"));

        File screens = new File("target/screens");
        screens.mkdirs();
        Intent intent = new Intent(context, Splash.class);
        // Each pass handles one screen. The loop stops when nothing was started, when the intent
        // names no component, or after five screens, so screens that start each other in a cycle
        // cannot loop forever.
        for (int shown = 0; intent != null && intent.getComponent() != null && shown < 5; shown++) {
            // The started intent only names a class, so the class is loaded by name and checked to
            // be an Activity before it is built.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Idles the main looper 50 times with 20 ms sleeps, about one second in all, so work
            // posted back to the main thread runs before the screen is captured.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // The index prefix keeps the files in order and apart when the same screen appears
            // twice, e.g. 0-Splash.png for the first pass.
            File file = new File(screens, shown + "-" + screen.getSimpleName() + ".png");
            save(activity.getWindow().getDecorView(), file);
            System.out.println("screen: " + screen.getSimpleName() + " -> " + file.getPath());
            // getNextStartedActivity gives null when the screen started nothing, which ends the
            // loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Draws the view into an ARGB bitmap of its laid-out size and writes it as PNG, a lossless
     * format that ignores the quality of 100. A view with zero width or height makes createBitmap
     * throw.
     */
    private static void save(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

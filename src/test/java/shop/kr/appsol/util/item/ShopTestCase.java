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

    /** The shown view with this id in the newest window that has one (popups shown with showAtLocation, dialogs, activities), or null. */
    protected static View windowView(int id) {
        java.util.List<View> roots = org.robolectric.util.ReflectionHelpers.getField(android.view.WindowManagerGlobal.getInstance(), "mViews");
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = roots.get(i).findViewById(id);
            if (view != null && view.isShown()) return view;
        }
        return null;
    }

    private int picked;

    /**
     * Stands in for the device's gallery or camera: answers the activity's last startActivityForResult (returned)
     * with a width x height JPEG carrying the given EXIF orientation (ExifInterface.ORIENTATION_*), as a MediaStore
     * content Uri whose DATA column is the file's path. Real JPEGs need @GraphicsMode(NATIVE).
     */
    protected Intent pickImage(Activity activity, int width, int height, int orientation) throws java.io.IOException {
        java.io.File file = new java.io.File(app.getFilesDir(), "picked" + (++picked) + ".jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        android.media.ExifInterface exif = new android.media.ExifInterface(file.getPath());
        exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        Robolectric.setupContentProvider(MediaImages.class, android.provider.MediaStore.AUTHORITY);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(android.net.Uri.withAppendedPath(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(picked))));
        idle();
        return request;
    }

    /** The media store as the app reads it: content://media/.../n has the DATA (file path) of picked image n. */
    public static class MediaImages extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] {android.provider.MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {new java.io.File(getContext().getFilesDir(), "picked" + uri.getLastPathSegment() + ".jpg").getPath()});
            return cursor;
        }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }
}

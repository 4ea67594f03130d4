package shop.kr.appsol.util.item;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import server.ShopServer;
import shop.kr.appsol.util.item.net.ApiRequest;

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

    /** The root view of the newest window (e.g. a PopupWindow shown with showAtLocation). */
    protected static View latestWindowView() {
        java.util.List<View> roots = org.robolectric.util.ReflectionHelpers.getField(android.view.WindowManagerGlobal.getInstance(), "mViews");
        return roots.get(roots.size() - 1);
    }

    /** Writes an item of device's store as Activity_Item_Write sends it (select 11 mode 0, image 1, coupon if asked); returns its number. */
    protected int writeItem(String device, String name, String categoryName, boolean coupon) throws JSONException {
        ApiRequest request = new ApiRequest(app);
        request.params.addAll(Arrays.asList("0", device, name, "3", categoryName, "1", "0", "0", name + " 설명", "태그", coupon ? "1" : "0", "5000", "0", "0"));
        return request.request(11).getInt("arg");
    }

    /** Answers the gallery or camera request {@code activity} started last with a width x height JPEG, as the device would. */
    protected void pickImage(Activity activity, int width, int height) throws IOException {
        File file = new File(app.getFilesDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MediaProvider.path = file.getPath();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        idle();
    }

    /** The device's media store: every query answers one row whose DATA column is the picked file. */
    public static class MediaProvider extends ContentProvider {
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The view with this id in the newest window that has one (PopupWindows shown with showAtLocation). */
    protected static View windowView(int id) {
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = roots.get(i).findViewById(id);
            if (view != null) return view;
        }
        throw new AssertionError("no window shows view " + id);
    }

    /** Starts the app as a joined device does: Splash, then the MainActivity it starts. */
    protected MainActivity openMain() throws ClassNotFoundException {
        return (MainActivity) follow(launch(Splash.class, new Intent()));
    }

    /** Types text into a search box and presses the keyboard's search key. */
    protected static void search(android.widget.EditText box, String text) {
        box.setText(text);
        box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** Scrolls to the end and sends the scroll-changed event a drawn frame would send (Robolectric draws none). */
    protected static void scrollToBottom(android.widget.ScrollView view) {
        view.scrollTo(0, view.getChildAt(0).getHeight());
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(view.getViewTreeObserver(), "dispatchOnScrollChanged");
        idle();
    }

    /** The titles of a grid's shown cells (text_view of gridviewitem). */
    protected static java.util.List<String> cellTitles(android.widget.GridView grid) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.text_view)).getText().toString());
        }
        return titles;
    }
}

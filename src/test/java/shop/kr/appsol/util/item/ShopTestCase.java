package shop.kr.appsol.util.item;

import static org.junit.Assert.assertEquals;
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
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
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
    private int picked;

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

    /** A member joins through the app's own ServerCheckActivity (select 2), as the join screen sends it. */
    protected void join(String name, String tel, String device) {
        assertEquals(1, new ServerCheckActivity(app).checkDevice(name, tel, device));
    }

    /** Starts the app as a joined device does: Splash, then the MainActivity it starts. */
    protected MainActivity openMain() throws ClassNotFoundException {
        return (MainActivity) follow(launch(Splash.class, new Intent()));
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

    /** Types text into a search box and presses the keyboard's search key. */
    protected static void search(EditText box, String text) {
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** Scrolls to the end and sends the scroll-changed event a drawn frame would send (Robolectric draws none). */
    protected static void scrollToBottom(ScrollView view) {
        view.scrollTo(0, view.getChildAt(0).getHeight());
        ReflectionHelpers.callInstanceMethod(view.getViewTreeObserver(), "dispatchOnScrollChanged");
        idle();
    }

    /** The titles of a grid's shown cells (text_view of gridviewitem). */
    protected static List<String> cellTitles(GridView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.text_view)).getText().toString());
        }
        return titles;
    }

    /** The text of the newest Dialog's popup_message (MessageDialog and the app's other popups). */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        return ((TextView) dialog.findViewById(R.id.popup_message)).getText().toString();
    }

    /** The shown view with this id in the newest window that has one (popups shown with showAtLocation, dialogs, activities), or null. */
    protected static View windowView(int id) {
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = roots.get(i).findViewById(id);
            if (view != null && view.isShown()) return view;
        }
        return null;
    }

    protected String text(int resource) {
        return app.getString(resource);
    }

    /** Sends a request through the app's own ApiRequest and returns the server's reply. */
    protected JSONObject api(int select, String... params) {
        ApiRequest request = new ApiRequest(app);
        request.params.addAll(Arrays.asList(params));
        return request.request(select);
    }

    /** Writes an item of device's store as Activity_Item_Write sends it (select 11 mode 0, image 1, coupon if asked); returns its number. */
    protected int writeItem(String device, String name, String categoryName, boolean coupon) throws JSONException {
        return api(11, "0", device, name, "3", categoryName, "1", "0", "0", name + " 설명", "태그", coupon ? "1" : "0", "5000", "0", "0").getInt("arg");
    }

    /**
     * Stands in for the device's gallery or camera: answers the activity's last startActivityForResult (returned)
     * with a width x height JPEG carrying the given EXIF orientation (ExifInterface.ORIENTATION_*), as a MediaStore
     * content Uri whose DATA column is the file's path.
     */
    protected Intent pickImage(Activity activity, int width, int height, int orientation) throws IOException {
        File file = new File(app.getFilesDir(), "picked" + (++picked) + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        Robolectric.setupContentProvider(MediaImages.class, MediaStore.AUTHORITY);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(picked))));
        idle();
        return request;
    }

    /** The media store as the app reads it: content://media/.../n has the DATA (file path) of picked image n. */
    public static class MediaImages extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {new File(getContext().getFilesDir(), "picked" + uri.getLastPathSegment() + ".jpg").getPath()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}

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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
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

    /**
     * Set as the telephony device id. join, api and writeItem use it to act as this device.
     */
    protected static final String DEVICE_ID = "350000000000001";
    /**
     * The number in national form. The device reports it in +82 form: "01012345678" becomes
     * "+821012345678".
     */
    protected static final String TEL = "01012345678";

    protected ShopServer server;
    protected Application app;
    /**
     * Counts picked images. Image n is file picked<n>.jpg and media id n.
     */
    private int picked;

    @Before
    public void startServerAndDevice() {
        app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId(DEVICE_ID);
        shadowOf(telephony).setLine1Number("+82" + TEL.substring(1));
        // Port 0 takes a free port, and baseUrl gives the address actually bound.
        server = ShopServer.start(0);
        // Queries on MediaStore Uris reach MediaImages instead of a real media store.
        Robolectric.setupContentProvider(MediaImages.class, MediaStore.AUTHORITY);
        // The pictures directory exists before the app writes files into it.
        android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).mkdirs();
        // The app reads the server address from this property. It is cleared after each test so a
        // changed address does not carry over.
        System.setProperty("shop.server.url", server.baseUrl() + "/app/api.php");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("shop.server.url");
    }

    /** Starts an activity through its whole start-up, then lets posted work and image loads run. */
    protected <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        // setup() runs create, start, resume and makes the activity visible.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** Launches the activity that {@code from} started last. */
    @SuppressWarnings("unchecked")
    protected Activity follow(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity consumes the intent, so a second follow of the same start finds
        // nothing.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        // The new activity is launched with the started intent itself, so its extras arrive.
        return launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
    }

    /** A member joins through the app's own ServerCheckActivity (select 2), as the join screen sends it. */
    protected void join(String name, String tel, String device) {
        // checkDevice answers 1 when the join succeeds. This joins with no UI.
        assertEquals(1, new ServerCheckActivity(app).checkDevice(name, tel, device));
    }

    /** Starts the app as a joined device does: Splash, then the MainActivity it starts. */
    protected MainActivity openMain() throws ClassNotFoundException {
        return (MainActivity) follow(launch(Splash.class, new Intent()));
    }

    /** Points the app at an address where no server answers, as when the network is down. */
    protected static void networkDown() {
        // Nothing listens on port 1 of loopback, so every request fails to connect.
        System.setProperty("shop.server.url", "http://127.0.0.1:1/app/api.php");
    }

    protected static void idle() {
        // Ten rounds of idling with 20 ms sleeps, about 200 ms in all. This gives background
        // requests time to finish and post to the main looper. A slower request is not shown yet
        // when the test checks.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of cutting the wait short.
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
        // Runs the box's editor-action listener as the keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** Scrolls to the end and sends the scroll-changed event a drawn frame would send (Robolectric draws none). */
    protected static void scrollToBottom(ScrollView view) {
        // Asks for the full content height; ScrollView clamps this to its largest scroll.
        view.scrollTo(0, view.getChildAt(0).getHeight());
        // dispatchOnScrollChanged is not public, so reflection calls it to reach the app's scroll
        // listener.
        ReflectionHelpers.callInstanceMethod(view.getViewTreeObserver(), "dispatchOnScrollChanged");
        idle();
    }

    /** The titles of a grid's shown cells (text_view of gridviewitem). */
    protected static List<String> cellTitles(GridView grid) {
        List<String> titles = new ArrayList<>();
        // Child count covers laid-out cells only, not the adapter's full count.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.text_view)).getText().toString());
        }
        return titles;
    }

    /** The text of the newest Dialog's popup_message (MessageDialog and the app's other popups). */
    protected static String dialogMessage() {
        // The latest dialog may already be dismissed, so this still reads the last message shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        return ((TextView) dialog.findViewById(R.id.popup_message)).getText().toString();
    }

    /** The shown view with this id in the newest window that has one (popups shown with showAtLocation, dialogs, activities), or null. */
    protected static View windowView(int id) {
        // mViews is WindowManagerGlobal's private list of root views, oldest first. The loop walks
        // it backwards to find the newest window first.
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = roots.get(i).findViewById(id);
            // Roots of closed or hidden windows can still be listed. isShown skips their views.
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
        // Parameters are sent in the order given, after the select.
        request.params.addAll(Arrays.asList(params));
        return request.request(select);
    }

    /** Writes an item of device's store as Activity_Item_Write sends it (select 11 mode 0, image 1, coupon if asked); returns its number. */
    protected int writeItem(String device, String name, String categoryName, boolean coupon) throws JSONException {
        // Arguments follow Activity_Item_Write's order, and the fixed values are passed as they
        // stand. The reply's arg is the new item's number.
        return api(11, "0", device, name, "3", categoryName, "1", "0", "0", name + " 설명", "태그", coupon ? "1" : "0", "5000", "0", "0").getInt("arg");
    }

    /**
     * Stands in for the device's gallery or camera: answers the activity's last startActivityForResult (returned)
     * with a width x height JPEG carrying the given EXIF orientation (ExifInterface.ORIENTATION_*). The gallery
     * gives it as a MediaStore content Uri whose DATA column is the file's path; the camera, as a real one does,
     * writes it where the request's EXTRA_OUTPUT points and returns no data, or without EXTRA_OUTPUT returns only
     * a small "data" Bitmap.
     */
    protected Intent pickImage(Activity activity, int width, int height, int orientation) throws IOException {
        // This consumes the last startActivityForResult, so call it once per request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // picked is raised first: the first image is picked1.jpg, with media id 1.
        File file = new File(app.getFilesDir(), "picked" + (++picked) + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation is written into the saved JPEG, so the app reads it from the file
        // itself.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        // Anything other than the camera is answered as the gallery: a media Uri whose id is n.
        if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) answer(activity, request, media(String.valueOf(picked)));
        else if (output == null) answer(activity, request, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        else {
            Files.copy(file.toPath(), Paths.get("file".equals(output.getScheme()) ? output.getPath() : output.getLastPathSegment()), StandardCopyOption.REPLACE_EXISTING);
            // A camera with EXTRA_OUTPUT returns no data intent.
            answer(activity, request, null);
        }
        return request;
    }

    /** Answers the last request as the gallery does with a picked file that is no picture (text), or with null one the media store no longer has. */
    protected void pickBroken(Activity activity, String text) throws IOException {
        File file = new File(app.getFilesDir(), "picked" + (++picked) + ".jpg");
        // With null text no file is written, so the media query finds no row.
        if (text != null) Files.writeString(file.toPath(), text);
        answer(activity, shadowOf(activity).getNextStartedActivityForResult().intent, media(String.valueOf(picked)));
    }

    private static Intent media(String id) {
        // Uri.encode keeps a whole path in one segment, so getLastPathSegment gives it back
        // unchanged.
        return new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Uri.encode(id)));
    }

    private static void answer(Activity activity, Intent request, Intent result) {
        // Every answer is RESULT_OK.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        idle();
    }

    /**
     * The media store as the app reads it: content://media/.../n has the DATA (file path) of picked image n, no row
     * once it is gone. The scan that starting the camera with a file EXTRA_OUTPUT asks for (apps targeting below R)
     * gives content://media/.../path, whose DATA is that path.
     */
    public static class MediaImages extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            String id = uri.getLastPathSegment();
            // A digit id means picked file n; any other segment is taken as a file path.
            File file = id.matches("\\d+") ? new File(getContext().getFilesDir(), "picked" + id + ".jpg") : new File(id);
            // A missing file gives an empty cursor rather than null.
            if (file.exists()) cursor.addRow(new Object[] {file.getPath()});
            return cursor;
        }
        /**
         * Any method name is answered the same way: media(arg) under EXTRA_STREAM.
         */
        @Override public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, media(arg).getData());
            return out;
        }
        /**
         * Nothing is stored. Inserts return null and updates and deletes touch no rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}

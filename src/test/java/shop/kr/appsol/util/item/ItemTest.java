/*
 * Robolectric tests of writing, reading, editing, favouriting and deleting an item against the
 * in-process server, using ShopTestCase helpers. Most tests start from written(), which joins a
 * seller, fills the write form, picks a rotated album image for slot 1 and a camera image for the
 * coupon, submits and follows to the read screen. Server state is checked directly through
 * api(...) calls, reading reply fields by their short keys. Screen state is checked through views,
 * dialogs and toasts. Other tests cover the order of form errors, offline submits, broken picks,
 * state kept across recreation and the resizing of picked images.
 */
package shop.kr.appsol.util.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics let picked bitmaps really be decoded, turned and scaled, so their sizes can be
 * checked.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemTest extends ShopTestCase {

    /**
     * Device id of a second member who reads the seller's item as a guest.
     */
    private static final String GUEST = "350000000000002";

    /** Item 1 as the server gives it to a device. */
    private JSONObject item(String device) {
        // The device is passed along so the reply reflects that device. favouritesOnAndOff relies
        // on this when it reads sk and ip for the guest.
        return api(11, "3", "1", device);
    }

    /**
     * The cast needs the id to name a TextView or a subclass such as EditText.
     */
    private static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types name, explanation, tag (and count, cost) into the item form. */
    private static void fill(Activity a, String... texts) {
        // Fills fields in this order for as many texts as are given and leaves the rest unchanged,
        // so fill(edit, "") clears only the name.
        int[] ids = {R.id.item_name, R.id.item_explain, R.id.item_tag, R.id.item_count, R.id.item_cost};
        for (int i = 0; i < texts.length; i++) ((EditText) a.findViewById(ids[i])).setText(texts[i]);
    }

    /** What the view shows once the image loader is done with it (a bounded wait). */
    private static Drawable loaded(ImageView view) {
        // Idles up to 50 times and stops early once a BitmapDrawable is set. After the limit it
        // returns whatever is set, which may be a placeholder or null.
        for (int i = 0; i < 50 && !(view.getDrawable() instanceof BitmapDrawable); i++) idle();
        return view.getDrawable();
    }

    private static ViewPager pager(Activity a, int id) {
        // findViewById is generic here, so the result is assigned to ViewPager without a cast.
        return a.findViewById(id);
    }

    /** The seller joins, goes from the splash screen home and on to the write screen. */
    private Activity writeScreen() throws Exception {
        join("동네분식", TEL, DEVICE_ID);
        Activity main = openMain();
        click(main.findViewById(R.id.main_write));
        return follow(main);
    }

    /** Taps a slot until the photo popup opens (a first tap on another slot only selects it), then picks. */
    private Intent pick(Activity a, int slot, int button, int width, int height, int orientation) throws Exception {
        click(a.findViewById(slot));
        // A null from windowView means no popup is showing yet, so the slot is tapped a second
        // time. For example, a tap on slot 2 while slot 1 is selected only selects slot 2.
        if (windowView(button) == null) click(a.findViewById(slot));
        click(windowView(button));
        // pickImage answers the open request with an image of the given size and EXIF orientation
        // and returns that request, which callers check for ACTION_PICK or ACTION_IMAGE_CAPTURE.
        return pickImage(a, width, height, orientation);
    }

    /** Writes item 1 (image 1 from the album, EXIF-turned; a coupon from the camera) and opens it. */
    private Activity_Item_Read written() throws Exception {
        Activity write = writeScreen();
        // Name, explanation and tag, then a count of 1200 and a cost of 3500, which the read
        // screen later shows as 1,200 and 3,500.
        fill(write, "떡볶이", "매콤한 떡볶이", "분식", "1200", "3500");
        ((Spinner) write.findViewById(R.id.item_category)).setSelection(2);
        // An 800x400 image with ROTATE_90 is stored upright with its longer side at 600, so
        // 400x800 becomes 300x600, as writeItem checks.
        assertEquals(Intent.ACTION_PICK, pick(write, R.id.item_img_slot1, R.id.select_album, 800, 400, ExifInterface.ORIENTATION_ROTATE_90).getAction());
        // Orientation 1 is the normal EXIF value, so this camera coupon is not turned.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick(write, R.id.item_cupon, R.id.select_camera, 300, 200, 1).getAction());
        click(write.findViewById(R.id.item_update_btn));
        // The success dialog is checked before following, because follow moves on to the read
        // screen the write screen started.
        assertEquals(text(R.string.item_insert_success), dialogMessage());
        return (Activity_Item_Read) follow(write);
    }

    /** The activity as the system makes it again (on rotation) from its saved state. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T recreate(T a) {
        // Saves state through Instrumentation as the system would, then builds a new activity of
        // the same class with the same intent and restores it from that bundle. The old instance
        // is not destroyed here.
        Bundle state = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(a, state);
        return (T) Robolectric.buildActivity(a.getClass(), a.getIntent()).setup(state).get();
    }

    /** Opens the album on a slot and answers it with a broken pick (see pickBroken). */
    private void pickBroken(Activity a, int slot, String text) throws Exception {
        click(a.findViewById(slot));
        if (windowView(R.id.select_album) == null) click(a.findViewById(slot));
        click(windowView(R.id.select_album));
        // Hands the open request to the inherited two-argument pickBroken with the text, which may
        // be null.
        pickBroken(a, text);
    }

    private Activity_Item_Read readAsGuest() {
        // The shadowed TelephonyManager now reports GUEST, so screens launched afterwards see the
        // guest's device id instead of the seller's.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(GUEST);
        join("단골손님", "01099998888", GUEST);
        // Opens item 1, the seller's item from written().
        return launch(Activity_Item_Read.class, new Intent(app, Activity_Item_Read.class).putExtra("no", 1));
    }

    @Test
    public void writeItem() throws Exception {
        Activity_Item_Read read = written();
        // Spinner position 2 shows as 배달, and the count and cost appear with thousands separators.
        assertEquals("떡볶이 배달 1,200 3,500", shown(read, R.id.item_item_name) + " " + shown(read, R.id.item_item_categroy)
                + " " + shown(read, R.id.item_item_ea) + " " + shown(read, R.id.item_item_cost));
        ViewPager images = pager(read, R.id.item_read_item_img_pager);
        // Only slot 1 received an image, so the item pager has one page.
        assertEquals(1, images.getAdapter().getCount());
        Bitmap first = ((BitmapDrawable) loaded((ImageView) images.getChildAt(0))).getBitmap();
        // 300x600 is the 800x400 ROTATE_90 pick after it was turned and scaled, so the stored
        // image is shown, not the raw pick.
        assertEquals("300x600", first.getWidth() + "x" + first.getHeight());
        // Once the coupon is written, il holds something other than the text "null".
        assertNotEquals("null", item(DEVICE_ID).getString("il"));
    }

    @Test
    public void readItemAsGuest() throws Exception {
        written();
        // The arg field of this reply becomes the prefix of the file names uploaded below.
        String store = api(10, "2", "동네분식", "1", "0", "0", "분식 전문", "1", "0", "0").getString("arg");
        // Reuses the cached picks item0 and cupon1 as the store banner and store coupon, uploaded
        // directly so the guest sees a one-page store pager and a store coupon.
        new ImageUploader().upload(app.getCacheDir() + "/item0", store + "-1.jpg", "store_banner");
        new ImageUploader().upload(app.getCacheDir() + "/cupon1", store + "-1.jpg", "store_cupon");
        Activity_Item_Read read = readAsGuest();
        assertEquals("동네분식" + text(R.string.name_store), shown(read, R.id.item_store_name));
        assertEquals(1, pager(read, R.id.item_read_shop_img_pager).getAdapter().getCount());
        // A guest sees no delete button, unlike the owner in ownItemRefusesFavouritesAndDeletes.
        assertEquals(View.GONE, read.findViewById(R.id.item_del).getVisibility());
        click(read.findViewById(R.id.item_item_call));
        // The call button dials the seller's TEL.
        assertEquals("tel:" + TEL, shadowOf(read).getNextStartedActivity().getDataString());
        click(read.findViewById(R.id.item_item_more));
        assertEquals(1, shadowOf(read).getNextStartedActivity().getIntExtra("no", 0));
        // Both the item coupon and the store coupon are favourited from their dialogs, and each
        // one is confirmed by the add_favorite toast.
        for (int coupon : new int[] {R.id.item_item_cupon, R.id.item_store_cupon_layout}) {
            click(read.findViewById(coupon));
            click(ShadowDialog.getLatestDialog().findViewById(R.id.cupon_view_favorite));
            assertEquals(text(R.string.add_favorite), ShadowToast.getTextOfLatestToast());
        }
        // cc counts the two coupon favourites, and c_img0 and c_img1 must equal the item's sj and
        // il.
        JSONObject favourites = api(13, "2", GUEST), item = item(GUEST);
        assertEquals(2, favourites.getInt("cc"));
        assertEquals(item.getString("sj"), favourites.getString("c_img0"));
        assertEquals(item.getString("il"), favourites.getString("c_img1"));
    }

    @Test
    public void favouritesOnAndOff() throws Exception {
        written();
        Activity_Item_Read read = readAsGuest();
        // Favourites the store and then the item as the guest. The last toast is the add message.
        click(read.findViewById(R.id.item_store_favorite_btn));
        click(read.findViewById(R.id.item_item_favorite_btn));
        assertEquals(text(R.string.favorite_add), ShadowToast.getTextOfLatestToast());
        JSONObject item = item(GUEST);
        // For the guest, sk and ip turn true and se and ik both read 1.
        assertTrue(item.getBoolean("sk") && item.getBoolean("ip"));
        assertEquals("1 1", item.getString("se") + " " + item.getString("ik"));
        // A second click on each toggle removes the favourite, after which both flags read false.
        click(read.findViewById(R.id.item_store_favorite_btn));
        click(read.findViewById(R.id.item_item_favorite_btn));
        assertEquals(text(R.string.favorite_del), ShadowToast.getTextOfLatestToast());
        item = item(GUEST);
        assertFalse(item.getBoolean("sk") || item.getBoolean("ip"));
    }

    @Test
    public void ownItemRefusesFavouritesAndDeletes() throws Exception {
        Activity_Item_Read read = written();
        // On the seller's own item each toggle shows the favorite_ismy toast and stays unchecked.
        for (int toggle : new int[] {R.id.item_store_favorite_btn, R.id.item_item_favorite_btn}) {
            click(read.findViewById(toggle));
            assertEquals(text(R.string.favorite_ismy), ShadowToast.getTextOfLatestToast());
            assertFalse(((CompoundButton) read.findViewById(toggle)).isChecked());
        }
        JSONObject item = item(DEVICE_ID);
        // The server recorded neither favourite for the seller.
        assertFalse(item.getBoolean("sk") || item.getBoolean("ip"));

        // isShown needs the view and all its ancestors to be visible, so the delete button really
        // is on screen for the owner.
        assertTrue(read.findViewById(R.id.item_del).isShown());
        click(read.findViewById(R.id.item_del));
        assertEquals(text(R.string.item_del), ((TextView) windowView(R.id.popup_message)).getText().toString());
        // Confirming the popup deletes the item: the server's reply loses ic and the read screen
        // finishes.
        click(windowView(R.id.popup_ok));
        assertFalse(item(DEVICE_ID).has("ic"));
        assertTrue(read.isFinishing());
    }

    @Test
    public void editUploadsOnlyChangedImages() throws Exception {
        Activity_Item_Read read = written();
        // Kept in order to compare image fields after an edit that changes only slot 2.
        JSONObject before = item(DEVICE_ID);
        click(read.findViewById(R.id.item_edit));
        Activity edit = follow(read);
        // The edit form is prefilled from the item, including the 배달 category and the slot-1
        // image.
        assertEquals("떡볶이 분식", shown(edit, R.id.item_name) + " " + shown(edit, R.id.item_tag));
        assertEquals("배달", ((Spinner) edit.findViewById(R.id.item_category)).getSelectedItem());
        assertNotNull(loaded(edit.findViewById(R.id.item_img_slot1)));
        // Clearing only the name makes the submit stop at the name error.
        fill(edit, "");
        click(edit.findViewById(R.id.item_update_btn));
        assertEquals(text(R.string.item_name_error), dialogMessage());

        fill(edit, "순대");
        // A new 500x500 album pick in slot 2 is the only image change.
        pick(edit, R.id.item_img_slot2, R.id.select_album, 500, 500, 1);
        click(edit.findViewById(R.id.item_update_btn));
        assertEquals(text(R.string.item_update_success), dialogMessage());
        Activity again = follow(edit);
        assertEquals("순대", shown(again, R.id.item_item_name));
        JSONObject after = item(DEVICE_ID);
        // ie and il read the same before and after the edit. This is how the test checks that
        // unchanged images stay as they were.
        assertEquals(before.getString("ie"), after.getString("ie"));
        assertEquals(before.getString("il"), after.getString("il"));
    }

    @Test
    public void formChecksInOrder() throws Exception {
        Activity write = writeScreen();
        View submit = write.findViewById(R.id.item_update_btn);
        // Each row empties one of name, explanation and tag, and the last row fills all three. The
        // errors follow the same order, so with all text present the missing image is reported
        // last.
        String[][] forms = {{"", "x", "x"}, {"x", "", "x"}, {"x", "x", ""}, {"x", "x", "x"}};
        int[] errors = {R.string.item_name_error, R.string.item_explain_error, R.string.item_tag_error, R.string.item_image_error};
        for (int i = 0; i < forms.length; i++) {
            fill(write, forms[i]);
            click(submit);
            assertEquals(text(errors[i]), dialogMessage());
        }
        // A tap on slot 2 while slot 1 is selected opens no popup. It shows slot 2's board and
        // moves the pager to page 1.
        click(write.findViewById(R.id.item_img_slot2));
        assertNull(windowView(R.id.select_album));
        assertTrue(write.findViewById(R.id.item_img_slot2_board).isShown());
        ViewPager images = pager(write, R.id.item_img_pager);
        assertEquals(1, images.getCurrentItem());
        // The second tap opens the popup. A picture in slot 2 while slot 1 is empty gives
        // item_first_image_error.
        pick(write, R.id.item_img_slot2, R.id.select_album, 100, 100, 1);
        click(submit);
        assertEquals(text(R.string.item_first_image_error), dialogMessage());

        // Clicks only the delete buttons currently shown, which clears every picked image. Slot 2
        // is then empty and the plain image error returns.
        for (int i = 0; i < images.getChildCount(); i++) {
            View delete = images.getChildAt(i).findViewById(R.id.my_store_main_img_del);
            if (delete.isShown()) click(delete);
        }
        assertNull(((ImageView) write.findViewById(R.id.item_img_slot2)).getDrawable());
        click(submit);
        assertEquals(text(R.string.item_image_error), dialogMessage());
        // None of the failed submits created an item on the server.
        assertFalse(item(DEVICE_ID).has("ic"));
    }

    @Test
    public void writingOfflineSurvivesBrokenPicksAndKeepsADeletedCouponDeleted() throws Exception {
        join("동네분식", TEL, DEVICE_ID);
        Activity main = openMain();
        // From here on a submit that passes the form checks ends with the network error dialog.
        networkDown();
        click(main.findViewById(R.id.main_write));
        Activity write = follow(main);
        fill(write, "떡볶이", "매콤한 떡볶이", "분식");
        // Two broken album answers, one non-image text and one null, must leave slot 1 empty.
        pickBroken(write, R.id.item_img_slot1, "not a picture");
        pickBroken(write, R.id.item_img_slot1, null);
        assertNull(((ImageView) write.findViewById(R.id.item_img_slot1)).getDrawable());
        click(write.findViewById(R.id.item_update_btn));
        assertEquals(text(R.string.item_image_error), dialogMessage());
        // With a real picture the form passes its checks, and only then does it fail on the
        // network.
        pick(write, R.id.item_img_slot1, R.id.select_album, 100, 100, 1);
        click(write.findViewById(R.id.item_update_btn));
        assertEquals(text(R.string.error_network), dialogMessage());

        // A coupon that was picked and then deleted must stay deleted after the activity is
        // rebuilt from saved state.
        pick(write, R.id.item_cupon, R.id.select_camera, 300, 200, 1);
        click(write.findViewById(R.id.cupon_del));
        assertNull(((ImageView) recreate(write).findViewById(R.id.item_cupon)).getDrawable());
    }

    @Test
    public void editingKeepsADeletedImageDeletedAndShowsFailuresAsFailures() throws Exception {
        Activity_Item_Read read = written();
        click(read.findViewById(R.id.item_edit));
        Activity edit = follow(read);
        // Deletes the first image in the edit form, then rebuilds the screen from saved state.
        click(pager(edit, R.id.item_img_pager).getChildAt(0).findViewById(R.id.my_store_main_img_del));
        edit = recreate(edit);
        StoreImagePagerAdapter images = (StoreImagePagerAdapter) pager(edit, R.id.item_img_pager).getAdapter();
        // The adapter still has five slots, and slot 0 has no Uri after recreation, so the
        // deletion survived.
        assertEquals(5, images.getCount());
        assertNull(images.getUri(0));
        // A broken pick followed by a camera pick refills slot 1. The offline submit then reports
        // the network error rather than success.
        pickBroken(edit, R.id.item_img_slot1, "not a picture");
        pick(edit, R.id.item_img_slot1, R.id.select_camera, 200, 100, 1);
        networkDown();
        click(edit.findViewById(R.id.item_update_btn));
        assertEquals(text(R.string.error_network), dialogMessage());

        // A fresh edit screen with the same intent, built while the network is still down, so both
        // its load and its submit run offline.
        Activity offline = launch(Activity_Item_Edit.class, edit.getIntent());
        fill(offline, "순대", "x", "y");
        pick(offline, R.id.item_img_slot1, R.id.select_album, 100, 100, 1);
        click(offline.findViewById(R.id.item_update_btn));
        assertEquals(text(R.string.error_network), dialogMessage());
    }

    @Test
    public void pickedImagesAreTurnedUprightAndCutTo600() throws Exception {
        Activity write = writeScreen();
        // 1200x300 with normal orientation is scaled so its longer side is 600, giving 600x150.
        pick(write, R.id.item_img_slot1, R.id.select_album, 1200, 300, 1);
        // 200x100 with ROTATE_270 is turned to 100x200. Its longer side is under 600, so it keeps
        // that size.
        pick(write, R.id.item_img_slot2, R.id.select_camera, 200, 100, ExifInterface.ORIENTATION_ROTATE_270);
        String[] sizes = {"600x150", "100x200"};
        for (int i = 0; i < 2; i++) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // inJustDecodeBounds reads only the stored size of the cache files item0 and item1,
            // one per slot, without decoding pixels.
            BitmapFactory.decodeFile(write.getCacheDir() + "/item" + i, bounds);
            assertEquals(sizes[i], bounds.outWidth + "x" + bounds.outHeight);
        }
    }
}

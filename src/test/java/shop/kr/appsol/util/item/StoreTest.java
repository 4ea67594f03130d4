package shop.kr.appsol.util.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StoreTest extends ShopTestCase {

    private static final String OTHER = "350000000000002";

    /** This device joins as 철수네 and opens its store from the main screen's bottom bar. */
    private Activity openMyStore() throws Exception {
        join("철수네", TEL, DEVICE_ID);
        Activity main = openMain();
        click(main.findViewById(R.id.main_store));
        return follow(main);
    }

    /** Store no {@code no} as select 10 mode 1 gives it to another device. */
    private JSONObject readStore(int no) {
        return api(10, "1", Integer.toString(no), OTHER);
    }

    /** 영희네 (store 2) joins, writes {@code items} items and saves its store with images 1 and 2 as Activity_Store sends it. */
    private int otherStoreWithItems(int items) throws Exception {
        join("영희네", "01099998888", OTHER);
        int item = 0;
        for (int i = 0; i < items; i++) item = writeItem(OTHER, "떡" + i, "맛집", false);
        assertEquals("2", api(10, "2", "영희네", "1", "1", "0", "떡집입니다", "0", "0", "0").getString("arg"));
        return item;
    }

    @Test
    public void updatingMyStoreSavesItsDescriptionAndCutImage() throws Exception {
        Activity store = openMyStore();
        assertEquals("철수네" + text(R.string.name_store), ((TextView) store.findViewById(R.id.store_name)).getText().toString());
        ((EditText) store.findViewById(R.id.store_explain)).setText("동네 빵집");
        click(store.findViewById(R.id.store_img_slot1));
        click(windowView(R.id.select_album));
        pickImage(store, 1200, 800, ExifInterface.ORIENTATION_NORMAL);
        click(store.findViewById(R.id.shop_update_btn));
        assertEquals(text(R.string.store_update), dialogMessage());

        JSONObject json = readStore(1);
        assertEquals("동네 빵집", json.getString("arg2"));
        try (InputStream in = new URL(json.getString("arg6")).openStream()) {
            Bitmap image = BitmapFactory.decodeStream(in);
            assertEquals(600, image.getWidth());
            assertEquals(400, image.getHeight());
        }
        assertEquals("null", json.getString("arg7"));
    }

    @Test
    public void emptyDescriptionSavesNothing() throws Exception {
        Activity store = openMyStore();
        click(store.findViewById(R.id.store_img_slot1));
        click(windowView(R.id.select_camera));
        pickImage(store, 100, 100, ExifInterface.ORIENTATION_NORMAL);
        click(store.findViewById(R.id.shop_update_btn));
        assertEquals(text(R.string.store_explain_null), dialogMessage());
        assertEquals("null", readStore(1).getString("arg6"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBrokenPickLeavesTheSlotEmptyAndAFailedUpdateShowsNoSuccess() throws Exception {
        Activity store = openMyStore();
        ((EditText) store.findViewById(R.id.store_explain)).setText("동네 빵집");
        click(store.findViewById(R.id.store_img_slot1));
        click(windowView(R.id.select_album));
        pickBroken(store, "not a picture");
        assertNull(((ImageView) store.findViewById(R.id.store_img_slot1)).getDrawable());
        click(store.findViewById(R.id.shop_update_btn));
        assertEquals(text(R.string.store_update), dialogMessage());
        assertEquals("null", readStore(1).getString("arg6"));
        networkDown();
        int shown = ShadowDialog.getShownDialogs().size();
        click(store.findViewById(R.id.shop_update_btn));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(text(R.string.error_network), dialogMessage());
    }

    @Test
    public void lastGridCellAddsAnItemAndTheOthersOpenThem() throws Exception {
        join("철수네", TEL, DEVICE_ID);
        int item = writeItem(DEVICE_ID, "찹쌀떡", "맛집", false);
        Activity store = openMyStore();
        GridView grid = store.findViewById(R.id.store_item);
        assertEquals(2, grid.getChildCount());
        assertEquals("찹쌀떡", ((TextView) grid.getChildAt(0).findViewById(R.id.text_view)).getText().toString());
        assertEquals("상품 추가하기", ((TextView) grid.getChildAt(1).findViewById(R.id.text_view)).getText().toString());
        click(grid.getChildAt(0));
        Intent next = shadowOf(store).getNextStartedActivity();
        assertEquals(Activity_Item_Read.class.getName(), next.getComponent().getClassName());
        assertEquals(item, next.getIntExtra("no", 0));
        click(grid.getChildAt(1));
        assertEquals(Activity_Item_Write.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
        assertTrue(store.isFinishing());
    }

    @Test
    public void readingAStoreFromAnItemShowsItsPagesAndEveryItem() throws Exception {
        join("철수네", TEL, DEVICE_ID);
        int item = otherStoreWithItems(4);
        launch(Splash.class, new Intent());
        Activity itemRead = launch(Activity_Item_Read.class, new Intent().putExtra("no", item));
        click(itemRead.findViewById(R.id.item_item_more));
        Activity read = follow(itemRead);
        assertEquals("영희네" + text(R.string.name_store), ((TextView) read.findViewById(R.id.store_name)).getText().toString());
        assertEquals("1" + text(R.string.count_man), ((TextView) read.findViewById(R.id.store_visiter_count)).getText().toString());
        assertEquals("떡집입니다", ((TextView) read.findViewById(R.id.store_explain)).getText().toString());
        assertEquals(View.GONE, read.findViewById(R.id.store_read_cupon).getVisibility());

        ViewPager pager = read.findViewById(R.id.shop_read_shop_img_pager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        idle();
        click(pager.getChildAt(1).findViewById(R.id.item_banner_child_image));
        ViewPager shown = ShadowDialog.getLatestDialog().findViewById(R.id.default_image_show_view);
        assertEquals(2, shown.getAdapter().getCount());
        assertEquals(1, shown.getCurrentItem());

        GridView grid = read.findViewById(R.id.store_item);
        assertEquals(4, grid.getChildCount());
        click(grid.getChildAt(3));
        assertEquals(1, shadowOf(read).getNextStartedActivity().getIntExtra("no", 0));
    }

    @Test
    public void favouriteToggleAddsAndRemovesAnothersStoreButNotOnesOwn() throws Exception {
        join("철수네", TEL, DEVICE_ID);
        otherStoreWithItems(0);
        launch(Splash.class, new Intent());
        Activity read = launch(Activity_Store_Read.class, new Intent().putExtra("no", 2));
        ToggleButton toggle = read.findViewById(R.id.store_favorite_count_btn);
        click(toggle);
        assertEquals(text(R.string.favorite_add), ShadowToast.getTextOfLatestToast());
        assertEquals("1", readStore(2).getString("arg3"));
        click(toggle);
        assertEquals(text(R.string.favorite_del), ShadowToast.getTextOfLatestToast());
        assertEquals("0", readStore(2).getString("arg3"));

        Activity mine = launch(Activity_Store_Read.class, new Intent().putExtra("no", 1));
        toggle = mine.findViewById(R.id.store_favorite_count_btn);
        click(toggle);
        assertEquals(text(R.string.favorite_ismy), ShadowToast.getTextOfLatestToast());
        assertFalse(toggle.isChecked());
        assertEquals("0", readStore(1).getString("arg3"));
    }
}

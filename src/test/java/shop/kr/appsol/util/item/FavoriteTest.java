/*
 * Robolectric tests of the favourites screen, built on ShopTestCase helpers for joining, writing
 * items, launching, following and clicking. Most tests join this device and a second member whose
 * item carries a coupon. They then favourite things from the read screens and check which of five
 * sections Activity_Favorite shows and where its grid cells lead. Other tests check that
 * favourites made elsewhere appear once the favourites screen resumes, and that a flag set in the
 * server's data makes the blueone coupon section show.
 */
package shop.kr.appsol.util.item;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Properties;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class FavoriteTest extends ShopTestCase {

    /**
     * Device id of the second member, distinct from DEVICE_ID so that two separate members exist.
     */
    private static final String OTHER = "350000000000002";

    /**
     * Number writeItem returned for the second member's item. Tests compare it with the "no" extra
     * of started intents.
     */
    private int item;
    private Activity main;

    /** 철수네 (this device) and 영희네 (store 2, one item with a coupon) join; this device reaches the main screen. */
    private void joinBoth() throws Exception {
        join("철수네", TEL, DEVICE_ID);
        join("영희네", "01099998888", OTHER);
        item = writeItem(OTHER, "찹쌀떡", "맛집", true);
        main = openMain();
    }

    /**
     * Compares each section's visibility with the expected value at the same index, in the order
     * fav_empty, blueone_cupon, cupon_fav, store_fav, item_fav. The failure message names the
     * index. Fewer than five values throws ArrayIndexOutOfBoundsException.
     */
    private static void assertShown(Activity favorite, int... visibilities) {
        int[] sections = {R.id.fav_empty, R.id.blueone_cupon, R.id.cupon_fav, R.id.store_fav, R.id.item_fav};
        for (int i = 0; i < sections.length; i++)
            assertEquals("section " + i, visibilities[i], favorite.findViewById(sections[i]).getVisibility());
    }

    /** The first cell of a grid, after checking its title, is clicked. */
    private static void clickCell(Activity favorite, int grid, String title) {
        // getChildAt(0) is null until the grid has laid out a cell, so the grid must already be
        // filled when this is called.
        View cell = ((GridView) favorite.findViewById(grid)).getChildAt(0);
        assertEquals(title, ((TextView) cell.findViewById(R.id.text_view)).getText().toString());
        click(cell);
    }

    @Test
    public void favouritesFromTheReadScreensShowInTheirGridsAndOpen() throws Exception {
        joinBoth();
        // Favourites the item, then its coupon from the coupon dialog, then the store through the
        // screen the more button opens, so all three favourite grids should fill.
        Activity itemRead = launch(Activity_Item_Read.class, new Intent().putExtra("no", item));
        click(itemRead.findViewById(R.id.item_item_favorite_btn));
        click(itemRead.findViewById(R.id.item_item_cupon));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.cupon_view_favorite));
        click(itemRead.findViewById(R.id.item_item_more));
        click(follow(itemRead).findViewById(R.id.store_favorite_count_btn));

        click(main.findViewById(R.id.main_favorite));
        Activity favorite = follow(main);
        // Only the coupon, store and item sections show. The empty notice and the blueone coupon
        // stay hidden.
        assertShown(favorite, View.GONE, View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE);
        clickCell(favorite, R.id.store_grid, "영희네");
        // Clicking a cell starts an activity while favorite stays in place, so each started intent
        // is read from its shadow right after its click, before the next click starts another.
        Intent next = shadowOf(favorite).getNextStartedActivity();
        assertEquals(Activity_Store_Read.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("no", 0));
        clickCell(favorite, R.id.item_grid, "찹쌀떡");
        next = shadowOf(favorite).getNextStartedActivity();
        assertEquals(Activity_Item_Read.class.getName(), next.getComponent().getClassName());
        assertEquals(item, next.getIntExtra("no", 0));
        // The coupon cell opens a dialog instead of an activity, and its pager holds exactly the
        // one coupon image.
        clickCell(favorite, R.id.cupon_grid, "찹쌀떡");
        ViewPager shown = ShadowDialog.getLatestDialog().findViewById(R.id.default_image_show_view);
        assertEquals(1, shown.getAdapter().getCount());
    }

    @Test
    public void noFavouritesShowsOnlyTheEmptyNotice() throws Exception {
        joinBoth();
        click(main.findViewById(R.id.main_favorite));
        // With nothing favourited, only fav_empty is visible.
        assertShown(follow(main), View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
    }

    @Test
    public void anItemFavouritedFromAFavouriteStoreShowsOnReturning() throws Exception {
        joinBoth();
        // Only the store is favourited, from its own read screen, before the favourites screen is
        // built.
        click(launch(Activity_Store_Read.class, new Intent().putExtra("no", 2)).findViewById(R.id.store_favorite_count_btn));
        // A controller is used instead of launch so that the test can drive pause, stop and
        // restart by hand later.
        ActivityController<Activity_Favorite> controller = Robolectric.buildActivity(Activity_Favorite.class).setup();
        idle();
        Activity favorite = controller.get();
        assertShown(favorite, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);

        clickCell(favorite, R.id.store_grid, "영희네");
        // Stopping favorite mirrors the system sending it to the background while the store screen
        // is open. The restart, start and resume below bring it back.
        controller.pause().stop();
        Activity read = follow(favorite);
        // Opens the store's first item from the store screen's grid, then favourites that item on
        // its read screen.
        click(((GridView) read.findViewById(R.id.store_item)).getChildAt(0));
        click(follow(read).findViewById(R.id.item_item_favorite_btn));
        // The item section appears only after this return to the foreground, so the screen must
        // reload its lists on coming back. Exactly one item, the one just favourited, is then in
        // the grid.
        controller.restart().start().resume();
        idle();
        assertShown(favorite, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.VISIBLE);
        assertEquals(1, ((GridView) favorite.findViewById(R.id.item_grid)).getAdapter().getCount());
    }

    @Test
    public void theBlueoneCouponShowsOnAResumeOnceTheServerHasOne() {
        launch(Splash.class, new Intent());
        ActivityController<Activity_Favorite> controller = Robolectric.buildActivity(Activity_Favorite.class).setup();
        idle();
        assertShown(controller.get(), View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
        // Reads the private "data" Properties of the in-process server by reflection and sets
        // blueone. The open screen does not change until it resumes.
        Properties data = ReflectionHelpers.getField(server, "data");
        data.setProperty("blueone", "true");
        // A pause followed by a resume, without a stop, is enough for the blueone section to
        // appear.
        controller.pause().resume();
        idle();
        assertShown(controller.get(), View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
    }
}

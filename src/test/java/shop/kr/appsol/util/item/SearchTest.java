/*
 * Checks item search from its two entry points: a keyword typed in main's search box and a
 * category picked from the bottom bar's dialog. Items are written through the API under the joined
 * device's store, and results are read back as the grid's cell titles. categorySearch works from
 * any screen with the bottom bar, so a search screen can hop to a category search. Results come
 * newest first, 15 to a page, and scrolling to the bottom loads the next page.
 */
package shop.kr.appsol.util.item;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ScrollView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SearchTest extends ShopTestCase {

    @Before
    public void joinTester() {
        // Joining gives DEVICE_ID a store for writeItem to post to, and it lets openMain get past
        // Splash.
        join("tester", TEL, DEVICE_ID);
    }

    /** Opens the keyword search from the main screen's box. */
    private Activity keywordSearch(String text) throws Exception {
        MainActivity main = openMain();
        search((EditText) main.findViewById(R.id.searchbox), text);
        return follow(main);
    }

    /** Opens a category's search from a screen's bottom bar. */
    private Activity categorySearch(Activity from, int categoryView) throws Exception {
        click(from.findViewById(R.id.main_category));
        // The category is chosen in the dialog the bottom bar opens, identified by its view id.
        click(ShadowDialog.getLatestDialog().findViewById(categoryView));
        return follow(from);
    }

    private static GridView grid(Activity screen) {
        return (GridView) screen.findViewById(R.id.item_grid);
    }

    private static int emptyView(Activity screen) {
        return screen.findViewById(R.id.search_empty).getVisibility();
    }

    @Test
    public void keywordSearchListsMatchesAndATapOpensTheItem() throws Exception {
        // The item number is kept so it can be compared with the extra that the tap sends.
        int pie = writeItem(DEVICE_ID, "apple pie", "배달", false);
        writeItem(DEVICE_ID, "pear", "배달", false);
        Activity results = keywordSearch("apple");
        // "pear" does not contain the keyword and is left out.
        assertEquals(Arrays.asList("apple pie"), cellTitles(grid(results)));
        assertEquals(View.GONE, emptyView(results));
        click(grid(results).getChildAt(0));
        // Tapping a cell starts Activity_Item_Read, passing the item's number as the "no" extra.
        Intent read = shadowOf(results).getNextStartedActivity();
        assertEquals(Activity_Item_Read.class.getName(), read.getComponent().getClassName());
        assertEquals(pie, read.getIntExtra("no", 0));
    }

    @Test
    public void categorySearchListsThatCategoryAndSearchesWithinIt() throws Exception {
        writeItem(DEVICE_ID, "apple pie", "배달", false);
        writeItem(DEVICE_ID, "pear tart", "배달", false);
        // This item matches "apple" but belongs to another category, so it appears in neither list
        // below.
        writeItem(DEVICE_ID, "apple taxi", "대리운전", false);
        Activity results = categorySearch(openMain(), R.id.category_delivery);
        // Newest first: "pear tart" was written after "apple pie".
        assertEquals(Arrays.asList("pear tart", "apple pie"), cellTitles(grid(results)));
        search((EditText) results.findViewById(R.id.search_searchbox), "apple");
        // A keyword typed on a category screen searches only within that category.
        assertEquals(Arrays.asList("apple pie"), cellTitles(grid(results)));
    }

    @Test
    public void noMatchShowsTheEmptyViewAndAShortTextIsRefused() throws Exception {
        writeItem(DEVICE_ID, "apple pie", "배달", false);
        // "zz" matches nothing, so the empty view shows.
        Activity results = keywordSearch("zz");
        assertEquals(View.VISIBLE, emptyView(results));
        EditText box = (EditText) results.findViewById(R.id.search_searchbox);
        // Padding a single letter with spaces does not get past the length check. The grid keeps
        // the empty result from "zz".
        search(box, " p ");
        assertEquals(text(R.string.search_text_error), dialogMessage());
        assertEquals(Collections.emptyList(), cellTitles(grid(results)));
        search(box, "apple");
        assertEquals(View.GONE, emptyView(results));
        assertEquals(Arrays.asList("apple pie"), cellTitles(grid(results)));

        // No items are in the car category, so its screen opens on the empty view.
        Activity category = categorySearch(results, R.id.category_car);
        assertEquals(View.VISIBLE, emptyView(category));
        // The earlier search_text_error dialog would still be the newest one. Clearing it means
        // the assertion below passes only if a new dialog appears.
        ShadowDialog.reset();
        search((EditText) category.findViewById(R.id.search_searchbox), "p");
        assertEquals(text(R.string.search_text_error), dialogMessage());
    }

    @Test
    public void theBottomOfAFullPageOf15LoadsTheNextPage() throws Exception {
        // 16 items fill one page of 15 with one left over.
        for (int i = 0; i < 16; i++) writeItem(DEVICE_ID, "apple" + i, "배달", false);
        Activity results = keywordSearch("apple");
        Activity category = categorySearch(results, R.id.category_delivery);
        for (Activity screen : Arrays.asList(results, category)) {
            assertEquals(15, cellTitles(grid(screen)).size());
            scrollToBottom((ScrollView) screen.findViewById(R.id.list_view));
            assertEquals(16, cellTitles(grid(screen)).size());
            // The extra cell is apple0, the oldest item, which came last in the newest-first
            // order.
            assertEquals("apple0", cellTitles(grid(screen)).get(15));
        }
    }
}

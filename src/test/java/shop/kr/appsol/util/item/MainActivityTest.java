/*
 * Robolectric tests of the main screen: category tabs and their grids, sorting and paging, search,
 * the daily popup, the alarm toggle, the back dialog and loading after failures. Each test starts
 * with this device joined, writes items through the server, opens the main screen and inspects the
 * grid on the tab page currently shown. Paging is driven by scrolling to the bottom, and a page is
 * expected to hold 15 items. Failures come from networkDown or from stopping the server, and
 * recovery comes from setting shop.server.url back.
 */
package shop.kr.appsol.util.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.Arrays;
import java.util.Properties;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import shop.kr.appsol.util.yjgg.grid.TabPagerAdapter;

public class MainActivityTest extends ShopTestCase {

    /**
     * Runs before every test, so the device is a member before any screen opens.
     */
    @Before
    public void joinTester() {
        join("tester", TEL, DEVICE_ID);
    }

    /** The page (fragment view) of the tab the main pager shows. */
    private static View shownPage(MainActivity main) {
        // The pager also holds neighbouring pages as children, so the shown page is the child
        // whose left edge equals the current index times the pager width. For example, page 2 of a
        // 720 px pager sits at 1440.
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) return pager.getChildAt(i);
        }
        // Reached when no child sits at that offset, for example before layout.
        throw new AssertionError("no page shown");
    }

    private static GridView shownGrid(MainActivity main) {
        return (GridView) shownPage(main).findViewById(R.id.gridview1);
    }

    private static void showTab(MainActivity main, int index) {
        click(((TabLayout) main.findViewById(R.id.tabs)).getChildAt(index));
    }

    @Test
    public void writtenItemsShowInTheTabsAndATapOpensTheItem() throws Exception {
        // soup and taxi go to different categories. The first tab shows both with the newest
        // first, and tabs 2 and 3 show one each.
        int soup = writeItem(DEVICE_ID, "soup", "배달", false);
        writeItem(DEVICE_ID, "taxi", "대리운전", false);
        MainActivity main = openMain();
        // The daily popup opens with the main screen, so it is closed before the grid is used.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.open_popup_close));
        // member_count shows the single member joined in joinTester.
        assertEquals("1", ((TextView) main.findViewById(R.id.member_count)).getText().toString());
        assertEquals(Arrays.asList("taxi", "soup"), cellTitles(shownGrid(main)));

        // Cell 1 is soup, because taxi was written later and comes first.
        click(shownGrid(main).getChildAt(1));
        Intent read = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_Item_Read.class.getName(), read.getComponent().getClassName());
        assertEquals(soup, read.getIntExtra("no", 0));

        showTab(main, 2);
        assertEquals(Arrays.asList("soup"), cellTitles(shownGrid(main)));
        showTab(main, 3);
        assertEquals(Arrays.asList("taxi"), cellTitles(shownGrid(main)));
    }

    @Test
    public void sortReloadsFromTheStartAndTheBottomOfAFullPageLoadsTheNext() throws Exception {
        // Sixteen items in one category with item0 the oldest, one more than a page holds.
        int oldest = writeItem(DEVICE_ID, "item0", "맛집", false);
        for (int i = 1; i < 16; i++) writeItem(DEVICE_ID, "item" + i, "맛집", false);
        // This request for the oldest item with another device id is what puts item0 first once
        // sort_visit is chosen.
        api(11, "3", String.valueOf(oldest), "visitor");
        MainActivity main = openMain();
        PullToRefreshScrollView scroll = (PullToRefreshScrollView) main.findViewById(R.id.list_view);
        // The first page holds 15 items with the newest first, so item0 is left out.
        assertEquals(15, cellTitles(shownGrid(main)).size());
        assertEquals("item15", cellTitles(shownGrid(main)).get(0));
        // Scrolling to the bottom of a full page loads the next page, which adds only item0.
        scrollToBottom(scroll.getRefreshableView());
        assertEquals(16, cellTitles(shownGrid(main)).size());
        assertEquals("item0", cellTitles(shownGrid(main)).get(15));

        // Choosing a sort reloads from the first page: the grid drops back to 15, starting with
        // item0 and then item15.
        click(shownPage(main).findViewById(R.id.list_sort));
        click(windowView(R.id.sort_visit));
        click(windowView(R.id.sort_ok));
        assertEquals(15, cellTitles(shownGrid(main)).size());
        assertEquals(Arrays.asList("item0", "item15"), cellTitles(shownGrid(main)).subList(0, 2));
        scrollToBottom(scroll.getRefreshableView());
        // The next page after sorting brings item1, the only item left over.
        assertEquals("item1", cellTitles(shownGrid(main)).get(15));
    }

    @Test
    public void searchNeedsTwoNonSpaceCharacters() throws Exception {
        MainActivity main = openMain();
        EditText box = (EditText) main.findViewById(R.id.searchbox);
        // " a " has one non-space character, so the error dialog shows and nothing starts. "a b"
        // has two and is passed on exactly as typed, space included.
        search(box, " a ");
        assertEquals(text(R.string.search_text_error), dialogMessage());
        assertNull(shadowOf(main).getNextStartedActivity());
        search(box, "a b");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_Search.class.getName(), next.getComponent().getClassName());
        assertEquals("a b", next.getStringExtra("text"));
    }

    @Test
    public void dailyPopupStaysAwayForTheDayOnlyAfterNotToday() throws Exception {
        // Closing the popup hides it only for now, so the next launch shows a new popup.
        openMain();
        Dialog popup = ShadowDialog.getLatestDialog();
        click(popup.findViewById(R.id.open_popup_close));
        assertFalse(popup.isShowing());

        launch(MainActivity.class, new Intent());
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != popup && again.isShowing());
        click(again.findViewById(R.id.open_popup_not));
        assertFalse(again.isShowing());

        // After open_popup_not the third launch shows no new dialog, so the latest dialog is still
        // the one that was dismissed.
        launch(MainActivity.class, new Intent());
        assertSame(again, ShadowDialog.getLatestDialog());
    }

    @Test
    public void dailyPopupOpensItsLinkAndIsNotShownWithoutReply() throws Exception {
        // Puts a link into the server's popup memo. Tapping the popup image starts an intent with
        // that link as its data and leaves the popup open.
        ReflectionHelpers.<Properties>getField(server, "data").setProperty("popup.0.memo", "http://news.example/sale");
        MainActivity main = openMain();
        Dialog popup = ShadowDialog.getLatestDialog();
        click(popup.findViewById(R.id.open_popup_img));
        assertSame(popup, ShadowDialog.getLatestDialog());
        assertEquals("http://news.example/sale", shadowOf(main).getNextStartedActivity().getDataString());
        click(popup.findViewById(R.id.open_popup_close));

        // With the server stopped the popup request fails: the network error dialog shows and no
        // popup image exists.
        server.stop();
        launch(MainActivity.class, new Intent());
        assertEquals(text(R.string.error_network), dialogMessage());
        assertNull(windowView(R.id.open_popup_img));
    }

    private int serverAlarm() throws JSONException {
        // The alarm flag the server holds for this member, read from arg2 of the reply.
        return api(0, DEVICE_ID, TEL, "1", "0").getInt("arg2");
    }

    @Test
    public void alarmToggleIsSavedAndSentToTheServer() throws Exception {
        MainActivity main = openMain();
        ToggleButton toggle = (ToggleButton) main.findViewById(R.id.main_alram);
        // The alarm starts on. One click sets it off on the server, and a new main screen starts
        // unchecked, so the choice outlives the activity.
        assertTrue(toggle.isChecked());
        click(toggle);
        assertEquals(0, serverAlarm());
        MainActivity next = launch(MainActivity.class, new Intent());
        assertFalse(((ToggleButton) next.findViewById(R.id.main_alram)).isChecked());
        click(next.findViewById(R.id.main_alram));
        assertEquals(1, serverAlarm());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        MainActivity main = openMain();
        // Back opens a confirm dialog instead of finishing. Cancel dismisses it and keeps the
        // screen, and ok finishes it.
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        click(exit.findViewById(R.id.close_popup_cancel));
        assertFalse(exit.isShowing() || main.isFinishing());
        main.onBackPressed();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.close_popup_ok));
        assertTrue(main.isFinishing());
    }

    @Test
    public void afterAFailedLoadTheBottomOfEachTabAddsTheNextPageToTheShownOnes() throws Exception {
        // Sixteen items in each of three categories, 48 in all.
        for (String category : new String[] {"베스트맛집", "배달", "대리운전"}) {
            for (int i = 0; i < 16; i++) writeItem(DEVICE_ID, category + i, category, false);
        }
        String url = System.getProperty("shop.server.url");
        // Splash runs while the network is down, so the main screen it starts loads nothing. Even
        // after the URL is restored, scrolling an empty, failed page adds no cells.
        Splash splash = launch(Splash.class, new Intent());
        networkDown();
        MainActivity main = (MainActivity) follow(splash);
        System.setProperty("shop.server.url", url);
        scrollToBottom(((PullToRefreshScrollView) main.findViewById(R.id.list_view)).getRefreshableView());
        assertEquals(0, shownGrid(main).getChildCount());

        main = openMain();
        // For each tab, 15 items show, then a sort submitted offline fails and keeps them. Back
        // online, the bottom adds the next page to those 15.
        for (int tab = 0; tab < 4; tab++) {
            showTab(main, tab);
            assertEquals(15, cellTitles(shownGrid(main)).size());
            networkDown();
            click(shownPage(main).findViewById(R.id.list_sort));
            click(windowView(R.id.sort_ok));
            System.setProperty("shop.server.url", url);
            scrollToBottom(((PullToRefreshScrollView) main.findViewById(R.id.list_view)).getRefreshableView());
            // Tab 0 lists all 48 items, giving 15 + 15 = 30. The other tabs hold 16 each, giving
            // 15 + 1 = 16.
            assertEquals(tab == 0 ? 30 : 16, cellTitles(shownGrid(main)).size());
        }
    }

    @Test
    public void aRecreatedMainScreenLoadsMoreAndAnEmptyTabTakesAnEmptyPage() throws Exception {
        // Sixteen items, then a main screen that is built and recreated. Scrolling still loads the
        // 16th item afterwards.
        for (int i = 0; i < 16; i++) writeItem(DEVICE_ID, "item" + i, "맛집", false);
        openMain();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().recreate().get();
        idle();
        scrollToBottom(((PullToRefreshScrollView) main.findViewById(R.id.list_view)).getRefreshableView());
        assertEquals(16, cellTitles(shownGrid(main)).size());
        // On tabs with no items, calling appendPage directly leaves their grids empty instead of
        // failing.
        for (int tab = 1; tab < 4; tab++) {
            showTab(main, tab);
            ((TabPagerAdapter) ((ViewPager) main.findViewById(R.id.main_viewpager)).getAdapter()).appendPage(tab);
            assertEquals(0, shownGrid(main).getChildCount());
        }
    }
}

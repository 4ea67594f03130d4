/*
 * Drives the "more" screen against the in-process server. Each test joins a device, opens main and
 * follows into "more", then clicks views and reads popups. It checks what the screen shows against
 * what the server's api replies say was stored. more() must run first, because it does the join
 * and returns the screen the other helpers click on. change and qnaWrite hand back the dialog or
 * Q&A screen, so a test can check whether it stayed open. Failure cases stop the server or repoint
 * the shop.server.url property partway through a test.
 */
package shop.kr.appsol.util.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.net.ServerSocket;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The "more" screen: boards, Q&A, change number, leave and the setting toggles. */
public class MoreTest extends ShopTestCase {

    /** Joins this device, starts the app and opens "more" from the bottom bar. */
    private Activity more() throws Exception {
        // The join has to come before openMain. openMain follows whatever Splash starts, and only
        // a joined device is sent on to MainActivity; a new device stays on the join screen and
        // follow finds no started activity.
        join("홍길동", "01000000000", DEVICE_ID);
        Activity main = openMain();
        click(main.findViewById(R.id.main_more));
        // Launches the activity that main started last, which is the more screen started by the
        // bottom bar tap.
        return follow(main);
    }

    /**
     * getChildAt counts the rows the list has laid out, so row must be one already on screen.
     */
    private static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Opens change number, fills it in and presses OK; returns the dialog. */
    private static Dialog change(Activity more, String nick, String tel) {
        click(more.findViewById(R.id.more_changetel));
        // The change-number popup is a Dialog, so it is the newest one right after the tap, and
        // its fields are filled before OK is pressed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.popup_change_nick)).setText(nick);
        ((EditText) dialog.findViewById(R.id.popup_change_state_tel)).setText(tel);
        click(dialog.findViewById(R.id.popup_change_state_ok));
        // Returned so callers can tell outcomes apart: a success or an unchanged nickname closes
        // the dialog, while a refused change leaves it showing.
        return dialog;
    }

    /**
     * The write field and OK button are looked up with windowView because they sit in a popup
     * window of their own, not in the Q&A activity's layout.
     */
    private Activity qnaWrite(Activity more, String text) throws Exception {
        click(more.findViewById(R.id.more_qna));
        Activity qna = follow(more);
        click(qna.findViewById(R.id.qna_write));
        ((EditText) windowView(R.id.qna_write_edittext)).setText(text);
        click(windowView(R.id.qna_write_ok));
        return qna;
    }

    @Test
    public void boardsShowTheirPostsAndErrorWithoutReply() throws Exception {
        Activity more = more();
        click(more.findViewById(R.id.more_notice));
        Activity board = follow(more);
        // The board screen takes its title from the button that opened it; for the notice board it
        // must match the category sent to select 7 below.
        assertEquals("공지사항", ((TextView) board.findViewById(R.id.board_title)).getText().toString());
        JSONObject posts = api(7, "공지사항");
        ListView list = board.findViewById(R.id.board_listview);
        // The list holds exactly as many rows as the reply's cnt, and reply field memoN fills row
        // N, so memo1 lands in row 1.
        assertEquals(posts.getInt("cnt"), list.getAdapter().getCount());
        assertEquals(posts.getString("memo1"), rowText(list, 1, R.id.row_memo));
        click(board.findViewById(R.id.board_back));
        assertTrue(board.isFinishing());

        // With the server gone, the FAQ board still opens, but it shows the error_board popup and
        // an empty list instead of staying blank.
        server.stop();
        click(more.findViewById(R.id.more_faq));
        Activity faq = follow(more);
        assertEquals(text(R.string.error_board), dialogMessage());
        assertEquals(0, ((ListView) faq.findViewById(R.id.board_listview)).getAdapter().getCount());

        // A server that takes the connection but never answers: the request gives up after its timeout.
        try (ServerSocket silent = new ServerSocket(0)) {
            // Port 0 lets the system pick a free port. The socket never calls accept, so the
            // connection completes but nothing ever replies.
            System.setProperty("shop.server.url", "http://127.0.0.1:" + silent.getLocalPort() + "/app/api.php");
            // The socket is closed after 30 seconds only so the test cannot hang. The request has
            // to fail well before that through its own timeout.
            Executors.newSingleThreadScheduledExecutor().schedule(() -> { silent.close(); return null; }, 30, TimeUnit.SECONDS);
            long start = System.currentTimeMillis();
            click(more.findViewById(R.id.more_notice));
            follow(more);
            assertEquals(text(R.string.error_board), dialogMessage());
            // Under 20 seconds proves the error came from the request's timeout and not from the
            // socket closing at 30 seconds.
            assertTrue(System.currentTimeMillis() - start < 20000);
        }
    }

    @Test
    public void qnaWritesListsAndDeletesThePost() throws Exception {
        Activity more = more();
        click(more.findViewById(R.id.more_qna));
        // A freshly joined device has no posts, so the Q&A screen opens with its empty view
        // showing.
        assertEquals(View.VISIBLE, follow(more).findViewById(R.id.qna_empty).getVisibility());

        Activity qna = qnaWrite(more, "문의합니다!");
        ListView list = qna.findViewById(R.id.qna_listview);
        assertEquals("문의합니다!", rowText(list, 0, R.id.qna_question));
        // An unanswered post hides its answer box (qna_re).
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.qna_re).getVisibility());
        assertEquals(View.GONE, qna.findViewById(R.id.qna_empty).getVisibility());
        // The select 8 reply lists this device's posts, so memo0 holding the text proves the post
        // reached the server and is not only on screen.
        assertEquals("문의합니다!", api(8, "0", DEVICE_ID).getString("memo0"));

        // Deleting asks first: the popup shows memo_del, and only its OK removes the post,
        // bringing the empty view back and cnt to 0.
        click(list.getChildAt(0).findViewById(R.id.qna_del));
        assertEquals(text(R.string.memo_del), ((TextView) windowView(R.id.popup_message)).getText().toString());
        click(windowView(R.id.popup_ok));
        assertEquals(View.VISIBLE, qna.findViewById(R.id.qna_empty).getVisibility());
        assertEquals(0, api(8, "0", DEVICE_ID).getInt("cnt"));

        // An answered post (the admin's r_memo is not "null") shows its answer box.
        QnaAdapter answered = new QnaAdapter();
        // The row is built from a QnaItem directly, so the answered case needs no admin reply on
        // the server.
        answered.addEntry(new QnaItem(7, "질문입니다", "2024-01-01", "답변입니다", "2024-01-02"));
        // A null convertView makes the adapter inflate a new row; the list is passed only as the
        // parent.
        View row = answered.getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.qna_re).getVisibility());
        assertEquals("답변입니다", ((TextView) row.findViewById(R.id.qna_answer)).getText().toString());
    }

    @Test
    public void qnaTextOfFiveCharactersIsRejected() throws Exception {
        // The six-character text above is stored but this five-character one is refused, so the
        // minimum length lies between five and six.
        qnaWrite(more(), "12345");
        assertEquals(text(R.string.write_length_error), dialogMessage());
        assertEquals(0, api(8, "0", DEVICE_ID).getInt("cnt"));
    }

    @Test
    public void changeNumberSavesNicknameAndNumber() throws Exception {
        Activity more = more();
        // TEL must match the SIM's number, which ShopTestCase sets as "+82" plus TEL without its
        // leading 0; for example, 01012345678 is checked against +821012345678.
        Dialog dialog = change(more, "새이름", TEL);
        assertEquals(text(R.string.change_success), dialogMessage());
        assertFalse(dialog.isShowing());
        // In the select 10 reply, arg1 holds the member's current nickname.
        assertEquals("새이름", api(10, "0", DEVICE_ID, DEVICE_ID).getString("arg1"));
    }

    @Test
    public void changeShowsServerAnswersNothingChangedAndFailed() throws Exception {
        Activity more = more();
        change(more, "새이름", TEL);
        // Sending the same nickname and number a second time gets change_no, and the dialog still
        // closes.
        Dialog same = change(more, "새이름", TEL);
        assertEquals(text(R.string.change_no), dialogMessage());
        assertFalse(same.isShowing());

        // A second device takes "김철수" first. Asking for that nickname then gets change_fail,
        // leaves the dialog open and keeps the old nickname.
        join("김철수", "01099998888", "350000000000002");
        Dialog taken = change(more, "김철수", TEL);
        assertEquals(text(R.string.change_fail), dialogMessage());
        assertTrue(taken.isShowing());
        assertEquals("새이름", api(10, "0", DEVICE_ID, DEVICE_ID).getString("arg1"));
    }

    @Test
    public void changeChecksTheDeviceNumberAndNicknameLength() throws Exception {
        Activity more = more();
        // A number unlike the SIM's and an empty number both fail the number check with
        // tel_auth_fail.
        Dialog dialog = change(more, "새이름", "01099999999");
        assertEquals(text(R.string.tel_auth_fail), dialogMessage());
        change(more, "새이름", "");
        assertEquals(text(R.string.tel_auth_fail), dialogMessage());
        // A one-character nickname fails the length check, while the three-character one above
        // passes.
        change(more, "새", TEL);
        assertEquals(text(R.string.join_name_length_fail), dialogMessage());
        // A SIM that does not give its number: it can't be checked, so the change is refused.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(null);
        change(more, "새이름", TEL);
        assertEquals(text(R.string.tel_auth_fail), dialogMessage());
        // The first refused change left its dialog open, and none of the later refusals closed it.
        assertTrue(dialog.isShowing());
        // After all these refusals the server still holds the nickname given at join.
        assertEquals("홍길동", api(10, "0", DEVICE_ID, DEVICE_ID).getString("arg1"));
    }

    /** Leave, its confirm and the second confirm. */
    private void leave(Activity more) {
        // Leaving takes two confirmations: popup_drop_ok in the first dialog, then the OK of a
        // drop_reok popup window, which sends the request.
        click(more.findViewById(R.id.more_drop));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.popup_drop_ok));
        assertEquals(text(R.string.drop_reok), ((TextView) windowView(R.id.popup_message)).getText().toString());
        click(windowView(R.id.popup_ok));
    }

    @Test
    public void leaveAsksTwiceAndSplashSeesANewDevice() throws Exception {
        Activity more = more();
        // Kept so the real server can be restored after networkDown.
        String url = System.getProperty("shop.server.url");
        networkDown();
        leave(more);
        assertEquals(text(R.string.error_network), dialogMessage());
        // A failed leave shows error_network and starts nothing, so the user stays on the more
        // screen.
        assertNull(shadowOf(more).getNextStartedActivity());

        System.setProperty("shop.server.url", url);
        leave(more);
        // After a successful leave the app restarts at Splash. Since the server no longer knows
        // the device, Splash shows the join form.
        Activity splash = follow(more);
        assertTrue(splash instanceof Splash);
        assertNotNull("join screen", splash.findViewById(R.id.join_agree_btn));
        // The select 0 check for this device now returns arg 0.
        assertEquals(0, api(0, DEVICE_ID, TEL, "1", "15").getInt("arg"));
    }

    @Test
    public void togglesStartFromPreferencesAndSaveTheNewState() throws Exception {
        Activity more = more();
        ToggleButton telOpen = more.findViewById(R.id.tel_open), alarm = more.findViewById(R.id.all_alarm);
        // A joined device starts with both toggles on, read from preferences.
        assertTrue(telOpen.isChecked());
        assertTrue(alarm.isChecked());
        click(telOpen);
        click(alarm);
        // Each toggle tap is sent to the server at once: arg1 and arg2 of the select 0 check are
        // both 0 afterwards.
        JSONObject state = api(0, DEVICE_ID, TEL, "1", "15");
        assertEquals(0, state.getInt("arg1"));
        assertEquals(0, state.getInt("arg2"));
        // A new launch reads the saved state, so both toggles start unchecked.
        Activity again = launch(Activity_More.class, new Intent());
        assertFalse(((ToggleButton) again.findViewById(R.id.tel_open)).isChecked());
        assertFalse(((ToggleButton) again.findViewById(R.id.all_alarm)).isChecked());
    }
}

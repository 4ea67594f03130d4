package shop.kr.appsol.util.item;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SplashTest extends ShopTestCase {

    @Test
    public void noServerReplyShowsNetworkErrorAndFinishes() {
        server.stop();
        Splash splash = launch(Splash.class, new Intent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.error_network), shadowOf(dialog).getMessage().toString());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(true, splash.isFinishing());
    }
}

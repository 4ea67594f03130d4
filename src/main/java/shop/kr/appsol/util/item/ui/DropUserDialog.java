/*
 * Asks twice before sending a removal request. The first dialog's OK replaces it with a centered
 * PopupWindow that shows a second confirmation, and only that popup's OK sends an ApiRequest with
 * select 9 carrying 4 and the device id. Once any reply arrives the app goes to Splash. A null
 * reply shows the network error and leaves the user on the current screen.
 */
package shop.kr.appsol.util.item.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import shop.kr.appsol.util.item.R;
import shop.kr.appsol.util.item.Splash;
import shop.kr.appsol.util.item.net.ApiRequest;

public class DropUserDialog {

    private Context context;

    public DropUserDialog(Context context) {
        this.context = context;
    }

    public void show() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.popup_dropuser);
        dialog.setCancelable(false);

        dialog.findViewById(R.id.popup_drop_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The first dialog is dismissed before the popup appears, so cancel in the popup
                // ends the whole flow.
                dialog.dismiss();

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so the layout root's own size is ignored and the
                // popup takes its size from the WRAP_CONTENT values set below.
                final View popupView = inflater.inflate(R.layout.popup_double, null);

                final PopupWindow window = new PopupWindow();

                window.setContentView(popupView);
                window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setTouchable(true);
                window.setFocusable(true);
                window.update();
                window.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                TextView message = (TextView) popupView.findViewById(R.id.popup_message);

                message.setText(R.string.drop_reok);

                popupView.findViewById(R.id.popup_ok).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        window.dismiss();

                        ApiRequest apiRequest = new ApiRequest(context);
                        // 회원정보 삭제
                        apiRequest.params.add(Integer.toString(4));
                        // Only the value 4 and the device id are sent. The reply is checked only
                        // for being non-null.
                        apiRequest.params.add(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
                        // On null the popup is already gone and only the error message shows.
                        // Otherwise context must be an Activity for the cast below, and
                        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing Splash
                        // in the task.
                        if (apiRequest.request(9) == null) {
                            new MessageDialog(context).show(R.string.error_network);
                            return;
                        }

                        ((Activity) context).startActivity(new Intent(context, Splash.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                });

                popupView.findViewById(R.id.popup_cancel).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        window.dismiss();
                    }
                });
            }
        });

        dialog.findViewById(R.id.popup_drop_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}

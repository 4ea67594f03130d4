/*
 * Shows a form for a nickname and phone number and, once its checks pass, sends the mode,
 * nickname, device id, entered number and device model in one ApiRequest with select 9. The OK
 * handler checks in order that a number was entered, that the nickname has at least two
 * characters, and that the number matches the device's own line number. The reply's "result" value
 * then picks the message and whether the dialog closes.
 */
package shop.kr.appsol.util.item.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import shop.kr.appsol.util.item.R;
import shop.kr.appsol.util.item.net.ApiRequest;

public class ChangeStateDialog {

    private Context context;
    /**
     * Set each time show() builds the dialog and read later by the OK handler.
     */
    private EditText nickEdit;
    private EditText telEdit;

    public ChangeStateDialog(Context context) {
        this.context = context;
    }

    public void show(final int mode) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.popup_change_state);
        // Not cancelable, so the back key and outside taps do nothing; only cancel or a result of
        // 1 or 2 closes it.
        dialog.setCancelable(false);

        nickEdit = (EditText) dialog.findViewById(R.id.popup_change_nick);
        telEdit = (EditText) dialog.findViewById(R.id.popup_change_state_tel);

        dialog.findViewById(R.id.popup_change_state_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any failing check shows its message and leaves the dialog open. The last check
                // compares against the SIM line number with "+82" replaced by "0", so
                // "+821012345678" must be typed as "01012345678". A null line number fails the
                // check.
                if (telEdit.getText().toString().length() <= 0) {
                    new MessageDialog(v.getContext()).show(R.string.tel_auth_fail);
                } else if (nickEdit.getText().toString().length() < 2) {
                    new MessageDialog(v.getContext()).show(R.string.join_name_length_fail);
                } else if (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number() != null
                        && telEdit.getText().toString().equals(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number().replace("+82", "0"))) {

                    // The values are joined in this order: mode, nickname, device id, entered
                    // number, device model.
                    ApiRequest apiRequest = new ApiRequest(context);
                    // 회원상태 변경
                    apiRequest.params.add(Integer.toString(mode));
                    apiRequest.params.add(nickEdit.getText().toString());
                    apiRequest.params.add(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
                    apiRequest.params.add(telEdit.getText().toString());
                    apiRequest.params.add(Build.MODEL);
                    JSONObject response = apiRequest.request(9);

                    try {
                        // Result 0 keeps the dialog open for another try, 1 and 2 close it after
                        // their message, and any other value does nothing.
                        if (response == null) {
                            new MessageDialog(context).show(R.string.error_network);
                        } else if (response.getInt("result") == 0) {
                            new MessageDialog(v.getContext()).show(R.string.change_fail);
                        } else if (response.getInt("result") == 1) {
                            new MessageDialog(v.getContext()).show(R.string.change_success);
                            dialog.dismiss();
                        } else if (response.getInt("result") == 2) {
                            new MessageDialog(v.getContext()).show(R.string.change_no);
                            dialog.dismiss();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    new MessageDialog(v.getContext()).show(R.string.tel_auth_fail);
                }
            }
        });

        dialog.findViewById(R.id.popup_change_state_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}

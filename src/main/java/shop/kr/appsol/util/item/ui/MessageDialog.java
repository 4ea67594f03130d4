/*
 * Shows a single string resource in a transparent, untitled dialog that closes on its one button,
 * the back key or an outside tap. The other dialogs here use it for one-off error and result
 * messages.
 */
package shop.kr.appsol.util.item.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import shop.kr.appsol.util.item.R;

public class MessageDialog {

    private Context context;

    public MessageDialog(Context context) {
        this.context = context;
    }

    public void show(int resource) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.popup_single);
        dialog.setCancelable(true);

        TextView message = (TextView) dialog.findViewById(R.id.popup_message);

        // resource must be a string resource id, because setText(int) looks the text up in the
        // app's resources.
        message.setText(resource);

        dialog.findViewById(R.id.popup_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}

/*
 * Shows the terms layout in a transparent, untitled dialog with one close button.
 */
package shop.kr.appsol.util.item.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import shop.kr.appsol.util.item.R;

public class TermsDialog {

    private Context context;

    public TermsDialog(Context context) {
        this.context = context;
    }

    public void show() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.popup_terms);
        // Not cancelable, so the back key and outside taps are ignored and the close button is the
        // only way out.
        dialog.setCancelable(false);

        dialog.findViewById(R.id.popup_terms_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}

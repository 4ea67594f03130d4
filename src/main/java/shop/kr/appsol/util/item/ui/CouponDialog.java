/*
 * Shows a coupon image in a dialog that only its two buttons can close. Close just dismisses. The
 * favorite button dismisses and then sends one ApiRequest with select 13 carrying the given device
 * id and target, and reports only whether any reply came back.
 */
package shop.kr.appsol.util.item.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import shop.kr.appsol.util.item.R;
import shop.kr.appsol.util.item.net.ApiRequest;

public class CouponDialog {

    private Context context;

    public CouponDialog(Context context) {
        this.context = context;
    }

    public void show(String couponImage, final int targetNo, final int targetType, final String deviceId) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.cupon_view_layout);
        dialog.setCancelable(false);
        // getInstance() returns the library's shared loader, which must be initialised before
        // displayImage is called.
        ImageLoader imageLoader = ImageLoader.getInstance();

        imageLoader.displayImage(couponImage, (ImageView) dialog.findViewById(R.id.cupon_view));

        dialog.findViewById(R.id.cupon_view_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.cupon_view_favorite).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog closes before the request is sent, so a failure message appears over
                // the screen beneath.
                dialog.dismiss();
                ApiRequest apiRequest = new ApiRequest(v.getContext());

                // The values are joined in this order: the fixed value 1, device id, target type,
                // target number, then 1 again.
                apiRequest.params.add(Integer.toString(1));
                apiRequest.params.add(deviceId);
                apiRequest.params.add(Integer.toString(targetType));
                apiRequest.params.add(Integer.toString(targetNo));
                apiRequest.params.add(Integer.toString(1));

                // The reply's contents are not read; any non-null reply counts as success and
                // shows the toast.
                if (apiRequest.request(13) == null) {
                    new MessageDialog(v.getContext()).show(R.string.error_network);
                } else {
                    Toast.makeText(v.getContext(), R.string.add_favorite, Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }
}

/*
 * Fetches popup content from the server before showing anything, then shows its image and turns a
 * tap on it into a browser or in-app page. show calls ApiRequest with select 6 and param "0"
 * synchronously. The reply's "image", "memo" and "type" supply the image URL and the linkUrl and
 * linkType fields that the click handler reads. The "not" button passes the caller's key to
 * PreferenceStore before closing.
 */
package shop.kr.appsol.util.item.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

import shop.kr.appsol.util.item.Activity_Item_Read;
import shop.kr.appsol.util.item.Activity_Store_Read;
import shop.kr.appsol.util.item.PreferenceStore;
import shop.kr.appsol.util.item.R;
import shop.kr.appsol.util.item.net.ApiRequest;

public class OpenPopupDialog {

    private Context context;
    /**
     * Set from the reply's "memo": a web address when linkType is 0, and a decimal number for
     * types 1 and 2.
     */
    private String linkUrl;
    private int linkType;

    public OpenPopupDialog(Context context) {
        this.context = context;
    }

    public void show(final String key) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.open_popup);
        dialog.setCancelable(true);

        final PreferenceStore storage = new PreferenceStore(context);

        String url = null;

        try {
            ApiRequest apiRequest = new ApiRequest(context);

            apiRequest.params.add("0");

            JSONObject response = apiRequest.request(6);

            if (response == null) {
                new MessageDialog(context).show(R.string.error_network);
                // On a null reply, or when any of the three keys is missing below, show returns
                // early and the dialog is never shown.
                return;
            } else {
                url = response.getString("image");

                linkUrl = response.getString("memo");
                linkType = response.getInt("type");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        ImageLoader imageLoader = ImageLoader.getInstance();

        ImageView render = (ImageView) dialog.findViewById(R.id.open_popup_img);

        imageLoader.displayImage(url, render);

        render.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // An empty memo, or one equal to the home-site address, falls back to opening that
                // address in a browser. This rewrites the fields, so later taps reuse the
                // fallback.
                if (linkUrl.equals("") || linkUrl.equals("http://www.home-site.example")) {
                    linkType = 0;
                    linkUrl = "http://www.home-site.example";
                }

                // Type 0 opens linkUrl with ACTION_VIEW. Types 1 and 2 pass it as an int extra
                // "no", so a memo of "42" opens that screen with no=42, while a non-numeric memo
                // throws NumberFormatException. Other types do nothing.
                if (linkType == 0) {
                    Intent browser = new Intent(Intent.ACTION_VIEW);
                    browser.setData(Uri.parse(linkUrl));
                    context.startActivity(browser);
                } else if (linkType == 1) {
                    Intent intent = new Intent(context, Activity_Store_Read.class);
                    intent.putExtra("no", Integer.valueOf(linkUrl));
                    context.startActivity(intent);
                } else if (linkType == 2) {
                    Intent intent = new Intent(context, Activity_Item_Read.class);
                    intent.putExtra("no", Integer.valueOf(linkUrl));
                    context.startActivity(intent);
                }
            }
        });

        dialog.findViewById(R.id.open_popup_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.open_popup_not).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The key is handed to setPopup before the dialog closes; the close button above
                // does not store it.
                storage.setPopup(key);
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}

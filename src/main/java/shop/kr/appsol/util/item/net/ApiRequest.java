/*
 * Sends one call to the server and parses its reply. Callers fill params, then request(select)
 * joins them into a form body, posts it through HttpPoster to the address from ServerUrl, and
 * returns the reply as a JSONObject, or null when anything fails.
 */
package shop.kr.appsol.util.item.net;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import shop.kr.appsol.util.item.R;
import shop.kr.appsol.util.item.ServerUrl;
import shop.kr.appsol.util.item.ui.MessageDialog;

public class ApiRequest extends Activity {

    private Context context;

    /**
     * Callers fill this before request(). Order matters, because the values are joined by
     * position.
     */
    public ArrayList<String> params;

    public ApiRequest(Context context) {
        this.context = context;
        this.params = new ArrayList<>();
    }

    public JSONObject request(int select) {
        try {
            StringBuffer requestBody = new StringBuffer();

            requestBody.append("select=").append(select);

            String param = "";

            // Values are joined with "$/@" between them and none after the last. With select 9,
            // ["4","abc"] gives "select=9&arg=4$/@abc", and an empty list gives "select=9&arg=".
            for (int i = 0; i < params.size(); i++) {
                param += params.get(i);
                if (i + 1 < params.size()) {
                    param += "$/@";
                }
            }

            requestBody.append("&arg=").append(param);

            Log.d("buffer", requestBody.toString());

            HttpPoster httpPoster = new HttpPoster(context);
            ServerUrl serverUrl = new ServerUrl();
            String response = httpPoster.post(serverUrl.getUrl(), requestBody.toString());

            return new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            new MessageDialog(context).show(R.string.error_network);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}

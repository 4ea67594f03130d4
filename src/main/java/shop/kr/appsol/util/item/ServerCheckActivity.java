package shop.kr.appsol.util.item;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import shop.kr.appsol.util.item.net.ApiRequest;
import shop.kr.appsol.util.item.ui.MessageDialog;

public class ServerCheckActivity extends Activity
{
	private Context context;
	
    public ServerCheckActivity(Context context)
	{
		this.context = context;
	}
	
	/** 버전 체크
	 * */
	
	public int checkVersion(String deviceId, String tel, int version)
	{
		ApiRequest apiRequest;
		// 999 marks a null reply or one that fails to parse partway (a key missing), so 0 only
		// means a reply of 0.
		int result = 0;
		
		try
		{
			apiRequest = new ApiRequest(context);
			// The order of these four params must match what request 0 expects; they are added
			// positionally.
			apiRequest.params.add(deviceId);
			apiRequest.params.add(tel);
			apiRequest.params.add(String.valueOf(version));
			apiRequest.params.add(Build.VERSION.RELEASE);
			
			JSONObject json = apiRequest.request(0);

			
			if(json != null) {
				// The dialog is shown on the caller's activity, which is finished, but execution
				// still continues and reads arg1, arg2 and arg from the same reply.
				if(json.getString("result").equals("Network_Disconnect")) {
					new MessageDialog(context).show(R.string.error_network);
					((Activity) context).finish();
				}
				
				PreferenceStore preference = new PreferenceStore(context);
				
				// Any value other than 1 turns the preference off, so a missing key throws instead
				// of defaulting.
				if(json.getInt("arg1") == 1) {
					preference.setTelOpen(true);
				}else {
					preference.setTelOpen(false);
				}
				
				if(json.getInt("arg2") == 1) {
					preference.setAllAlarm(true);
				}else {
					preference.setAllAlarm(false);
				}
				
				result = json.getInt("arg");
			}else {
				result = 999;
			}
			
		} catch (JSONException e) {e.printStackTrace(); result = 999;}
		return result;
	}
	
	/** 기기 체크
	 * */
	
	public int checkDevice(String name, String tel, String deviceId)
	{
		ApiRequest apiRequest;
		
		int result = 0;
		
		try {
			apiRequest = new ApiRequest(context);
			apiRequest.params.add(name);
			apiRequest.params.add(tel);
			apiRequest.params.add(deviceId);
			apiRequest.params.add(Build.MODEL);
			// A null reply leaves 0, which the join screen shows as a failed join.
			JSONObject json = apiRequest.request(2);
			if(json != null) {
				result = json.getInt("arg");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	/** 안드로이드 버전 체크
	 * 
	 * */
	
	public boolean isVersionSupported(int currentVersion)
	{
		ApiRequest apiRequest;
		boolean result = false;
		try {
			apiRequest = new ApiRequest(context);
			apiRequest.params.add(Build.VERSION.RELEASE);
			JSONObject json = apiRequest.request(1);
			// Succeeds only when currentVersion is at least the server's arg and the result is
			// not a disconnect; a null reply returns false.
			if(json != null && currentVersion >= json.getInt("arg")) {
				if(json.getString("result").equals("Network_Disconnect")) {
					new MessageDialog(context).show(R.string.error_network);
				}else {
					result = true;
				}
			}
		} catch (JSONException e) {e.printStackTrace();}
		return result;
	}
}

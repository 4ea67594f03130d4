/*
 * Reads and writes three app settings in one private SharedPreferences file: a popup string, a
 * phone-visibility flag and an alarm flag. Every call opens that file through the context most
 * recently passed to any constructor.
 */
package shop.kr.appsol.util.item;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
	
	/**
	 * The field is static, so constructing a new instance replaces the context for all existing
	 * instances too.
	 */
	static Context context;
	
	public PreferenceStore(Context mContext) {
		context = mContext;
	}
	
	public String getPopup() {
		SharedPreferences sharePref = context.getSharedPreferences("shop.kr.appsol.util.yjgg",Context.MODE_PRIVATE);
		// A missing value comes back as the string "null", not a Java null.
		String result = "null";
		try {
			result = sharePref.getString("PREF_POPUP", "null");
		} catch (Exception e) {}
		return result;
	}
	
	public void setPopup(String popup) {
		SharedPreferences sharePref = context.getSharedPreferences("shop.kr.appsol.util.yjgg",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePref.edit();
		editor.putString("PREF_POPUP", popup);
		// commit writes to storage synchronously before returning.
		editor.commit();
	}
	
	public void setTelOpen(boolean view) {
		SharedPreferences sharePref = context.getSharedPreferences("shop.kr.appsol.util.yjgg",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePref.edit();
		editor.putBoolean("PREF_TELOPEN", view);
		editor.commit();
	}
	
	public void setAllAlarm(boolean all) {
		SharedPreferences sharePref = context.getSharedPreferences("shop.kr.appsol.util.yjgg",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePref.edit();
		editor.putBoolean("PREF_ALLALARM", all);
		editor.commit();
	}
	
	public boolean isTelOpen() {
		// The initial true survives only if getBoolean throws; a key that was never set yields
		// false.
		boolean result = true;
		SharedPreferences sharePref = context.getSharedPreferences("shop.kr.appsol.util.yjgg",Context.MODE_PRIVATE);
		try {
			result = sharePref.getBoolean("PREF_TELOPEN", false);
		} catch (Exception e) {}
		return result;
	}
	
	public boolean isAllAlarm() {
		boolean result = true;
		SharedPreferences sharePref = context.getSharedPreferences("shop.kr.appsol.util.yjgg",Context.MODE_PRIVATE);
		try {
			// Alarms default to on when never set.
			result = sharePref.getBoolean("PREF_ALLALARM", true);
		} catch (Exception e) {}
		return result;
	}

}

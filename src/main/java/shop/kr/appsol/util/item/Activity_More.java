/*
 * Shows the settings-and-more screen. onCreate reads the device identifier, opens a
 * PreferenceStore and sends clicks from the bottom navigation bar, the menu rows and two toggles
 * to the single onClick switch. Navigation rows start other activities or open dialogs. The invite
 * row opens a share chooser and copies the share text. The two toggles store their new state
 * locally and report it through ApiRequest with the device identifier; onCreate must run before
 * any click, since the handlers use the deviceId, pushSettings and toggle fields it assigns.
 */
package shop.kr.appsol.util.item;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;
import android.widget.ToggleButton;

import shop.kr.appsol.util.item.net.ApiRequest;
import shop.kr.appsol.util.item.ui.ChangeStateDialog;
import shop.kr.appsol.util.item.ui.DropUserDialog;
import shop.kr.appsol.util.item.ui.TermsDialog;

public class Activity_More extends Activity implements View.OnClickListener {
	/**
	 * Device identifier from TelephonyManager, read once in onCreate and sent as the second
	 * parameter of each toggle request.
	 */
	private String		deviceId;
	private ToggleButton	telOpenToggle;
	private ToggleButton	alarmToggle;
	/**
	 * Local store of both toggle states; onCreate reads it to restore the toggles and each toggle
	 * click writes to it.
	 */
	private PreferenceStore	pushSettings;
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()){
			case R.id.main_home:
				// FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the front and
				// finishes the activities above it instead of stacking a new copy.
				intent = new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			break;
			case R.id.main_category:
				CategoryPopup category = new CategoryPopup(this);
				category.show();
			break;
			case R.id.main_write:
				intent = new Intent(getApplicationContext(), Activity_Item_Write.class);
				startActivity(intent);
			break;
			case R.id.main_store:
				intent = new Intent(getApplicationContext(), Activity_Store.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			break;
			case R.id.more_back_btn:
				onBackPressed();
			break;
			case R.id.more_notice:
				intent = new Intent(getApplicationContext(), Activity_Board.class);
				intent.putExtra("TITLE", "공지사항");
				startActivity(intent);
			break;
			case R.id.more_faq:
				intent = new Intent(getApplicationContext(), Activity_Board.class);
				intent.putExtra("TITLE", "FAQ");
				startActivity(intent);
			break;
			case R.id.more_qna:
				intent = new Intent(getApplicationContext(), Activity_Qna.class);
				startActivity(intent);
			break;
			case R.id.more_terms:
				new TermsDialog(this).show();
			break;
			case R.id.more_changetel:
				ChangeStateDialog changeTelDialog = new ChangeStateDialog(this);
				// One dialog class serves both rows; the int passed to show picks the variant, 0
				// here and 1 for the device row.
				changeTelDialog.show(0);
			break;
			case R.id.more_changediv:
				ChangeStateDialog changeDeviceDialog = new ChangeStateDialog(this);
				changeDeviceDialog.show(1);
			break;
			case R.id.more_invite:
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				String title = getResources().getString(R.string.app_name);
				intent.putExtra(Intent.EXTRA_SUBJECT, title +"\n");
				// The link is built from getPackageName(), so the shared text always points at the
				// package that is running.
				String shareText = getResources().getString(R.string.share_text) +"\nhttp://market.android.com/details?id=" +getPackageName();
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.share_title));
				ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// Only the share_text string goes to the clipboard, without the link appended for
				// the chooser, and the toast shows before the chooser opens.
				cm.setPrimaryClip(ClipData.newPlainText("label", getResources().getString(R.string.share_text)));
				Toast.makeText(this, "클립보드에 저장되었습니다.", Toast.LENGTH_SHORT).show();
				startActivity(chooser);
			break;
			case R.id.more_drop:
				new DropUserDialog(this).show();
			break;
			case R.id.tel_open:
				// A ToggleButton flips its checked state before it calls the click listener, so
				// isChecked here already holds the state the user chose.
				if(telOpenToggle.isChecked()){
					telOpenToggle.setChecked(true);
					pushSettings.setTelOpen(true);
					// Each toggle sends request code 9 with three parameters: a selector (2 for
					// this toggle, 3 for the alarm toggle), the device id, then 1 for on or 0 for
					// off.
					ApiRequest api = new ApiRequest(this);
					api.params.add("2");
					api.params.add(deviceId);
					api.params.add("1");
					api.request(9);
				}else{
					telOpenToggle.setChecked(false);
					pushSettings.setTelOpen(false);
					ApiRequest api = new ApiRequest(this);
					api.params.add("2");
					api.params.add(deviceId);
					api.params.add("0");
					api.request(9);
				}
			break;
			case R.id.all_alarm:
				if(alarmToggle.isChecked()){
					alarmToggle.setChecked(true);
					// As with tel_open, the preference is written before the request is made, so
					// the local state is updated even if the request does not go through.
					pushSettings.setAllAlarm(true);
					ApiRequest api = new ApiRequest(this);
					api.params.add("3");
					api.params.add(deviceId);
					api.params.add("1");
					api.request(9);
				}else{
					alarmToggle.setChecked(false);
					pushSettings.setAllAlarm(false);
					ApiRequest api = new ApiRequest(this);
					api.params.add("3");
					api.params.add(deviceId);
					api.params.add("0");
					api.request(9);
				}
			break;
			case R.id.powered_by_appsol:
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example"));
				startActivity(intent);
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); this.setContentView(R.layout.activity_more);
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = telephonyManager.getDeviceId();
		pushSettings = new PreferenceStore(this);
		findViewById(R.id.main_home).setOnClickListener(this);
		findViewById(R.id.main_category).setOnClickListener(this);
		findViewById(R.id.main_write).setOnClickListener(this);
		findViewById(R.id.main_store).setOnClickListener(this);
		findViewById(R.id.main_more).setOnClickListener(this);
		findViewById(R.id.more_back_btn).setOnClickListener(this);
		findViewById(R.id.more_notice).setOnClickListener(this);
		findViewById(R.id.more_faq).setOnClickListener(this);
		findViewById(R.id.more_qna).setOnClickListener(this);
		findViewById(R.id.more_terms).setOnClickListener(this);
		findViewById(R.id.more_changetel).setOnClickListener(this);
		findViewById(R.id.more_changediv).setOnClickListener(this);
		findViewById(R.id.more_sleeptime).setOnClickListener(this);
		findViewById(R.id.more_invite).setOnClickListener(this);
		findViewById(R.id.more_version).setOnClickListener(this);
		findViewById(R.id.more_drop).setOnClickListener(this);
		findViewById(R.id.powered_by_appsol).setOnClickListener(this);
		telOpenToggle = (ToggleButton) findViewById(R.id.tel_open);
		alarmToggle = (ToggleButton) findViewById(R.id.all_alarm);
		telOpenToggle.setOnClickListener(this);
		alarmToggle.setOnClickListener(this);
		// setChecked does not call the OnClickListener, so restoring the stored states sends no
		// request.
		telOpenToggle.setChecked(pushSettings.isTelOpen());
		alarmToggle.setChecked(pushSettings.isAllAlarm());
		
	}
}

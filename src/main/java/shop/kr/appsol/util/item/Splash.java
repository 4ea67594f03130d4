/*
 * Starts the app. It configures the shared image loader once, then on every resume checks the
 * device's registration and app version through memberRegistry. The result leads to the main
 * screen, a sign-up form, an update prompt or an exit dialog. The sign-up form needs the typed
 * number to match the SIM line number, a name of at least three characters and both boxes ticked
 * before it registers the device and starts RegistrationIntentService. The telAuthorized flag
 * carries the number check between the form's listeners.
 */
package shop.kr.appsol.util.item;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import shop.kr.appsol.util.yjgg.GcmService.RegistrationIntentService;
import shop.kr.appsol.util.item.ui.MessageDialog;

/**
 * Splash Activity
 * @category App Start
 * @category Registered device check
 */
public class Splash extends Activity {

	TelephonyManager telephonyManager;
	MessageDialog messageHelper;
	ServerCheckActivity memberRegistry;
	PackageInfo packageInfo;
	boolean telAuthorized = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// 0. image loader
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.threadPriority(3)
				.diskCacheSize(52428800) // 50 Mb
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(getCacheDir()))
				.tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO)
				.build();
		// Init must come before any displayImage call, such as BannerAdapter's. Both caches are
		// then emptied, so every launch downloads images afresh. Queued images load newest first
		// (LIFO), and disk files are named by the MD5 of their URL.
		ImageLoader.getInstance().init(config);
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();

		// 1. find PackageInfo
		try {
			// If the lookup fails, packageInfo stays null; checkUserStatus fetches the version
			// itself instead of using this field.
			packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// 2. getSystemService
		telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);

		// 3. Message Dialog for Warning and Confirm
		messageHelper = new MessageDialog(this);

		// 4. Server Check
		memberRegistry = new ServerCheckActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, so each return to this screen repeats the check and any of
		// its dialogs.
		checkUserStatus();
	}

	/**
	 * Check Google Play APK
	 * @return true if Google Play services are available
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if(resultCode != ConnectionResult.SUCCESS) {
			if(apiAvailability.isUserResolvableError(resultCode)) {
				// Only errors the user can resolve get Google's error dialog; in either failure
				// case RegistrationIntentService is not started.
				apiAvailability.getErrorDialog(this, resultCode, 9000).show();
			}
			return false;
		}
		return true;
	}

	/**
	 * Connect to server to;
	 * Check user's device id is registered.
	 * Check user has correct version.
	 * Check app current version-up status.
	 */
	private void checkUserStatus() {
		try {
			// 1. Check Version
			int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			// A null line number is sent as "". The leading +82 becomes 0, so "+8210…" becomes
			// "010…".
			String lineNumber = telephonyManager.getLine1Number();
			// 2. Check Current Status
			int result = memberRegistry.checkVersion(telephonyManager.getDeviceId(), lineNumber == null ? "" : lineNumber.replace("+82", "0"), currentVersion);
			// 3. Process by Current Status Check
			if(result == 999) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("알림");
				builder.setMessage(R.string.error_network).setCancelable(false);
				builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
				builder.show();
			} else {
				// A result of 0 means the device is unregistered, so the sign-up form replaces the
				// layout. Any other result starts RegistrationIntentService when Play services are
				// available.
				if(result == 0) {
					showJoinScreen();
				} else {
					if(checkPlayServices()) {
						Intent intent = new Intent(this.getApplicationContext(), RegistrationIntentService.class);
						startService(intent);
					}
				}

				// 4. Check User's Version is up-to-date
				if(!memberRegistry.isVersionSupported(currentVersion)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("알림");
					builder.setMessage(R.string.app_update).setCancelable(false);
					builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setData(Uri.parse("market://details?id=" + getPackageName()));
							startActivity(intent);
							finish();
						}
					});
					builder.show();
				} else if(telephonyManager.getLine1Number() == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("알림");
					builder.setMessage(R.string.null_tel).setCancelable(false);
					builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
					builder.show();
				} else if(result != 0) {
					startActivity(new Intent(Splash.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Show Join Screen for Empty DeviceID in server
	 */
	private void showJoinScreen() {
		// The form replaces the splash layout in the same activity. A later resume with result 0
		// rebuilds the form and clears what was typed.
		setContentView(R.layout.activity_join);
		final CheckBox termsCheck = (CheckBox)findViewById(R.id.terms_check);
		final CheckBox pushCheck = (CheckBox)findViewById(R.id.push_check);
		final TextView authButton = (TextView)findViewById(R.id.join_auth_btn);
		final TextView agreeButton = (TextView)findViewById(R.id.join_agree_btn);
		final TextView changeNumberButton = (TextView)findViewById(R.id.join_change_number);
		final TextView changeDeviceButton = (TextView)findViewById(R.id.join_chang_device);
		final EditText telText = (EditText)findViewById(R.id.join_tel_text);
		final EditText nameText = (EditText)findViewById(R.id.join_name_text);

		new MessageDialog(this).show(R.string.alert_join);

		telText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { telAuthorized = false; }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		authButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check compares against the SIM number with +82 turned into 0, so the user
				// must type the domestic form, such as "010…" rather than "+8210…".
				if(telText.getText().toString().equals(telephonyManager.getLine1Number().replace("+82", "0"))) {
					telAuthorized = true;
					messageHelper.show(R.string.tel_auth_success);
				} else {
					messageHelper.show(R.string.tel_auth_fail);
				}
			}
		});

		agreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!telAuthorized) { messageHelper.show(R.string.tel_auth_error); return; }
				// Names shorter than three characters are rejected, so "AB" fails while "ABC"
				// passes.
				if(nameText.getText().toString().equals("") || nameText.getText().toString().length() < 3) {
					messageHelper.show(R.string.name_error);
					return;
				}
				// Both boxes must be ticked; otherwise the checkbox error shows and nothing is
				// sent.
				if(termsCheck.isChecked() && pushCheck.isChecked()) {
					// A return of 1 counts as success. Any other value shows the name-failure
					// popup and leaves the form open for another try.
					if(memberRegistry.checkDevice(nameText.getText().toString(),
							telephonyManager.getLine1Number().replace("+82", "0"),
							telephonyManager.getDeviceId()) == 1) {
						if(checkPlayServices()) {
							Intent intent = new Intent(getApplicationContext(), RegistrationIntentService.class);
							startService(intent);
						}
						LayoutInflater layoutInflater = getLayoutInflater();
						View pView = layoutInflater.inflate(R.layout.popup_single, null);
						final PopupWindow pWindow = new PopupWindow();
						pWindow.setContentView(pView);
						pWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
						pWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
						pWindow.setTouchable(true); // Touchable
						pWindow.setFocusable(true); // Focusable
						pWindow.setOutsideTouchable(true); // Touch outside.
						View layout = getWindow().getDecorView();
						// The popup is anchored to bgLayout, so the join layout has to contain a
						// view with that id.
						pWindow.showAtLocation((View) layout.findViewById(R.id.bgLayout), Gravity.CENTER, 0, 0);
						TextView popupMessage = (TextView)pView.findViewById(R.id.popup_message);
						// The typed name is placed before the success text.
						popupMessage.setText(nameText.getText() + getResources().getString(R.string.join_success));
						pView.findViewById(R.id.popup_btn).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The popup is dismissed before the activity finishes, so the
								// window does not outlive it. The main screen starts first, then
								// the splash closes.
								pWindow.dismiss();
								startActivity(new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
								finish();
							}
						});
					} else {
						LayoutInflater layoutInflater = getLayoutInflater();
						View pView = layoutInflater.inflate(R.layout.popup_single, null);
						final PopupWindow pWindow = new PopupWindow();
						pWindow.setContentView(pView);
						pWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
						pWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
						pWindow.setTouchable(true); // Touchable
						pWindow.setFocusable(true); // Focusable
						pWindow.setOutsideTouchable(true); // Touch outside.
						View layout = getWindow().getDecorView();
						pWindow.showAtLocation((View) layout.findViewById(R.id.bgLayout), Gravity.CENTER, 0, 0);
						TextView popupMessage = (TextView)pView.findViewById(R.id.popup_message);
						popupMessage.setText(R.string.join_name_fail);
						pView.findViewById(R.id.popup_btn).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Only the popup closes, so the user can fix the name and press
								// agree again.
								pWindow.dismiss();
							}
						});
					}
				} else
					messageHelper.show(R.string.checkbox_error);
			}
		});

		changeNumberButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		changeDeviceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
	}
}

/*
 * Lists the user's questions and their replies and lets the user post a new one from a popup. Each
 * onResume calls loadList, which fetches the entries with request code 8 and the device
 * identifier, fills a fresh QnaAdapter and wires the write and back buttons. A successful post
 * reloads the list the same way.
 */
package shop.kr.appsol.util.item;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import shop.kr.appsol.util.item.net.ApiRequest;
import shop.kr.appsol.util.item.ui.MessageDialog;

public class Activity_Qna extends Activity {
	private ListView	listView;
	private QnaAdapter	adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); this.setContentView(R.layout.activity_qna);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadList();
	}
	
	private void loadList(){
	final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		JSONObject json;
		listView = (ListView) findViewById(R.id.qna_listview);
		TextView emptyView = (TextView) findViewById(R.id.qna_empty);
		// The empty view shows whenever the adapter holds no entries, including after a network
		// failure.
		listView.setEmptyView(emptyView);
		adapter = new QnaAdapter();
		
		try {
			ApiRequest api = new ApiRequest(this);
			api.params.add("0");
			api.params.add(telephonyManager.getDeviceId());
			json = api.request(8);
			if(json == null){
				new MessageDialog(this).show(R.string.error_network);
			}else{
				// Entries arrive as flat keys indexed by position: for cnt 2 the code reads no0,
				// memo0, date0, r_memo0, r_date0, then the same keys ending in 1. A missing key
				// throws JSONException, which ends the loop but keeps the entries already added.
				for(int i=0; i < json.getInt("cnt"); i++){
					adapter.addEntry(new QnaItem(json.getInt("no" +i), json.getString("memo" +i), json.getString("date" +i), json.getString("r_memo" +i), json.getString("r_date" +i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	// Set after the try block, so a partial or empty adapter still replaces the previous one.
	listView.setAdapter(adapter);
	findViewById(R.id.qna_write).setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			View layout = getLayoutInflater().inflate(R.layout.popup_qna_wirte, null);
			final PopupWindow popup = new PopupWindow();
			popup.setContentView(layout);
			popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popup.setTouchable(true);
			popup.setFocusable(true);
			popup.update();
			
			popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
			
			final EditText text = (EditText) layout.findViewById(R.id.qna_write_edittext);
			
			layout.findViewById(R.id.qna_write_cancel).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popup.dismiss();
					
				}
			});
			
			layout.findViewById(R.id.qna_write_ok).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Needs more than five characters, so a question of exactly five characters
					// gets write_length_error.
					if(text.getText().length() > 5){
						ApiRequest api = new ApiRequest(getApplicationContext());
						api.params.add("2");
						api.params.add(telephonyManager.getDeviceId());
						api.params.add(text.getText().toString());
						api.request(8);
						
						popup.dismiss();
						// Calling onResume runs loadList again, which refetches the list so the
						// new question shows and binds these listeners again.
						Activity_Qna.this.onResume();
					}else{
						new MessageDialog(v.getContext()).show(R.string.write_length_error);
					}
				}
			});
		}
	});
	
	findViewById(R.id.qna_back).setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();	
		}
	});
	}
}

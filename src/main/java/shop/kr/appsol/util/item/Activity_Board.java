/*
 * Shows a board screen whose heading comes from the TITLE extra of the launching intent. onCreate
 * sends that title as the only parameter of API request 7 and fills a BoardAdapter with one entry
 * per returned record, then attaches the adapter to the list. A null response shows an error
 * dialog and leaves the list empty, and the back button finishes the activity.
 */
package shop.kr.appsol.util.item;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import shop.kr.appsol.util.item.net.ApiRequest;
import shop.kr.appsol.util.item.ui.MessageDialog;

public class Activity_Board extends Activity{
	private String title;
	private ListView listView;
	private BoardAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_board);
		Intent data = getIntent();
		title = data.getStringExtra("TITLE");
		
		TextView title_text = (TextView)findViewById(R.id.board_title);
		title_text.setText(title);
		
		listView = (ListView)findViewById(R.id.board_listview);
		adapter = new BoardAdapter();
		
		ArrayList<BoardItem> list = new ArrayList<BoardItem>();
		JSONObject info;
		try{
			ApiRequest req = new ApiRequest(this);
			req.params.add(title);
			info = req.request(7);
			if(info == null){
				MessageDialog msg = new MessageDialog(this);
				msg.show(R.string.error_board);
			}else{
				// The reply is flat: cnt gives the record count and record i sits under title<i>
				// and memo<i>, so cnt 2 reads title0/memo0 and then title1/memo1.
				for(int i=0; i<info.getInt("cnt");i++){	
					adapter.addItem(new BoardItem(info.getString("title"+i),
												  info.getString("memo"+i)));
				}
			}
		}catch(JSONException e){
			// A missing key ends the loop here, but the adapter is still attached below with
			// whatever entries were read before the failure.
			e.printStackTrace();
		}
		
		listView.setAdapter(adapter);
		
		findViewById(R.id.board_back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				finish();
			}
		});
	}
}

/*
 * Shows search results for a keyword with a top banner and an auto-rotating banner pager. The
 * keyword comes from the intent extra "text" and the search box can replace it. Each onResume
 * refetches both banners and restarts the result grid from offset zero, and scrolling to the
 * bottom loads the next page. A BannerRotator thread advances the pager every two seconds;
 * loadBannerPager starts it on resume and onPause interrupts it, so the two calls must stay
 * paired. The swipe listener, the rotator and the page dots all share bannerIndex.
 */
package shop.kr.appsol.util.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import shop.kr.appsol.util.item.net.ApiRequest;
import shop.kr.appsol.util.item.ui.MessageDialog;

public class Activity_Search extends Activity implements View.OnClickListener{
	private ArrayList<BannerItem>	banners;
	/**
	 * Current pager page. Swipes and the rotator write it, and it picks the highlighted dot when
	 * the pager is rebuilt.
	 */
	int						bannerIndex=0;
	private Thread			bannerThread;
	private GridView		itemGrid;
	private ItemGridAdapter	resultAdapter;
	private ScrollView		scrollView;
	private ViewPager		bannerPager;
	private EditText		searchBox;
	private String			keyword;
	/**
	 * loadTopBanner overwrites this with the last banner's uri; the click handler treats it as an
	 * address, or as an item number for types 1 and 2.
	 */
	private String			bannerUrl = "http://www.mall.example/";
	/**
	 * 0 opens bannerUrl in a browser, 1 a store page and 2 an item page; any other value makes the
	 * top banner click do nothing.
	 */
	private int	bannerType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); this.setContentView(R.layout.activity_search);
		
		findViewById(R.id.main_home).setOnClickListener(this);
		findViewById(R.id.main_category).setOnClickListener(this);
		findViewById(R.id.main_write).setOnClickListener(this);
		findViewById(R.id.main_store).setOnClickListener(this);
		findViewById(R.id.main_more).setOnClickListener(this);
		findViewById(R.id.search_back_btn).setOnClickListener(this);
		
		searchBox = (EditText) findViewById(R.id.search_searchbox);
		
		Intent intent = getIntent();
		// Null if the extra is absent; it is added as is to the request in the loadResults call
		// that onResume makes.
		keyword = intent.getStringExtra("text");
		
		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_SEARCH:
					// Spaces are stripped only for this check, so at least two non-space
					// characters are needed, while keyword keeps the text as typed.
					if (searchBox.getText().toString().replace(" ", "").length() > 1) {
						keyword = searchBox.getText().toString();
						resetGrid();
						InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						m.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
			        }else{
						new MessageDialog(v.getContext()).show(R.string.search_text_error);
			        }
				}
				// Returns true for every action id, not only IME_ACTION_SEARCH.
				return true;
			}
		});
		
		itemGrid = (GridView) findViewById(R.id.item_grid);
		scrollView = (ScrollView) findViewById(R.id.list_view);
		scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				// diff is the largest scrollY possible: the child's height minus the inner visible
				// height, floored at 0. A 2000 px child in an 800 px view with 50 px padding at
				// top and bottom gives 2000 - 700 = 1300.
				int diff = Math.max(0, scrollView.getChildAt(0).getHeight() - (scrollView.getHeight() - scrollView.getPaddingBottom() - scrollView.getPaddingTop()));
                if(diff == scrollView.getScrollY()){
                	// The limit holds the cnt of the last response, so another page is fetched
                	// only when that response had exactly 15 results.
                	if(resultAdapter.getLimit() == 15){
                		loadResults();
                	}
                }
			}
		});
		
		
	}
	
	private void resetGrid(){
		// A new adapter has count 0, so the loadResults call that follows asks for offset 0.
		resultAdapter = new ItemGridAdapter(this);
		itemGrid.setAdapter(resultAdapter);
		loadResults();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Interrupting ends the rotator loop, and onResume starts a new thread through
		// loadBannerPager.
		bannerThread.interrupt();
		bannerThread = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadTopBanner();
		loadBannerPager();
		resetGrid();
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()){
			case R.id.main_home:
				intent = new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			break;
			case R.id.main_category:
				CategoryPopup category = new CategoryPopup(this);
				category.show();
			break;
			case R.id.main_write:
				intent = new Intent(getApplicationContext(), Activity_Item_Write.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			break;
			case R.id.main_store:
				intent = new Intent(getApplicationContext(), Activity_Store.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			break;
			case R.id.main_more:
				intent = new Intent(getApplicationContext(), Activity_More.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			break;
			case R.id.search_back_btn:
				onBackPressed();
			break;
		}
	}
	  
	private void loadTopBanner() {
		  JSONObject json;
		  String src = null;
		  try {
			ApiRequest api = new ApiRequest(this);
			api.params.add("0");
			json = api.request(5);
			if(json == null){
				new MessageDialog(this).show(R.string.error_network);
			}else{
				// Each pass overwrites src, bannerUrl and bannerType, so only the last entry is
				// shown. With cnt 0, src stays null and the url and type keep their earlier
				// values.
				for(int i=0; i < json.getInt("cnt"); i++){
					src = json.getString("image" +i);
					bannerUrl = json.getString("uri" +i);
					bannerType = json.getInt("type" +i);
					}
				
				ImageLoader imageLoader = ImageLoader.getInstance();
				ImageView img = (ImageView) findViewById(R.id.top_banner);
				imageLoader.displayImage(src, img);
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// An empty url or the mall address is turned into a browser open of the
						// mall address.
						if(bannerUrl.equals("") || bannerUrl.equals("http://mall.example")){
							bannerType = 0;
							bannerUrl = "http://mall.example";
						}
						
						if(bannerType == 0){
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(bannerUrl));
							startActivity(intent);
						}else if(bannerType == 1){
							Intent intent = new Intent(getApplicationContext(), Activity_Store_Read.class);
							// Types 1 and 2 need bannerUrl to hold a decimal integer, or
							// Integer.valueOf throws NumberFormatException.
							intent.putExtra("no", Integer.valueOf(bannerUrl));
							startActivity(intent);
						}else if(bannerType == 2){
							Intent intent = new Intent(getApplicationContext(), Activity_Item_Read.class);
							intent.putExtra("no", Integer.valueOf(bannerUrl));
							startActivity(intent);
							
						}
						
					}
				});
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}		  
	}
	
	private void loadResults(){
		JSONObject json;
		try {
			findViewById(R.id.search_empty).setVisibility(View.GONE);
			
			ApiRequest api = new ApiRequest(this);
			// Parameters in order are 1, 0, the keyword, and the offset, which is the number of
			// items already in the adapter.
			api.params.add(Integer.toString(1));
			api.params.add(Integer.toString(0));
			api.params.add(keyword);
			api.params.add(Integer.toString(resultAdapter.getCount()));
			
			json = api.request(3);
			if(json == null){
				new MessageDialog(this).show(R.string.error_network);
			}else{
				resultAdapter.setLimit(json.getInt("cnt"));
				// The start index is worked out before the new items are added: with 15 items
				// present and cnt 15 it becomes 30.
				resultAdapter.setStartIndex(resultAdapter.getCount() + json.getInt("cnt"));
				
				for(int i=0; i < json.getInt("cnt"); i++){
			    	resultAdapter.addItem(new ProductItem(json.getInt("no" +i), json.getString("name" +i), json.getString("img" +i)));
				}
				resultAdapter.notifyDataSetChanged();
				// The grid is resized only when items arrived. With cnt 0 the empty view is shown
				// again; it was set to GONE at the start of this call.
				if(json.getInt("cnt") > 0){
					setGridHeight(itemGrid, 3);
				}else if(json.getInt("cnt") == 0){
					findViewById(R.id.search_empty).setVisibility(View.VISIBLE);
				}
				
				
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	private void loadBannerPager(){
		  JSONObject json;
		  // A new list on every call. If the request fails it stays empty or partial, and the
		  // pager and dots are built from whatever was read.
		  banners = new ArrayList<BannerItem>();
		  try {
			ApiRequest api = new ApiRequest(this);
			api.params.add("1");
			json = api.request(5);
			if(json == null){
				new MessageDialog(this).show(R.string.error_network);
			}else{
				for(int i=0; i < json.getInt("cnt"); i++){
					banners.add(new BannerItem(json.getString("image" +i), json.getString("uri" +i), json.getInt("type" +i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		  
		  
		bannerPager = (ViewPager) findViewById(R.id.banner_pager);
		BannerAdapter bannerAdapter = new BannerAdapter(getLayoutInflater());
		bannerAdapter.setItems(banners);
		bannerPager.setAdapter(bannerAdapter);
		bannerPager.setCurrentItem(bannerIndex);
		LinearLayout bannerSlot = (LinearLayout) findViewById(R.id.banner_slot);
		if(bannerSlot.getChildCount() > 0){
			// Removes the dots from an earlier resume so they are not added twice.
			bannerSlot.removeAllViews();
		}
		if(banners.size() > 0){
			float density = getResources().getDisplayMetrics().density;
			// Ten density-independent pixels turned into pixels, such as 20 px at density 2.0;
			// every dot shares this one LayoutParams object.
			int margin = Math.round(10*density);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.rightMargin = margin;
			for(int i=0; i<banners.size(); i++){
				ImageView image = new ImageView(this);
				image.setLayoutParams(lp);
				if(i == bannerIndex){
					image.setBackgroundResource(R.drawable.page_select);
				}else{
					image.setBackgroundResource(R.drawable.page_not);
				}
				// Fixed ids of 10000 + i let onPageSelected find each dot by position without
				// keeping references.
				image.setId(10000 + i);
				bannerSlot.addView(image);
			}
		}
		bannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for(int i=0; i<banners.size(); i++){
					ImageView image = (ImageView) findViewById(10000 + i);
					if(i == position){
						// Storing the position makes the rotator carry on from the page the user
						// swiped to.
						bannerIndex = position;
						image.setBackgroundResource(R.drawable.page_select);
					}else{
						image.setBackgroundResource(R.drawable.page_not);
					}
				}
			}
	        public void onPageScrollStateChanged(int arg0) {}
	        public void onPageScrolled(int arg0, float arg1, int arg2) {}
	    });
		
		BannerRotator bannerRotator = new BannerRotator();
		bannerThread = new Thread(bannerRotator);
		bannerThread.start();
	}
	
	class BannerRotator implements Runnable{
		@Override
		public void run() {
			try {
				while(! Thread.currentThread().isInterrupted()){
					// An interrupt during this sleep throws InterruptedException, which leaves the
					// loop and ends the thread.
					Thread.sleep(2000);
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The pager and the index (also set on swipes, the list on resume) are
							// only touched on the UI thread, hence the post.
							bannerIndex++;
							// Wraps around: with three banners, index 2 goes to 3 and resets to 0.
							// With no banners it also resets to 0.
							if(bannerIndex >= banners.size()) bannerIndex = 0;
							bannerPager.setCurrentItem(bannerIndex);
						}
					});
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sets the grid's height so all its rows fit, giving each row the measured height of the first
	 * item. It calls getView(0), so the adapter must hold at least one item; loadResults ensures
	 * this by calling it only when cnt is positive.
	 */
	public void setGridHeight(GridView list, int num){
        // 그리드의 어댑터를 가져옵니다.
        ListAdapter adapter = list.getAdapter();
        // 없는 경우 종료
        if (adapter == null) return;
        
        // 아이템의 총 갯수
        int count = adapter.getCount();
        int height = 0;
        int itemHeight = 0;
        // 1개의 아이템 뷰
        View item = adapter.getView(0, null, list);
        // 아이템뷰의 크기를 측정
        item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // 측정된 사이즈를 받아옴
        itemHeight = item.getMeasuredHeight();
        
        // 아이템의 갯수가 넘버링 수보다 많은경우
        if(count > num){
            // 아이템의 총 갯수 / 넘버링 수를 나눔
            double result = (double)count/(double)num;
            int rows = (int) result;
            // 나눈 값이 소수점인 경우에 자연수로 만들고 +1을 함
            if( result % 1 != 0) {
                rows++;
            }
            // 한개의 아이템뷰의 크기를 가져옴
            height = itemHeight;
            // 올림된 자연수 * 한개의 아이템 뷰의 크기
            height = rows * height;
        // 아이템의 갯수가 넘버링 수보다 적거나 같은 경우
        }else{
            // With count up to num every item fits in one row, so the height is one item's height.
            height = itemHeight;
        }
        
        ViewGroup.LayoutParams params = list.getLayoutParams();
        // 구해진 height 값을 GridView 의 height 값으로~
        params.height = height;
        list.setLayoutParams(params);
    }
}

/*
 * Runs a search screen that takes its query text and category from the launching intent and loads
 * results page by page into a three-column item grid inside a scroll view, with two banner areas
 * above it. onResume fetches the single top banner, rebuilds the swipeable banner pager with its
 * dot indicators and starts a background slider thread, then resets the grid and loads the first
 * page. onPause interrupts that thread. More pages load when the scroll view reaches its bottom,
 * and a keyboard search resets the grid. Bottom-bar and back buttons are routed through onClick.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnScrollChangedListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import shop.kr.appsol.util.item.net.ApiRequest;
import shop.kr.appsol.util.item.ui.MessageDialog;

public class Activity_Category_Search extends Activity implements OnClickListener {
	private EditText searchBox;
	private String searchText;
	private int category;
	private ItemGridAdapter resultAdapter;
	private GridView itemGrid;
	private ScrollView scrollView;
	
	private ViewPager bannerPager;
	private Thread sliderThread;
	private ArrayList<BannerItem> banners;
	/**
	 * Current pager page, shared by the dot indicators, the page-change listener and the slider;
	 * it survives pause and resume, so the pager reopens on the same page.
	 */
	int bannerIndex = 0;
	private int bannerType;
	/**
	 * Tap target of the top banner, overwritten by loadTopBanner and read together with bannerType
	 * when the banner is tapped.
	 */
	private String bannerUri = "http://banner.example/";
	
	/**
	 * A new adapter starts with a count of zero, so the paging offset that loadItems sends also
	 * restarts from the first row.
	 */
	private void initGrid(){
		resultAdapter = new ItemGridAdapter(this);
		itemGrid.setAdapter(resultAdapter);
		loadItems();
	}
	
	private void loadItems(){
		try {
			JSONObject data;
			// Hidden first, so the empty message only reappears when this batch returns no rows.
			findViewById(R.id.search_empty).setVisibility(View.GONE);
			ApiRequest req = new ApiRequest(this);
			req.params.add(Integer.toString(2));
			req.params.add(Integer.toString(0));
			req.params.add(searchText);
			req.params.add(Integer.toString(category));
			// The current item count is the paging offset, so each call asks for the rows after
			// those already shown.
			req.params.add(Integer.toString(resultAdapter.getCount()));
			data = req.request(3);
			if(data == null){
                MessageDialog msg = new MessageDialog(this);
                msg.show(R.string.error_network);
            }else{		
            	// The batch size is stored as the limit, and the scroll listener in onCreate only
            	// requests another page while that value is 15, so a shorter batch ends paging.
            	resultAdapter.setLimit(data.getInt("cnt"));
            	resultAdapter.setStartIndex(resultAdapter.getCount()+data.getInt("cnt"));
            	for(int i=0; i<data.getInt("cnt");i++){	
					resultAdapter.addItem(new ProductItem(data.getInt("no"+i),
														  data.getString("name"+i),
														  data.getString("img"+i)));
				}
            	resultAdapter.notifyDataSetChanged();
            	if(data.getInt("cnt")>0){
					// Sized only when rows arrived, because fitGridHeight measures adapter item 0
					// and sets the grid height by hand to cover all rows.
					fitGridHeight(itemGrid, 3);
				}else if(data.getInt("cnt") == 0){
					findViewById(R.id.search_empty).setVisibility(View.VISIBLE);
				}
            }
		} catch (JSONException e) {e.printStackTrace();}
	}
	
	private void loadTopBanner(){
		try {
			JSONObject data;
			String url = null;
			ApiRequest req = new ApiRequest(this);
			req.params.add("0");
			data = req.request(5);
			if(data == null){
				MessageDialog msg = new MessageDialog(this);
				msg.show(R.string.error_network);
			}else{
				// Each entry overwrites url, bannerUri and bannerType, so only the last one is
				// displayed; with cnt 0, url stays null.
				for(int i=0; i<data.getInt("cnt");i++)	{					
					url = data.getString("image"+i);
					bannerUri = data.getString("uri"+i);
					bannerType = data.getInt("type"+i);
				}
				ImageLoader imageLoader = ImageLoader.getInstance();
				ImageView iv = (ImageView)findViewById(R.id.top_banner);
				imageLoader.displayImage(url, iv);
				iv.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// An empty or default target falls back to opening the default address in
						// a browser. Types 1 and 2 parse the target as a number and pass it as the
						// no extra to the store or item page, and any other type does nothing.
						if(bannerUri.equals("") || bannerUri.equals("http://banner.example")){
							bannerType = 0;
							bannerUri = "http://banner.example";
						}if(bannerType == 0){
							Intent intent = new Intent(Intent.ACTION_VIEW);
				            intent.setData(Uri.parse(bannerUri));
				            startActivity(intent);
						}else if(bannerType == 1){
							Intent in = new Intent(getApplicationContext(), Activity_Store_Read.class);
			                in.putExtra("no", Integer.valueOf(bannerUri));
			                startActivity(in);
						}else if(bannerType == 2){
							Intent in = new Intent(getApplicationContext(), Activity_Item_Read.class);
			                in.putExtra("no", Integer.valueOf(bannerUri));
			                startActivity(in);
						}
					}
                });
			}
		} catch (JSONException e) {e.printStackTrace();}	
	}
	
	private void loadBanners(){
		// A fresh list on each call; after a null response or a JSON error the pager below is
		// still built, possibly with no pages.
		banners = new ArrayList<BannerItem>();
		try {
			JSONObject data;
			ApiRequest req = new ApiRequest(this);
			req.params.add("1");
			data = req.request(5);
			if(data == null){
				MessageDialog msg = new MessageDialog(this);
				msg.show(R.string.error_network);
			}else{
				for(int i=0; i<data.getInt("cnt");i++)	{					
					banners.add(new BannerItem(data.getString("image"+i),
								data.getString("uri"+i),
								data.getInt("type"+i)));
				}
			}
		} catch (JSONException e) {e.printStackTrace();}	
		
		bannerPager = (ViewPager)findViewById(R.id.banner_pager);
		BannerAdapter bannerAdapter = new BannerAdapter(getLayoutInflater());
		bannerAdapter.setItems(banners);
		bannerPager.setAdapter(bannerAdapter);
		bannerPager.setCurrentItem(bannerIndex);
		
		LinearLayout slot = (LinearLayout)findViewById(R.id.banner_slot);
		// Indicators are rebuilt on every call, once per resume, so the old dots are cleared first
		// to avoid duplicates.
		if(slot.getChildCount()>0)
			slot.removeAllViews();
		if(banners.size()>0){
			final float scale = getResources().getDisplayMetrics().density;
			// 10 dp in pixels: density 1.5 gives Math.round(15.0) = 15 px of right margin after
			// each dot.
			int px = Math.round(10 * scale);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.rightMargin = px;
			for(int i=0; i<banners.size(); i++){
				ImageView tmp = new ImageView(this);
				tmp.setLayoutParams(params);
				if(i==bannerIndex){
					tmp.setBackgroundResource(R.drawable.page_select);
				}else
					tmp.setBackgroundResource(R.drawable.page_not);
				// Dot i gets id 10000 + i so that onPageSelected can find it again with
				// findViewById.
				tmp.setId(10000+i);
				slot.addView(tmp);
			}
		}
		bannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int arg0) {}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageSelected(int position) {
				// Highlights the selected dot, resets all the others, and records the position so
				// the slider continues from a page the user swiped to.
				for(int i=0; i<banners.size(); i++){
					ImageView tmp = (ImageView)findViewById(10000+i);
					if(i==position){
						bannerIndex = position;
						tmp.setBackgroundResource(R.drawable.page_select);
					}else
						tmp.setBackgroundResource(R.drawable.page_not);
				}
			}
		});
		
		// A new thread is started on each call; onPause interrupts it and drops the reference, and
		// the next onResume starts another.
		BannerAutoSlider slider = new BannerAutoSlider();
		sliderThread = new Thread(slider);
		sliderThread.start();
	}
	
	/**
	 * Sets the grid height to rows × the measured height of item 0, where rows is items ÷ columns
	 * rounded up with a minimum of one. For example, 7 items in 3 columns gives 7/3 = 2 with
	 * remainder 1, so 3 rows, and 3 or fewer items give 1 row. Every row is taken to be as tall as
	 * item 0.
	 */
	public void fitGridHeight(GridView gridView, int columns)
	{
		ListAdapter gridViewAdapter = gridView.getAdapter();
		if (gridViewAdapter != null)
		{
			int items = gridViewAdapter.getCount();
			int rows = 0;
			View listItem = gridViewAdapter.getView(0, null, gridView);
			listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			int itemHeight = listItem.getMeasuredHeight();
			int totalHeight;
			if (items > columns)
			{
				rows = items/columns;
				int y = items%columns;
				if(y != 0)
					rows++;
				totalHeight = listItem.getMeasuredHeight() * rows;	
			}else{
				rows = 1;
				totalHeight = itemHeight * rows;
			}
			
			ViewGroup.LayoutParams params = gridView.getLayoutParams();
			params.height = totalHeight;
			gridView.setLayoutParams(params);
		}
	}
	
	/**
	 * Advances the banner pager every two seconds until interrupted; an interrupt during the sleep
	 * throws, which leaves the loop and ends the thread.
	 */
	class BannerAutoSlider implements Runnable{

		@Override
		public void run() {
			try {
				while(!Thread.currentThread().isInterrupted()){
					Thread.sleep(2000);
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							// Runs on the UI thread via runOnUiThread, so bannerIndex only changes
							// there; it wraps to 0 after the last page, so with 3 banners 2 goes
							// to 0.
							bannerIndex++;
							if(bannerIndex>=banners.size())
								bannerIndex = 0;
							bannerPager.setCurrentItem(bannerIndex);
						}
					});
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.main_home:
				// FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the target activity in
				// the task and closes the activities above it.
				startActivity(new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				break;
			case R.id.main_category:
				new CategoryPopup(this).show();
				break;
			case R.id.main_write:
				startActivity(new Intent(getApplicationContext(), Activity_Item_Write.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				break;
			case R.id.main_store:
				startActivity(new Intent(getApplicationContext(), Activity_Store.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				break;
			case R.id.main_more:
				startActivity(new Intent(getApplicationContext(), Activity_More.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				break;
			case R.id.search_back_btn:
				onBackPressed();
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		findViewById(R.id.main_home).setOnClickListener(this);
		findViewById(R.id.main_category).setOnClickListener(this);
		findViewById(R.id.main_write).setOnClickListener(this);
		findViewById(R.id.main_store).setOnClickListener(this);
		findViewById(R.id.main_more).setOnClickListener(this);
		findViewById(R.id.search_back_btn).setOnClickListener(this);

		searchBox = (EditText)findViewById(R.id.search_searchbox);
		Intent intent = getIntent();
		searchText = intent.getStringExtra("text");
		// Category defaults to 1 when the intent carries none.
		category = intent.getIntExtra("category", 1);
		searchBox.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch(actionId)
				{
					case EditorInfo.IME_ACTION_SEARCH:
						// 텍스트 입력 길이 2글자 이상으로 제한
						String strBuf = searchBox.getText().toString();
						// Spaces are stripped only for the length check, so "a b" counts as 2 and
						// passes while " a " counts as 1 and fails; the unstripped text becomes
						// the query.
						strBuf = strBuf.replace(" ", "");
						if(strBuf.length() > 1){
							searchText = searchBox.getText().toString();
							initGrid();
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
						}else{
							MessageDialog msg = new MessageDialog(v.getContext());
							msg.show(R.string.search_text_error);	
						}
						break;
				}
				// Returns true for every action id, so each editor action counts as handled.
				return true;
			}
		});
		
		itemGrid = (GridView)findViewById(R.id.item_grid);
		scrollView = (ScrollView)findViewById(R.id.list_view);
		scrollView.getViewTreeObserver().addOnScrollChangedListener(new OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				int scrollY = scrollView.getScrollY();
				// Largest possible scroll offset: content height minus the visible height inside
				// the padding, never below zero; scrollY equals it only at the bottom.
				int last = Math.max(0, scrollView.getChildAt(0).getHeight() - (scrollView.getHeight() - scrollView.getPaddingBottom() -scrollView.getPaddingTop()));
				if (last == scrollY){
					// last != 0 keeps content that fits on screen from triggering loads, and the
					// limit check stops paging once a batch came back with a size other than 15.
					if(resultAdapter.getLimit() == 15 && last != 0){
						loadItems();
					}
				}
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the slider, which would otherwise keep posting page changes while the screen is
		// paused.
		sliderThread.interrupt();
		sliderThread = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// loadBanners starts the slider thread that onPause later interrupts, and initGrid
		// restarts the results from the first page on each resume.
		loadTopBanner();
		loadBanners();
		initGrid();
	}
}

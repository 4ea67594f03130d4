/*
 * Shows the favourites screen for this device. onResume sends the telephony device ID with API
 * request 13 and splits the reply into four grids, each with its own adapter: a single blueone
 * entry, coupons, stores and items. Sections with nothing to show are hidden. It then loads the
 * single top banner and rebuilds the swipeable banner pager, whose dot indicators and auto-slide
 * thread share bannerIndex; onPause interrupts that thread. Bottom-bar and back buttons go through
 * onClick.
 */
package shop.kr.appsol.util.item;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import shop.kr.appsol.util.item.net.ApiRequest;
import shop.kr.appsol.util.item.ui.MessageDialog;

public class Activity_Favorite extends Activity implements OnClickListener {
	private ViewPager bannerPager;
	private Thread sliderThread;
	private ArrayList<BannerItem> banners;
	/**
	 * Current pager page, kept across pause and resume and shared by the indicators, the page
	 * listener and the slider.
	 */
	int bannerIndex = 0;
	private int bannerType;
	private String bannerUri = "http://banner.example/";

	private void loadFavorites(){
		try{
			JSONObject data;
			ApiRequest req = new ApiRequest(this);
			req.params.add(Integer.toString(2));
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			// getDeviceId on TelephonyManager requires the READ_PHONE_STATE permission to be
			// granted.
			req.params.add(telephonyManager.getDeviceId());
			data = req.request(13);
			if(data == null){
                MessageDialog msg = new MessageDialog(this);
                msg.show(R.string.error_network);
            }else{
            	// cc, sc and ic give the number of coupon, store and item entries, and entry i of
            	// each list is read from keys with prefix c_, s_ or i_ followed by i, for example
            	// c_name0.
            	int coupon_length = data.getInt("cc");
            	int store_length = data.getInt("sc");
            	int item_length = data.getInt("ic");
            	ArrayList<ProductItem> blueoneList = new ArrayList<ProductItem>();
            	ArrayList<ProductItem> couponList = new ArrayList<ProductItem>();
            	ArrayList<ProductItem> storeList = new ArrayList<ProductItem>();
            	ArrayList<ProductItem> itemList = new ArrayList<ProductItem>();
            	ProductGridAdapter blueoneAdapter = new ProductGridAdapter(this);
            	ProductGridAdapter couponAdapter = new ProductGridAdapter(this);
            	ProductGridAdapter storeAdapter = new ProductGridAdapter(this);
            	ProductGridAdapter itemAdapter = new ProductGridAdapter(this);
            	GridView blueoneGrid = (GridView)findViewById(R.id.blueone_cupon_grid);
            	GridView couponGrid = (GridView)findViewById(R.id.cupon_grid);
            	GridView storeGrid = (GridView)findViewById(R.id.store_grid);
            	GridView itemGrid = (GridView)findViewById(R.id.item_grid);
            	
            	// The blueone section holds at most one entry, built from blueone_name and
            	// blueone_img with the three-argument ProductItem constructor and the value 2.
            	if(data.getBoolean("blueone")){
            		findViewById(R.id.blueone_cupon).setVisibility(View.VISIBLE);
            		blueoneList.add(new ProductItem(data.getString("blueone_name"), data.getString("blueone_img"), 2));
            	}else{
            		View p = findViewById(R.id.blueone_cupon);
                	p.setVisibility(View.GONE);
            	}
            	// The empty message depends only on the three counts, so a blueone entry on its
            	// own still shows it.
            	if(coupon_length==0 && store_length==0 && item_length==0){
            		View p = findViewById(R.id.fav_empty);
                	p.setVisibility(View.VISIBLE);
            	}else{
            		View p = findViewById(R.id.fav_empty);
                	p.setVisibility(View.GONE);
            	}
            	// Each section is shown or hidden explicitly on every load, because a previous
            	// resume may have left it in the other state.
            	if(coupon_length>0){
            		findViewById(R.id.cupon_fav).setVisibility(View.VISIBLE);
            		for(int i=0; i<coupon_length; i++){
                		couponList.add(new ProductItem(data.getInt("c_no"+i), data.getInt("c_target"+i), data.getInt("c_type"+i), data.getString("c_name"+i), data.getString("c_img"+i)));
                	}
            	}else{
            		 View p = findViewById(R.id.cupon_fav);
                     p.setVisibility(View.GONE);
            	}
            	if(store_length>0){
            		findViewById(R.id.store_fav).setVisibility(View.VISIBLE);
            		for(int i=0; i<store_length; i++){
                		storeList.add(new ProductItem(data.getInt("s_no"+i), data.getInt("s_target"+i), data.getInt("s_type"+i), data.getString("s_name"+i), data.getString("s_img"+i)));
                	}
            	}else{
            		 View p = findViewById(R.id.store_fav);
                     p.setVisibility(View.GONE);
            	}
            	if(item_length>0){
            		findViewById(R.id.item_fav).setVisibility(View.VISIBLE);
            		for(int i=0; i<item_length; i++){
                		itemList.add(new ProductItem(data.getInt("i_no"+i), data.getInt("i_target"+i), data.getInt("i_type"+i), data.getString("i_name"+i), data.getString("i_img"+i)));
                	}
            	}else{
            		 View p = findViewById(R.id.item_fav);
                     p.setVisibility(View.GONE);
            	}
            	// Adapters are created and attached again on every resume, so each call replaces
            	// the lists shown before.
            	blueoneAdapter.setItems(blueoneList);
            	couponAdapter.setItems(couponList);
            	storeAdapter.setItems(storeList);
            	itemAdapter.setItems(itemList);
            	blueoneGrid.setAdapter(blueoneAdapter);
            	couponGrid.setAdapter(couponAdapter);
            	storeGrid.setAdapter(storeAdapter);
            	itemGrid.setAdapter(itemAdapter);
            	// Heights are fitted only for non-empty grids, because fitGridHeight measures
            	// adapter item 0.
            	if(data.getBoolean("blueone"))
            		fitGridHeight(blueoneGrid, 3);
            	if(coupon_length>0)
            		fitGridHeight(couponGrid, 3);
            	if(store_length>0)
                	fitGridHeight(storeGrid, 3);
            	if(item_length>0)
                	fitGridHeight(itemGrid, 3);
            }
		}catch (JSONException e) {e.printStackTrace();}
	}
	
	private void loadTopBanner(){
		try {
			JSONObject data;
			// Starts null, so with cnt 0 the image loader is given no URL.
			String url = null;
			ApiRequest req = new ApiRequest(this);
			req.params.add("0");
			data = req.request(5);
			if(data == null){
				MessageDialog msg = new MessageDialog(this);
				msg.show(R.string.error_network);
			}else{
				// Each entry overwrites url, bannerUri and bannerType, so only the last entry is
				// shown and used on tap.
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
						// An empty or default target forces type 0, which opens the default
						// address with ACTION_VIEW. Types 1 and 2 need a numeric target, passed as
						// the no extra to the store or item page, and other types do nothing.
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
		// A new list on each call; the pager and indicators below are built even when the request
		// failed and the list is empty.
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
		// Removes the dots left by a previous resume before one dot per banner is added.
		if(slot.getChildCount()>0)
			slot.removeAllViews();
		if(banners.size()>0){
			final float scale = getResources().getDisplayMetrics().density;
			// 10 dp converted to pixels, so density 2.0 gives 20 px of right margin; one
			// LayoutParams object is shared by every dot.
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
				// Dot ids 10000 + i let onPageSelected find each dot again.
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
		
		BannerAutoSlider slider = new BannerAutoSlider();
		// One thread per loadBanners call; onPause interrupts it and clears the field.
		sliderThread = new Thread(slider);
		sliderThread.start();
	}
	
	/**
	 * Height is ceil(items ÷ columns) × the measured height of item 0, at least one row. For
	 * example, 4 items in 3 columns give 4/3 = 1, plus 1 for the remainder, so 2 rows, and 2 items
	 * give 1 row.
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
	 * Sleeps two seconds per step and exits when interrupted, because an interrupt during the
	 * sleep throws and leaves the loop.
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
							// Runs on the UI thread and wraps after the last page, so 3 banners go
							// 0, 1, 2, 0; with no banners the index is reset to 0 each time.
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
				// FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target back to the
				// top and closes the activities above it.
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
			case R.id.fav_back_btn:
				onBackPressed();
				break;
		}
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite);
		
		// Only the buttons are wired here; all content loads in onResume, so it is refreshed each
		// time the screen returns.
		findViewById(R.id.main_home).setOnClickListener(this);
		findViewById(R.id.main_category).setOnClickListener(this);
		findViewById(R.id.main_write).setOnClickListener(this);
		findViewById(R.id.main_store).setOnClickListener(this);
		findViewById(R.id.main_more).setOnClickListener(this);
		findViewById(R.id.fav_back_btn).setOnClickListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with loadBanners in onResume, which starts a fresh slider each time.
		sliderThread.interrupt();
		sliderThread = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Favourites load first, then the banner calls follow, and loadBanners starts the slider
		// that onPause stops.
		loadFavorites();
		loadTopBanner();
		loadBanners();
	}
}

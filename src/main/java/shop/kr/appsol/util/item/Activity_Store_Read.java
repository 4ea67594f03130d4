/*
 * Shows one store's page. On each resume it rebuilds the layout, fetches a top banner, a rotating
 * banner strip and the store's details through ApiRequest, and fills the views from the returned
 * JSON keys. The store number comes from the launching intent in onCreate and is reused by the
 * detail request and the favorite toggle. Each pager gets a row of indicator dots whose view ids
 * are offset so the page-change listeners can find them again. A thread started in loadBanners
 * advances the banner pager every two seconds through the UI thread, and onPause interrupts it, so
 * onPause relies on onResume having run first.
 */
package shop.kr.appsol.util.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.ImageLoader;

import shop.kr.appsol.util.item.net.ApiRequest;
import shop.kr.appsol.util.item.ui.MessageDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for the navigation and back buttons that onResume wires up.
 */
public class Activity_Store_Read extends Activity implements View.OnClickListener{
	
	
	/**
	 * One shared loader draws the coupon image and the top banner image from their URL strings.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	private ViewPager bannerPager;
	/**
	 * Rebuilt by loadBanners on every resume and read by the rotator and the dot listener, so its
	 * size sets the wrap point for auto-rotation.
	 */
	private ArrayList<BannerItem> bannerList;
	private int uriType;
	private Thread rotationThread;
	/**
	 * Index of the banner in view. It is kept across pause and resume and changed both by the
	 * rotator and by swipes, both of which run on the UI thread.
	 */
	int currentPage = 0;
	/**
	 * Click target of the top banner, overwritten by loadTopBanner and interpreted according to
	 * uriType.
	 */
	private String uri = "http://shop.example/";
	
	
	/**
	 * Taken from the "no" intent extra, or 0 when that extra is absent.
	 */
	private int storeNo;
	
	/**
	 * Adds thousands separators, e.g. "1234567" becomes "1,234,567". An empty string is returned
	 * unchanged, and non-digit text makes Long.parseLong throw NumberFormatException.
	 */
	private String formatNumber(String num){
		String result = num;
		
		if(num.length()!=0){
			long lnum = Long.parseLong(num);

			DecimalFormat df = new DecimalFormat("###,###");

			result = df.format(lnum);
		}
		
		return result;
	}
	
	private void loadStore(){
		ArrayList<String> imageList = new ArrayList<String>();
		final GridView itemList = (GridView) findViewById(R.id.store_item);
		final ToggleButton favoriteButton = (ToggleButton)findViewById(R.id.store_favorite_count_btn);
		try {
			ApiRequest req;
			req = new ApiRequest(this);
			req.params.add(Integer.toString(1));
			req.params.add(Integer.toString(storeNo));
			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			req.params.add(tm.getDeviceId());
			// A null reply is shown as a network error. Any missing key below throws
			// JSONException, which stops the remaining fill with only a stack trace.
			JSONObject json = req.request(10);

			if(json == null){
				new MessageDialog(this).show(R.string.error_network);
			}else{
				
//				arg1 - 상점이름
//				arg2 - 상점정보
//				arg3 - 즐겨찾기 수
//				arg4 - 방문자수
//				arg5 - 쿠폰 uri, 없는 경우 null
//				arg6, arg7, arg8, arg11, arg12 - 이미지 uri, 없는 경우 null
//				arg9 - 최종 업데이트 날자
//				arg10 - 즐겨찾기 존재 여부(ToggleButton 상태 지정)
				
				((TextView)findViewById(R.id.store_name)).setText(json.getString("arg1")+getResources().getString(R.string.name_store));
				((TextView)findViewById(R.id.store_visiter_count)).setText(formatNumber(json.getString("arg4"))+getResources().getString(R.string.count_man));
				((TextView)findViewById(R.id.store_favorite_count)).setText(formatNumber(json.getString("arg3"))+getResources().getString(R.string.count_fav));
				((TextView)findViewById(R.id.store_last_date)).setText(json.getString("arg9"));
				
				if(!json.getString("arg2").equals("")){
					findViewById(R.id.store_read_explain).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.store_explain)).setText(json.getString("arg2"));
				}else{
					findViewById(R.id.store_read_explain).setVisibility(View.GONE);
				}
				
				// The coupon row appears only when arg5 is not the text "null". A JSON null read
				// with getString also comes back as that text.
				if(!json.getString("arg5").equals("null")){
					findViewById(R.id.store_read_cupon).setVisibility(View.VISIBLE);
					imageLoader.displayImage(json.getString("arg5"), (ImageView)findViewById(R.id.store_cupon));
				}else{
					findViewById(R.id.store_read_cupon).setVisibility(View.GONE);
				}
				
				// Up to five images, in the order arg6, arg7, arg8, arg11, arg12, feed the image
				// pager. Missing ones are skipped, so the list can be empty.
				if(!json.getString("arg6").equals("null")){
					imageList.add(json.getString("arg6"));
				}
				if(!json.getString("arg7").equals("null")){
					imageList.add(json.getString("arg7"));
				}
				if(!json.getString("arg8").equals("null")){
					imageList.add(json.getString("arg8"));
				}
				if(!json.getString("arg11").equals("null")){
					imageList.add(json.getString("arg11"));
				}
				if(!json.getString("arg12").equals("null")){
					imageList.add(json.getString("arg12"));
				}

				favoriteButton.setChecked(json.getBoolean("arg10"));
				final boolean isMine = json.getBoolean("ismy");
				
				if(json.getInt("item_cnt")==0){
					findViewById(R.id.store_read_more).setVisibility(View.GONE);
				}else{
					findViewById(R.id.store_read_more).setVisibility(View.VISIBLE);
				}

				ArrayList<ProductItem> gridItemList = new ArrayList<ProductItem>();
				// Item i is built from keys "a"+i, "c"+i and "e"+i, e.g. a0, c0 and e0 for the
				// first grid cell.
				for(int i=0;i<json.getInt("item_cnt");i++){
					gridItemList.add(new ProductItem(json.getInt("a"+i), json.getString("c"+i), json.getString("e"+i)));
				}
				
				ItemGridAdapter gridAdapter = new ItemGridAdapter(this);
				gridAdapter.setItems(gridItemList);
				itemList.setAdapter(gridAdapter);
				// setGridHeight measures the view at position 0, so it is only called when at
				// least one item exists.
				if(json.getInt("item_cnt")>0){
					setGridHeight(itemList,3);
				}
				favoriteButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// For the store's own page the toggle is forced back to unchecked and no
						// request is sent.
						if(isMine){
							Toast.makeText(v.getContext(), R.string.favorite_ismy, Toast.LENGTH_SHORT).show();
							favoriteButton.setChecked(false);
						}else{
							// ToggleButton flips its state before this listener runs, so isChecked
							// is the new state. The first parameter is 1 to add the favorite and 0
							// to remove it, and both cases use request 13.
							if(favoriteButton.isChecked()){
								ApiRequest favoritAddReq = new ApiRequest(v.getContext());
								favoritAddReq.params.add(Integer.toString(1));
								TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
								favoritAddReq.params.add(tm.getDeviceId());
								favoritAddReq.params.add(Integer.toString(0));
								favoritAddReq.params.add(Integer.toString(storeNo));
								favoritAddReq.params.add(Integer.toString(0));
								favoritAddReq.request(13);
								Toast.makeText(v.getContext(), R.string.favorite_add, Toast.LENGTH_SHORT).show();

							}else{
								ApiRequest favoritDelReq = new ApiRequest(v.getContext());
								favoritDelReq.params.add(Integer.toString(0));
								TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
								favoritDelReq.params.add(tm.getDeviceId());
								favoritDelReq.params.add(Integer.toString(0));
								favoritDelReq.params.add(Integer.toString(storeNo));
								favoritDelReq.params.add(Integer.toString(0));
								
								favoritDelReq.request(13);
								Toast.makeText(v.getContext(), R.string.favorite_del, Toast.LENGTH_SHORT).show();

							}
						}
					}
				});
				
				setupImagePager(imageList);
			}
		
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	
	/**
	 * Builds the store image pager plus one dot per image. The container is hidden when there are
	 * no images, and no dots are added in that case.
	 */
	private void setupImagePager(final ArrayList<String> images) {
		ViewPager bannerPager = (ViewPager)findViewById(R.id.shop_read_shop_img_pager);
		BannerAdapter2 bannerAdapter = new BannerAdapter2(getLayoutInflater());
		bannerAdapter.setUrls(images);
		bannerPager.setAdapter(bannerAdapter);
		
		if(images.size()<=0)findViewById(R.id.shop_read_shop_img_pager_view).setVisibility(View.GONE);
		
		LinearLayout slot = (LinearLayout)findViewById(R.id.shop_banner_slot);
		
		if(images.size()>0){
			// A 10dp gap between dots, converted to pixels with the screen density.
			int px = Math.round(getResources().getDisplayMetrics().density*10);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			params.rightMargin = px;
			for(int i=0;i<images.size();i++){
				ImageView dotImg = new ImageView(this);
				dotImg.setLayoutParams(params);
				if(i==0){
					dotImg.setBackgroundResource(R.drawable.page_select);
				}else{
					dotImg.setBackgroundResource(R.drawable.page_not);
				}
				// Ids start at 20000 so they stay apart from the banner dots at 10000.
				// onPageSelected finds the dots again by these ids.
				dotImg.setId(i+20000);
				slot.addView(dotImg);
			}
		}
		
		bannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
			
			@Override
			public void onPageSelected(int position) {
				// Only the dot at the selected position gets the selected drawable and every other
				// dot is reset.
				for(int i=0;i<images.size();i++){
					ImageView item = (ImageView)findViewById(i+20000);
					if(i==position){
						
						item.setBackgroundResource(R.drawable.page_select);
					}else{
						item.setBackgroundResource(R.drawable.page_not);
					}
				}
			}
		});
	}
	
	private void loadTopBanner(){
		String imageUrl = null;

		try{
			ApiRequest req = new ApiRequest(this);
			req.params.add("0");
			JSONObject json = req.request(5);
			
			if(json == null){
				new MessageDialog(this).show(R.string.error_network);
			}else{
				
				// Each pass overwrites imageUrl, uri and uriType, so only the last entry is used.
				// When cnt is 0, imageUrl stays null and uri keeps its earlier value.
				for(int i=0;i<json.getInt("cnt");i++){
					imageUrl = json.getString("image"+i);
					
					uri = json.getString("uri"+i);
					uriType = json.getInt("type"+i);
					
				}
				
				ImageView img = (ImageView)findViewById(R.id.top_banner);
				imageLoader.displayImage(imageUrl, img);
				img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// An empty target, or the bare default address, falls back to opening the
						// default web page.
						if(uri.equals("")||uri.equals("http://shop.example")){
							uriType = 0;
							uri = "http://shop.example";
						}
						
						// Type 0 opens uri in a browser. Type 1 opens a store and type 2 opens an
						// item, both reading uri as a number. Any other type does nothing.
						if(uriType==0){
							Intent goWebIntent = new Intent(Intent.ACTION_VIEW);
							goWebIntent.setData(Uri.parse(uri));
							startActivity(goWebIntent);
						}else if(uriType==1){
							Intent goStoreIntent = new Intent(getApplicationContext(),Activity_Store_Read.class);
							// Integer.valueOf throws NumberFormatException if uri is not a whole
							// number.
							goStoreIntent.putExtra("no", Integer.valueOf(uri));
							startActivity(goStoreIntent);
						}else if(uriType==2){
							Intent goItemIntent = new Intent(getApplicationContext(),Activity_Item_Read.class);
							goItemIntent.putExtra("no", Integer.valueOf(uri));
							startActivity(goItemIntent);
						}
					}
				});
				
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void loadBanners(){
		// A failed request or parse leaves this list empty, but the pager, dots and rotator are
		// still set up below.
		bannerList = new ArrayList<BannerItem>();
		try{
			ApiRequest req = new ApiRequest(this);
			req.params.add("1");
			JSONObject json = req.request(5);
			
			if(json == null){
				new MessageDialog(this).show(R.string.error_network);
			}else{
				
				for(int i=0;i<json.getInt("cnt");i++){
					
					bannerList.add(new BannerItem(json.getString("image"+i),json.getString("uri"+i), json.getInt("type"+i)));
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
        bannerPager = (ViewPager)findViewById(R.id.banner_pager);
        BannerAdapter bannerAdapter = new BannerAdapter(getLayoutInflater());
        bannerAdapter.setItems(bannerList);
        bannerPager.setAdapter(bannerAdapter);
        // Restores the page that was showing before the last pause.
        bannerPager.setCurrentItem(currentPage);
        
        LinearLayout slot = (LinearLayout)findViewById(R.id.banner_slot);
		
		if(bannerList.size()>0){
			int px = Math.round(getResources().getDisplayMetrics().density*10);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			params.rightMargin = px;
			for(int i=0;i<bannerList.size();i++){
				ImageView dotImg = new ImageView(this);
				dotImg.setLayoutParams(params);
				// The selected dot follows currentPage, which survives a pause, so the dots match
				// the page restored above.
				if(i==currentPage){
					dotImg.setBackgroundResource(R.drawable.page_select);
				}else{
					dotImg.setBackgroundResource(R.drawable.page_not);
				}
				// Banner dot ids start at 10000, so the listener below can look them up by
				// position.
				dotImg.setId(i+10000);
				slot.addView(dotImg);
			}
		}
        
        bannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
			
			@Override
			public void onPageSelected(int position) {
				for(int i=0;i<bannerList.size();i++){
					ImageView item = (ImageView)findViewById(i+10000);
					if(i==position){
						// Keeps currentPage in step with swipes, so the rotator continues from the
						// page the user chose.
						currentPage = position;
						item.setBackgroundResource(R.drawable.page_select);
					}else{
						item.setBackgroundResource(R.drawable.page_not);
					}
				}
			}
		});
        
        // A new thread starts on every call. onPause interrupts the one stored here.
        BannerRotator rotator = new BannerRotator();
        rotationThread = new Thread(rotator);
        rotationThread.start();
	}
	
	/**
	 * Makes the grid tall enough to show every row without scrolling, assuming every cell is as
	 * tall as the first one.
	 */
	public void setGridHeight(GridView gridView, int numCol) {
	        ListAdapter listAdapter = gridView.getAdapter();
	        
	           
	        if (listAdapter != null) {
	              int numberOfItems = listAdapter.getCount();
	           
	              // A new view for position 0 is measured with no size limits to get the height of
	              // one cell.
	              View listItem = listAdapter.getView(0, null, gridView);
	                 listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
	                 int totalItemsHeight = listItem.getMeasuredHeight();               
	                 
	              
	                 float rows = 1;

	                 if (numberOfItems > numCol) {                                     
	                       // The row count is rounded up, e.g. 7 items in 3 columns give 3 rows,
	                       // so the height is 3 item heights. 3 or fewer items keep 1 row.
	                       rows = (numberOfItems + numCol - 1) / numCol;
	                 }
	                 int totalHeight = (int) (totalItemsHeight * rows);
	                 ViewGroup.LayoutParams params = gridView.getLayoutParams();
	                 params.height = totalHeight;
	                 gridView.setLayoutParams(params);
	           
	        }
	           
	  }
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.main_home:
			Intent main = new Intent(getApplicationContext(),MainActivity.class);
			main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(main);
			break;
		case R.id.main_category:
			new CategoryPopup(this).show();
			break;
		case R.id.main_write:
			Intent itemWrite = new Intent(getApplicationContext(),Activity_Item_Write.class);
			itemWrite.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(itemWrite);
			break;
		case R.id.main_store:
			Intent storeList = new Intent(getApplicationContext(),Activity_Store.class);
			storeList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(storeList);
			break;
		case R.id.main_more:
			Intent more = new Intent(getApplicationContext(),Activity_More.class);
			more.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(more);
			break;
		case R.id.store_back_btn:
			onBackPressed();
			break;
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the store number is read here. Views and data are loaded in onResume, which runs
        // after onCreate.
        storeNo = getIntent().getIntExtra("no", 0);
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Interrupting the thread ends the rotator, whether it is sleeping or about to check its
    	// loop condition.
    	rotationThread.interrupt();
        rotationThread = null;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// The layout is inflated again on every resume. This also empties the dot slots, so
    	// loadBanners and setupImagePager do not add duplicate dots.
    	setContentView(R.layout.activity_store_read);
    	
    	findViewById(R.id.main_home).setOnClickListener(this);
		findViewById(R.id.main_category).setOnClickListener(this);
		findViewById(R.id.main_write).setOnClickListener(this);
		findViewById(R.id.main_store).setOnClickListener(this);
		findViewById(R.id.main_more).setOnClickListener(this);
		findViewById(R.id.store_back_btn).setOnClickListener(this);
		
		// The banners load before the store, so the rotation thread is already running by the time
		// the store details are filled in.
		loadTopBanner();
        loadBanners();
        loadStore();
    }

	/**
	 * Steps the banner pager forward every 2000 ms until its thread is interrupted.
	 */
	class BannerRotator implements Runnable {

		@Override
		public void run() {
			try {
				while (!Thread.currentThread().isInterrupted()) {
					Thread.sleep(2000);

					// Views may only be changed on the UI thread, and swipes set currentPage
					// there too, so the step and the page change are posted there rather than
					// done on this worker thread.
					runOnUiThread(new Runnable() {
						public void run() {
							currentPage++;
							
							// Wraps to the first banner, e.g. with 3 banners the step from 2 gives
							// 3, which resets to 0. With no banners currentPage stays 0.
							if (currentPage >= bannerList.size()) {
								currentPage = 0;
							}
							bannerPager.setCurrentItem(currentPage);
						}
					});
				}
			} catch (InterruptedException e) {
				// An interrupt during sleep arrives here and ends run, which stops the rotation.
				e.printStackTrace();
			}
		}

	}

}

/*
 * Builds and fills the detail page for one item and its store, using the item number passed in the
 * intent extra "no" (0 if absent). Each onResume inflates the layout again and runs three
 * ApiRequest calls in order: a single top banner, a list of sliding banners, and the item record.
 * The item record fills the text views, feeds two image pagers and decides which coupon, favorite,
 * call, edit and delete controls show and what they send. loadBanners starts an auto-slide thread
 * that onPause interrupts. That thread and the pager listener share bannerIndex, and both change
 * it only on the UI thread.
 */
package shop.kr.appsol.util.item;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import shop.kr.appsol.util.item.net.ApiRequest;
import shop.kr.appsol.util.item.ui.CouponDialog;
import shop.kr.appsol.util.item.ui.MessageDialog;

public class Activity_Item_Read extends Activity implements OnClickListener{
	private ViewPager bannerPager; //배너를 표시할 뷰페이저
	/**
	 * Index of the banner shown in the sliding pager. It is a field, so it survives onPause and
	 * onResume, and the rebuilt pager and its dots start at the last page shown.
	 */
	int bannerIndex = 0;
	private ArrayList<BannerItem> bannerItems; //배너의 데이터를 갖는 리스트
	/**
	 * Created again by every loadBanners call. onPause must interrupt it, or each resume would
	 * leave one more slider running.
	 */
	private Thread autoSlideThread;
	/**
	 * After loadTopBanner runs, these two fields hold the uri and type of the last top-banner
	 * entry, and the banner click handler reads them. That handler may also overwrite them.
	 */
	private String bannerUri ="http://shop.example/";
	private int bannerType;
	private int itemNo;
	/**
	 * Set from the item record and read later by the coupon click handlers. The text "null" means
	 * there is no coupon.
	 */
	private String itemCouponImage ="";
	private String storeCouponImage ="";
	private TextView itemCouponButton;
	private TextView itemShareButton;
	private TextView itemCallButton;
	private ToggleButton storeFavoriteToggle;
	private ToggleButton itemFavoriteToggle;
	private TextView itemMoreButton;
	private TextView storeName;
	private TextView storeExplain;
	private TextView itemName;
	private TextView itemExplain;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// Only stored here. All views and requests are set up in onResume.
		itemNo = getIntent().getIntExtra("no", 0);
		

	}
	

	@Override
	protected void onPause() {
		super.onPause();
		
		// Ends the sleep in AutoSlideTask, so its loop exits. onResume then creates a new thread
		// through loadBanners.
		autoSlideThread.interrupt();
		autoSlideThread = null;
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Inflating the layout on every resume replaces all views. The view fields and listeners
		// are bound again below, and the dot rows start empty, so dots never pile up across
		// resumes.
		setContentView(R.layout.item_read_layout);
		
		findViewById(R.id.main_home).setOnClickListener(this);
		findViewById(R.id.main_category).setOnClickListener(this);
		findViewById(R.id.main_write).setOnClickListener(this);
		findViewById(R.id.main_store).setOnClickListener(this);
		findViewById(R.id.main_more).setOnClickListener(this);
		findViewById(R.id.item_back_btn).setOnClickListener(this);
		
		itemCouponButton = (TextView)findViewById(R.id.item_item_cupon);
		itemShareButton = (TextView)findViewById(R.id.item_item_shere);
		itemCallButton = (TextView)findViewById(R.id.item_item_call);
		storeFavoriteToggle = (ToggleButton)findViewById(R.id.item_store_favorite_btn);
		itemFavoriteToggle = (ToggleButton)findViewById(R.id.item_item_favorite_btn);
		itemMoreButton = (TextView)findViewById(R.id.item_item_more);
		storeName = (TextView)findViewById(R.id.item_store_name);
		storeExplain = (TextView)findViewById(R.id.item_store_explain);
		itemName = (TextView)findViewById(R.id.item_item_name);
		itemExplain = (TextView)findViewById(R.id.item_item_explain);
		
		// The order matters: loadBanners must run before any pause, because it creates the thread
		// that onPause interrupts.
		loadTopBanner();
		loadBanners();
		loadItemData();
	}



	/**
	 * Requests the item record, fills the store and item views, and builds two image URL lists.
	 * The click handlers it attaches capture the final locals (storeNo, isMine, telNumber,
	 * deviceId). The image pagers are set up at the end even if parsing failed partway, using
	 * whatever URLs were collected by then.
	 */
	private void loadItemData() {
		final ArrayList<String> shop_imgUrlList = new ArrayList<String>();
		final ArrayList<String> item_imgUrlList = new ArrayList<String>();
		
		ApiRequest api = new ApiRequest(this);
		api.params.add("3");
		api.params.add(Integer.toString(itemNo));
		// The device id is sent with this request and reused by the coupon and favorite handlers
		// below.
		final String deviceId = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getDeviceId();
		api.params.add(deviceId);
		// A null result means the request produced nothing. Only an error dialog is shown then,
		// but the edit and delete listeners and the empty pagers are still set up after the try
		// block.
		JSONObject json = api.request(11);
		
		try {
			if(json==null){
				new MessageDialog(this).show(R.string.error_network);
			}else{
				final String storeTitle = json.getString("sb");
				final String itemTitle = json.getString("ic");
				final String itemExplainText = json.getString("im");
				storeName.setText(json.getString("sb")+getResources().getString(R.string.name_store));
				// The store explanation view keeps its layout text when "sc" is empty.
				if(!json.getString("sc").equals("")){
					storeExplain.setText(json.getString("sc"));
				}
				((TextView)findViewById(R.id.item_store_date)).setText(getResources().getString(R.string.store_date)+json.getString("sd"));
				((TextView)findViewById(R.id.item_store_visitor)).setText(formatNumber(json.getString("sf"))+getResources().getString(R.string.count_man));
				((TextView)findViewById(R.id.item_store_favorite)).setText(formatNumber(json.getString("se"))+getResources().getString(R.string.count_fav));
				// Each image slot that comes back as the text "null" is skipped, so the list holds
				// only real URLs in slot order. With slots sg and si set and the rest "null", the
				// list is [sg, si] and two dots are drawn.
				if(!json.getString("sg").equals("null")){
					shop_imgUrlList.add(json.getString("sg"));
				}
				
				if(!json.getString("sh").equals("null")){
				shop_imgUrlList.add(json.getString("sh"));
				}
				if(!json.getString("si").equals("null")){
				shop_imgUrlList.add(json.getString("si"));
				}
				if(!json.getString("sl").equals("null")){
				shop_imgUrlList.add(json.getString("sl"));
				}
				if(!json.getString("sm").equals("null")){
				shop_imgUrlList.add(json.getString("sm"));
				}
				
				
				itemName.setText(json.getString("ic"));
				itemExplain.setText(json.getString("im"));
				((TextView)findViewById(R.id.item_item_date)).setText(getResources().getString(R.string.store_date)+json.getString("in"));
				((TextView)findViewById(R.id.item_item_categroy)).setText(json.getString("ih"));
				((TextView)findViewById(R.id.item_item_ea)).setText(formatNumber(json.getString("ii")));
				((TextView)findViewById(R.id.item_item_cost)).setText(formatNumber(json.getString("id")));
				((TextView)findViewById(R.id.item_item_visitor)).setText(formatNumber(json.getString("ij"))+getResources().getString(R.string.count_man));
				((TextView)findViewById(R.id.item_item_favorite)).setText(formatNumber(json.getString("ik"))+getResources().getString(R.string.count_fav));
				if(!json.getString("ie").equals("null")){
				item_imgUrlList.add(json.getString("ie"));
				}
				if(!json.getString("if").equals("null")){
				item_imgUrlList.add(json.getString("if"));
				}
				if(!json.getString("ig").equals("null")){
				item_imgUrlList.add(json.getString("ig"));
				}
				if(!json.getString("iq").equals("null")){
				item_imgUrlList.add(json.getString("iq"));
				}
				if(!json.getString("ir").equals("null")){
				item_imgUrlList.add(json.getString("ir"));
				}
				// Copied into fields so the anonymous click handlers below see the values from
				// this load.
				itemCouponImage = json.getString("il");
				storeCouponImage =json.getString("sj");
				// Both toggles start from the server's state. Their click handlers then send the
				// new state after each tap.
				storeFavoriteToggle.setChecked(json.getBoolean("sk"));
				itemFavoriteToggle.setChecked(json.getBoolean("ip"));
				final int storeNo = json.getInt("ib");
				// When "ismy" is true, edit and delete become visible and both favorite toggles
				// refuse to turn on.
				final boolean isMine = json.getBoolean("ismy");
				final String telNumber = json.getString("tel");
				
				
				
				if(isMine){
					findViewById(R.id.item_edit).setVisibility(View.VISIBLE);
					findViewById(R.id.item_del).setVisibility(View.VISIBLE);
				}
				
				// A "tel" of the text "null" disables the call button and swaps its background.
				// Otherwise the call handler below dials that number.
				if(telNumber.equals("null")){
					itemCallButton.setEnabled(false);
					itemCallButton.setBackgroundResource(R.drawable.call_tel_n);
				}
				
				// With no store coupon the whole coupon row is hidden. Otherwise a tap opens
				// CouponDialog with the store number and kind 0; the item coupon below uses the
				// item number and kind 1.
				if(storeCouponImage.equals("null")){
					findViewById(R.id.item_store_cupon_layout).setVisibility(View.GONE);
				}else{
					findViewById(R.id.item_store_cupon_layout).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							new CouponDialog(v.getContext()).show(storeCouponImage, storeNo, 0,deviceId);
							
						}
					});
				}
				
				// INVISIBLE rather than GONE, so the button keeps its place in the layout.
				if(itemCouponImage.equals("null")){
					itemCouponButton.setVisibility(View.INVISIBLE);
				}else{
					itemCouponButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							new CouponDialog(v.getContext()).show(itemCouponImage, itemNo, 1,deviceId);
							
						}
					});
				}
				// The toggle has already flipped by the time onClick runs, so isChecked() gives
				// the new state. Checked sends first param 1 and unchecked sends 0; the third
				// param is 0 for the store here and 1 for the item toggle.
				storeFavoriteToggle.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The owner cannot favorite their own store. The toggle is forced back
						// off, and no request is sent.
						if(isMine){
							Toast.makeText(v.getContext(), R.string.favorite_ismy, Toast.LENGTH_SHORT).show();
							storeFavoriteToggle.setChecked(false);
						}else{
							if(storeFavoriteToggle.isChecked()){
								
								ApiRequest api = new ApiRequest(v.getContext());
								api.params.add(Integer.toString(1));
								api.params.add(deviceId);
								api.params.add(Integer.toString(0));
								api.params.add(Integer.toString(storeNo));
								api.params.add(Integer.toString(0));
								api.request(13);
								
								Toast.makeText(v.getContext(), R.string.favorite_add, Toast.LENGTH_SHORT).show();
							}else{
								
								ApiRequest api = new ApiRequest(v.getContext());
								api.params.add(Integer.toString(0));
								api.params.add(deviceId);
								api.params.add(Integer.toString(0));
								api.params.add(Integer.toString(storeNo));
								api.params.add(Integer.toString(0));
								api.request(13);
								
								Toast.makeText(v.getContext(), R.string.favorite_del, Toast.LENGTH_SHORT).show();
							}
						}
						
					}
				});
				// Same scheme as the store toggle, with third param 1 and the item number in place
				// of the store number.
				itemFavoriteToggle.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(isMine){
							Toast.makeText(v.getContext(), R.string.favorite_ismy, Toast.LENGTH_SHORT).show();
							itemFavoriteToggle.setChecked(false);
						}else{
							if(itemFavoriteToggle.isChecked()){
								
								ApiRequest api = new ApiRequest(v.getContext());
								api.params.add(Integer.toString(1));
								api.params.add(deviceId);
								api.params.add(Integer.toString(1));
								api.params.add(Integer.toString(itemNo));
								api.params.add(Integer.toString(0));
								api.request(13);
								Toast.makeText(v.getContext(), R.string.favorite_add, Toast.LENGTH_SHORT).show();
							}else{
								
								ApiRequest api = new ApiRequest(v.getContext());
								api.params.add(Integer.toString(0));
								api.params.add(deviceId);
								api.params.add(Integer.toString(1));
								api.params.add(Integer.toString(itemNo));
								api.params.add(Integer.toString(0));
								api.request(13);
								
								Toast.makeText(v.getContext(), R.string.favorite_del, Toast.LENGTH_SHORT).show();
							}
						}
						
					}
				});
				// Builds a plain-text send intent from the store title, item title and explanation
				// captured at load time. The body ends with a Play Store link built from this
				// app's package name.
				itemShareButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						
						intent.putExtra(Intent.EXTRA_SUBJECT, storeTitle+"구경\n");
						intent.putExtra(
								Intent.EXTRA_TEXT,
								"제목 : " + itemTitle + "\n내용 : " + itemExplainText +"\n" + getString(R.string.share_sub_text) + "http://play.google.com/store/apps/details?id="
										+ getPackageName());
						Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.share_title));
						// The clipboard copy leaves out the store link that the shared text
						// includes. The toast confirms the copy before the chooser opens.
						ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE); 
						ClipData clip = ClipData.newPlainText("label", "제목 : " + itemTitle + "\n내용 : " + itemExplainText +"\n" + getString(R.string.share_sub_text));
						clipboard.setPrimaryClip(clip); 
						
						Toast.makeText(getApplicationContext(), "클립보드에 저장되었습니다.", Toast.LENGTH_SHORT).show();
			            startActivity(chooser);
						
					}
				});	
				
				itemCallButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// ACTION_DIAL opens the dialer with the number filled in; the user still
						// has to place the call.
						Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+telNumber) );
			    		startActivity(i);
						
					}
				});
				// Opens the store page for the store number this item belongs to.
				itemMoreButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent readIntent = new Intent(getApplicationContext(), Activity_Store_Read.class);
						readIntent.putExtra("no", storeNo);
						startActivity(readIntent);
					}
				});
			}
		
		} catch (JSONException e) {
			// A missing key or a type mismatch in the record stops filling at that point, so later
			// fields and listeners inside the try block are not set.
			e.printStackTrace();
		}
		// Attached whether or not the load worked. The button is only made visible above, when
		// "ismy" is true.
		findViewById(R.id.item_edit).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), Activity_Item_Edit.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("no", itemNo);
				startActivity(intent);
				
			}
		});
		
		// Shows a centred two-button popup built from popup_double. Nothing is sent unless OK is
		// pressed.
		findViewById(R.id.item_del).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				View popupView = getLayoutInflater().inflate(R.layout.popup_double, null);
		        final PopupWindow window = new PopupWindow();
		        
		        window.setContentView(popupView);
		        window.setWidth(LayoutParams.WRAP_CONTENT);
		        window.setHeight(LayoutParams.WRAP_CONTENT);
		        window.setTouchable(true);
		        window.setFocusable(true);
		        window.update();
		        window.showAtLocation(popupView, Gravity.CENTER, 0, 0);
		        
		        TextView message = (TextView)popupView.findViewById(R.id.popup_message);
		        message.setText(R.string.item_del);
		        
		        popupView.findViewById(R.id.popup_cancel).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						window.dismiss();
						
					}
				});
		        // Sends request 11 with first param 2 and the item number, ignores the reply, then
		        // leaves the page with onBackPressed.
		        popupView.findViewById(R.id.popup_ok).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						window.dismiss();
						
						ApiRequest api = new ApiRequest(v.getContext());
						api.params.add(Integer.toString(2));
						api.params.add(Integer.toString(itemNo));
						api.request(11);
						
						onBackPressed();
					}
				});
			}
		});
		
		setupShopImages(shop_imgUrlList);
		setupItemImages(item_imgUrlList);
	}
	
	
	/**
	 * Fills the shop image pager from the URL list and draws one indicator dot per image. Dot IDs
	 * start at 20000, the sliding banner dots start at 10000 and the item dots at 30000, so
	 * findViewById in each listener only finds its own pager's dots.
	 */
	private void setupShopImages(final ArrayList<String> shop_imgUrlList) {
		ViewPager item_read_shop_img_pager = (ViewPager)findViewById(R.id.item_read_shop_img_pager);
		final BannerAdapter2 bannerAdapter2 = new BannerAdapter2(getLayoutInflater());
		bannerAdapter2.setUrls(shop_imgUrlList);
		item_read_shop_img_pager.setAdapter(bannerAdapter2);
		
		// With no shop images the whole shop pager block is hidden and no dots are drawn.
		if(shop_imgUrlList.size()<=0){
			findViewById(R.id.item_read_shop_img_pager_view).setVisibility(View.GONE);
		}
		final LinearLayout bannerSlot = (LinearLayout) findViewById(R.id.shop_banner_slot);
		if(shop_imgUrlList.size()>0){
			// The 10 dp gap between dots is converted to pixels. On a density-2.0 screen, 10 * 2.0
			// rounds to 20 px.
			int size = Math.round(10 * getResources().getDisplayMetrics().density);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.rightMargin = size;
	
			for (int i = 0; i < shop_imgUrlList.size(); i++) {
				ImageView circle = new ImageView(Activity_Item_Read.this);
				circle.setLayoutParams(params);
	
				if (i == 0) {
					circle.setBackgroundResource(R.drawable.page_select);
				} else {
					circle.setBackgroundResource(R.drawable.page_not);
				}
				// The third dot gets ID 20002, which onPageSelected looks up again as i + 20000.
				circle.setId(i + 20000);
				bannerSlot.addView(circle);
			}
		}
		item_read_shop_img_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// receives the selected page and highlights its indicator
			@Override
			public void onPageSelected(int position) {
				// Every dot is repainted on each page change. Only the one matching position gets
				// page_select.
				for (int i = 0; i < shop_imgUrlList.size(); i++) {

					ImageView currentCircle = (ImageView)findViewById(i+20000);

					if (i == position) {
						currentCircle.setBackgroundResource(R.drawable.page_select);
					} else {
						currentCircle.setBackgroundResource(R.drawable.page_not);
					}

				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int value) {}
		});
	}


	/**
	 * Fetches the banner list with param "0" and shows one image in top_banner. A tap opens a web
	 * page, a store or another item, depending on the stored type.
	 */
	private void loadTopBanner() {
		try {
			
			
			ApiRequest api = new ApiRequest(this);
			api.params.add("0");
			JSONObject json = api.request(5);
			if(json==null){
				new MessageDialog(this).show(R.string.error_network);
			}else{
				String bannerImg = null;
				// Each pass overwrites the image, uri and type, so only the last entry is kept.
				// With cnt 3, entry 2 wins; with cnt 0, bannerImg stays null and the field values
				// stay as they were.
				for(int i=0;i<json.getInt("cnt");i++){
					bannerImg = json.getString("image"+i);
					bannerUri = json.getString("uri"+i);
					bannerType = json.getInt("type"+i);
					
				}
				ImageLoader imageLoader = ImageLoader.getInstance();
				final ImageView imageView = (ImageView)findViewById(R.id.top_banner);
				imageLoader.displayImage(bannerImg, imageView);
				imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// An empty uri, or the fixed site address, falls back to type 0, so the
						// tap opens the site in a browser.
						if(bannerUri.equals("")||bannerUri.equals("http://shop.example")){
							bannerType = 0 ;
							bannerUri = "http://shop.example";
						}
						
						if(bannerType==0){
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(bannerUri));
							startActivity(intent);
						}else if(bannerType ==1){
							Intent readIntent = new Intent(getApplicationContext(), Activity_Store_Read.class);
							// For types 1 and 2 the uri must be a decimal number, because
							// Integer.valueOf throws NumberFormatException otherwise. Any type
							// other than 0, 1 or 2 does nothing.
							readIntent.putExtra("no", Integer.valueOf(bannerUri));
							startActivity(readIntent);
						}else if(bannerType ==2){
							Intent readIntent = new Intent(getApplicationContext(), Activity_Item_Read.class);
							readIntent.putExtra("no", Integer.valueOf(bannerUri));
							startActivity(readIntent);
						}
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same as setupShopImages but for item images, with dot IDs from 30000. This pager is not
	 * hidden when the list is empty.
	 */
	private void setupItemImages(final ArrayList<String> item_imgUrlList) {
		ViewPager item_read_item_img_pager = (ViewPager)findViewById(R.id.item_read_item_img_pager);
		final BannerAdapter2 bannerAdapter2 = new BannerAdapter2(getLayoutInflater());
		bannerAdapter2.setUrls(item_imgUrlList);
		item_read_item_img_pager.setAdapter(bannerAdapter2);
		
		
		final LinearLayout bannerSlot = (LinearLayout) findViewById(R.id.item_banner_slot);
		if(item_imgUrlList.size()>0){
			int size = Math.round(10 * getResources().getDisplayMetrics().density);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.rightMargin = size;
	
			for (int i = 0; i < item_imgUrlList.size(); i++) {
				ImageView circle = new ImageView(Activity_Item_Read.this);
				circle.setLayoutParams(params);
	
				if (i == 0) {
					circle.setBackgroundResource(R.drawable.page_select);
				} else {
					circle.setBackgroundResource(R.drawable.page_not);
				}
				// The first item dot is 30000, the second 30001, and so on.
				circle.setId(i + 30000);
				bannerSlot.addView(circle);
			}
		}
		item_read_item_img_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// receives the selected page and highlights its indicator
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < item_imgUrlList.size(); i++) {

					ImageView currentCircle = (ImageView)findViewById(i+30000);

					if (i == position) {
						currentCircle.setBackgroundResource(R.drawable.page_select);
					} else {
						currentCircle.setBackgroundResource(R.drawable.page_not);
					}

				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int value) {}
		});
	}	

	/**
	 * Fetches the banner list with param "1" into bannerItems, binds it to banner_pager at
	 * bannerIndex, draws the dots, and starts a new AutoSlideTask thread. bannerItems is replaced
	 * first, so a failed request leaves an empty list rather than the previous one.
	 */
	private void loadBanners() {
		bannerItems = new ArrayList<BannerItem>();
		
		try {
			ApiRequest api = new ApiRequest(this);
			api.params.add("1");
			JSONObject json = api.request(5);
			if(json==null){
				new MessageDialog(this).show(R.string.error_network);
			}else{
				
				// Each entry i is read from the keys "image"+i, "uri"+i and "type"+i, for i from 0
				// to cnt - 1.
				for(int i=0;i<json.getInt("cnt");i++){
					bannerItems.add(new BannerItem(json.getString("image"+i), json.getString("uri"+i),json.getInt("type"+i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		bannerPager = (ViewPager)findViewById(R.id.banner_pager);
		BannerAdapter bannerAdapter = new BannerAdapter(getLayoutInflater());
		bannerAdapter.setItems(bannerItems);
		bannerPager.setAdapter(bannerAdapter);
		// Restores the page shown before the last pause, because bannerIndex is not reset here.
		bannerPager.setCurrentItem(bannerIndex);

		LinearLayout bannerSlot = (LinearLayout) findViewById(R.id.banner_slot);
		if(bannerItems.size()>0){
			int size = Math.round(10 * getResources().getDisplayMetrics().density);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.rightMargin = size;
	
			for (int i = 0; i < bannerItems.size(); i++) {
				ImageView circle = new ImageView(Activity_Item_Read.this);
				circle.setLayoutParams(params);
	
				// The dot for the restored page is selected, not always the first one.
				if (i == bannerIndex) {
					circle.setBackgroundResource(R.drawable.page_select);
				} else {
					circle.setBackgroundResource(R.drawable.page_not);
				}
				circle.setId(i + 10000);
				bannerSlot.addView(circle);
			}
		}
		bannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// receives the selected page and highlights its indicator
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < bannerItems.size(); i++) {

					ImageView currentCircle = (ImageView)findViewById(i+10000);

					if (i == position) {
						// A manual swipe updates bannerIndex, so the auto-slide continues from the
						// page the user chose.
						bannerIndex = position;
						currentCircle.setBackgroundResource(R.drawable.page_select);
					} else {
						currentCircle.setBackgroundResource(R.drawable.page_not);
					}

				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int value) {}
		});

		// This thread is not stopped anywhere except onPause.
		AutoSlideTask autoSlideTask = new AutoSlideTask();
		autoSlideThread  = new Thread(autoSlideTask);
		
		autoSlideThread.start();

	}
	
	/**
	 * Inserts thousands separators. "1234567" becomes "1,234,567", and an empty string gives "".
	 * Any other text must be a whole number within long range, or Long.parseLong throws
	 * NumberFormatException.
	 */
	private String formatNumber(String number) {
		String formatNum = "";
		
		if(number.length()!=0){
			long longNum = Long.parseLong(number);
			DecimalFormat form = new DecimalFormat("###,###");
			formatNum = form.format(longNum);
		}
		return formatNum;
	}

	@Override
	public void onClick(View v) {
		// Handles only the bottom navigation bar and the back button. The other controls get their
		// own anonymous listeners in loadItemData.
		switch (v.getId()) {
		case R.id.main_home:
			// FLAG_ACTIVITY_CLEAR_TOP makes an existing instance of the target in the task come to
			// the front, and the activities above it are finished.
			Intent homeIntent = new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
			break;
		case R.id.main_category:
			new CategoryPopup(Activity_Item_Read.this).show();
			break;
		case R.id.main_write:
			Intent writeIntent = new Intent(getApplicationContext(), Activity_Item_Write.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(writeIntent);
			break;
		case R.id.main_store:
			Intent storeIntent = new Intent(getApplicationContext(), Activity_Store.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(storeIntent);
			break;
		case R.id.main_more:
			Intent moreIntent = new Intent(getApplicationContext(), Activity_More.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(moreIntent);
			break;
			
		case R.id.item_back_btn:
			onBackPressed();
			break;

		default:
			break;
		}
		
	}
	/**
	 * Moves the sliding banner forward every 2 seconds until its thread is interrupted.
	 */
	class AutoSlideTask implements Runnable{

		@Override
		public void run() {
			try {
				// An interrupt during sleep throws InterruptedException, which ends the loop. The
				// flag check covers an interrupt that arrives between sleeps.
				while(!Thread.currentThread().isInterrupted()){
					Thread.sleep(2000);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Runs on the UI thread, the same thread as onPageSelected, so
							// bannerIndex is not raced. With 3 banners the index goes 0, 1, 2, 0.
							// With none, it is set back to 0 each time.
							bannerIndex++;
							if(bannerIndex >= bannerItems.size()){
								bannerIndex =0;
							}
							bannerPager.setCurrentItem(bannerIndex);
						}
					});
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
}

/*
 * Runs a store-editing screen: it fetches the store's profile, five banner images, a coupon image
 * and a product list from the server and shows them in a pager, five slot thumbnails and a grid.
 * Picking a gallery or camera photo for the selected slot or the coupon scales it into a fixed
 * cache file and puts it into the pager adapter and the thumbnail. updateStore then sends the text
 * and per-image flags and uploads only the images that differ from the paths recorded by the last
 * loadStore. The slot path fields, the ImagePaths snapshot, the adapter URIs, selectedSlot and
 * couponSelected are shared state between these steps. onCreate must add five adapter entries
 * before loadStore calls setUri on indexes 0 to 4.
 */
package shop.kr.appsol.util.item;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import shop.kr.appsol.util.item.net.ApiRequest;
import shop.kr.appsol.util.item.ui.MessageDialog;

/**
 * Single screen that also acts as the click listener for every button, slot thumbnail and coupon
 * view it registers in onCreate.
 */
public class Activity_Store extends Activity implements View.OnClickListener{
	
	private GridView itemGrid;
	
	//Instance field
	ImagePaths imagePaths;
	private ViewPager imagePager;
	private ImageView couponImage, couponDelButton;
	private ImageView slot1Image, slot2Image, slot3Image, slot4Image, slot5Image;
	private ImageView slot1Board, slot2Board, slot3Board, slot4Board, slot5Board;	//이미지 구분자
	private StoreImagePagerAdapter imageAdapter;
	private EditText explainInput;	//매장설명
	private String storeName;
	/**
	 * The literal string "null", not a Java null, marks "no coupon image" here and in the other
	 * path fields, matching what the server sends for empty images.
	 */
	private String couponPath = "null";
	// The camera writes its photo here (EXTRA_OUTPUT), and the result is read from here.
	private File cameraFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "shop_camera.jpg");
	/**
	 * Current path per slot: the server value after loadStore, or the cache file path after a
	 * pick. setPickedImage clears cache entries under the old value before replacing it.
	 */
	private String slot1Path = "null", slot2Path = "null", slot3Path = "null";
	private String slot4Path = "null", slot5Path = "null";
	
	/**
	 * Index 0 to 4 of the slot that a picked image goes to; setPickedImage reads it when
	 * couponSelected is 0.
	 */
	private int selectedSlot = 0;	//현재 선택된 슬롯번호
	/**
	 * 1 routes the next picked photo to the coupon instead of a slot; setPickedImage resets it to
	 * 0 after use.
	 */
	private int couponSelected = 0;
	
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Snapshot of the image paths as last received from the server by loadStore; updateStore
	 * compares the adapter's current URIs against it to decide which images need uploading.
	 */
	class ImagePaths{
		public String slot1Path = "null";
		public String slot2Path = "null";
		public String slot3Path = "null";
		public String slot4Path = "null";
		public String slot5Path = "null";
		public String couponPath = "null";
	}


	//function define-------------------------------------------------------------------------------------------------------------------------------
	private String formatCount(String num){
		//1,000
		if(num.length()!=0){
			// Groups digits by thousands, e.g. "1234567" becomes "1,234,567"; an empty string is
			// returned unchanged, and non-digit text makes Long.parseLong throw
			// NumberFormatException.
			long value = Long.parseLong(num);
			num = new DecimalFormat("###,###").format(value);
		}
		return num;
	}//formatCount



	/**
	 * Writes a JPEG of the image at imagePath, rotated upright and with its longer side at most
	 * scaleSize, into the cache dir under imageFileName, and returns that file's path. Reusing a
	 * name replaces the earlier file.
	 */
	private String saveScaledImage(String imagePath, String imageFileName, int scaleSize){
		FileOutputStream fos = null;
		try{
			File itemImg = new File(getCacheDir(), imageFileName);
			if(itemImg != null && itemImg.exists()){
				itemImg.delete();
			}
			fos = new FileOutputStream(itemImg);
			//Bitmap save
			BitmapFactory.Options bitmap_options = new BitmapFactory.Options();
			// The size is read first and the image decoded at the largest power-of-two reduction
			// whose longer side still reaches scaleSize, so a large photo is never held at full
			// resolution; the exact downscaling happens after the EXIF rotation below.
			bitmap_options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, bitmap_options);
			// Worked example for a 4000x3000 photo and scaleSize 600: 4000/2 = 2000 and 4000/4 =
			// 1000 both reach 600, but 4000/8 = 500 does not, so inSampleSize stops at 4 and the
			// decode is 1000x750.
			bitmap_options.inSampleSize = 1;
			while(Math.max(bitmap_options.outWidth, bitmap_options.outHeight) / (bitmap_options.inSampleSize * 2) >= scaleSize) bitmap_options.inSampleSize *= 2;
			bitmap_options.inJustDecodeBounds = false;
			Bitmap bmp = BitmapFactory.decodeFile(imagePath, bitmap_options);
			//rotate
			ExifInterface exif = new ExifInterface(imagePath);
			// Only the three rotation tags give a non-zero angle; other orientation values are
			// decoded as if upright.
			int exifOrientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
			int exifDegree = exifToDegrees(exifOrientation);
			bmp = rotateBitmap(bmp, exifDegree);
			//resize
			int sWidth, sHeight;
			// Sizes are read after rotation, so a 90 or 270 degree turn has already swapped width
			// and height before the longer side is chosen.
			int w = bmp.getWidth(), h = bmp.getHeight();
			// Continuing the example, 1000x750 is landscape and 600 < 1000, so the output is 600
			// wide and 750 * 0.6 = 450 high; an image already within scaleSize keeps its size.
			if(w > h){
				if(scaleSize < w){
					sWidth = scaleSize;
					sHeight = (int) (h * ( (float) scaleSize / w) );
				}else{
					sWidth = w;
					sHeight = h;
				}
			}else{
				if( scaleSize < h ){
					sHeight = scaleSize;
					sWidth = (int)( w * ((float) scaleSize / h) );
				}else{
					sWidth = w;
					sHeight = h;
				}
			}
			bmp = Bitmap.createScaledBitmap(bmp, sWidth, sHeight, true);
			// Compress & Save
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			return itemImg.getPath();
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{ if(fos != null) fos.close(); }catch(Exception e){ e.printStackTrace(); }
		}
		// Any failure returns null; the callers then leave the slot empty.
		return null;

	}//saveScaledImage
	
	
	/**
	 * Requests the store record, fills the text views, slot thumbnails, coupon and pager from it,
	 * and rebuilds the product grid. It also records every image path in imagePaths so that
	 * updateStore can later tell which images changed.
	 */
	private void loadStore(){
		ApiRequest api_ = new ApiRequest(this);
		/*
		 * 0: 회원구분 코드
		 * user_id: 회원의 고유Id
		 * device_id: 단말기 고유ID
		 * 
		 * -response
		 * arg1: 매장이름
		 * arg2: 매장설명
		 * arg3: 찜 갯수			arg4: 방문자 수		
		 * arg5: 쿠폰
		 * arg6 ~ arg10: 게시물 사진1~5
		 * arg11: 방문날짜
		 */
		api_.params.add(Integer.toString(0) ); //회원구분코드
		// The same device id is sent both as the user id and as the device id.
		api_.params.add( ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getDeviceId() ); //유저아이디
		api_.params.add( ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getDeviceId()  ); // device아이디
		
		// The call blocks until a reply arrives; a null result is treated as a network failure
		// below.
		JSONObject result = api_.request(10);
		
		try{
			if(result != null){
				if(result.getBoolean("store")){
					//response
					explainInput.setText(result.getString("arg2"));
					((TextView)findViewById(R.id.store_favorite_count)).setText( formatCount(result.getString("arg3") )  + getResources().getString(R.string.count_fav));
					((TextView)findViewById(R.id.store_visiter_count)).setText( formatCount(result.getString("arg4") ) + getResources().getString(R.string.count_man) );
					((TextView)findViewById(R.id.store_last_date)).setText( getResources().getString(R.string.store_date)+result.getString("arg11") );
					// Each path is stored twice: the slot field changes when the user picks a new
					// image, while imagePaths keeps the server value for comparison in
					// updateStore.
					slot1Path = imagePaths.slot1Path = result.getString("arg6");
					slot2Path = imagePaths.slot2Path = result.getString("arg7");
					slot3Path = imagePaths.slot3Path = result.getString("arg8");
					slot4Path = imagePaths.slot4Path = result.getString("arg9");
					slot5Path = imagePaths.slot5Path = result.getString("arg10");
					
					// Server strings, including the literal "null", go into the adapter unchanged;
					// updateStore treats a URI whose text is "null" the same as an empty slot.
					imageAdapter.setUri(0,Uri.parse(result.getString("arg6")) );
					imageAdapter.setUri(1,Uri.parse(result.getString("arg7")) );
					imageAdapter.setUri(2,Uri.parse(result.getString("arg8")) );
					imageAdapter.setUri(3,Uri.parse(result.getString("arg9")) );
					imageAdapter.setUri(4,Uri.parse(result.getString("arg10")) );
					imageAdapter.notifyDataSetChanged();
					
					// The coupon delete button is shown only when a real coupon path came back;
					// otherwise it keeps its earlier visibility.
					couponPath = imagePaths.couponPath = result.getString("arg5");
					//chk load image
					if( !imagePaths.slot1Path.equals("null") ){
						imageLoader.displayImage(imagePaths.slot1Path, slot1Image);
					}
					if( !imagePaths.slot2Path.equals("null") ){
						imageLoader.displayImage(imagePaths.slot2Path, slot2Image);
					}
					if( !imagePaths.slot3Path.equals("null") ){
						imageLoader.displayImage(imagePaths.slot3Path, slot3Image);
					}
					if( !imagePaths.slot4Path.equals("null") ){
						imageLoader.displayImage(imagePaths.slot4Path, slot4Image);
					}
					if( !imagePaths.slot5Path.equals("null") ){
						imageLoader.displayImage(imagePaths.slot5Path, slot5Image);
					}
					if( !imagePaths.couponPath.equals("null") ){
						couponDelButton.setVisibility(View.VISIBLE);
						imageLoader.displayImage(imagePaths.couponPath, couponImage);
					}
					
					//Grid items
					ArrayList<ProductItem> items = new ArrayList<ProductItem>();
					// Items arrive as flat keys: "a"+i is the id, "c"+i the title, and "e"+i the
					// image, for i in 0..item_cnt-1.
					for(int i=0; i<result.getInt("item_cnt"); i++){
						items.add(new ProductItem(result.getInt("a"+i), result.getString("c"+i), result.getString("e"+i) ) );
					}
					// One entry with id 0 and null title and image is always appended after the
					// real items, so the adapter's count is item_cnt + 1 and never zero.
					items.add(new ProductItem(0, null, null));
					EditableItemGridAdapter adapter = new EditableItemGridAdapter(this);
					adapter.setItems(items);
					itemGrid.setAdapter(adapter);
					// With no real items the grid keeps its layout height; otherwise fitGridHeight
					// sizes it for three columns.
					if( result.getInt("item_cnt") > 0 ){
						fitGridHeight(itemGrid, 3); //3개씩 노출이동
					}
					
				}
				// Read whenever a reply exists, even when "store" is false; a missing arg1 throws
				// JSONException and the name stays unset.
				storeName = result.getString("arg1");
				((TextView)findViewById(R.id.store_name)).setText(storeName + getResources().getString(R.string.name_store));
			}else{
				MessageDialog msg = new MessageDialog(this);
				msg.show(R.string.error_network);
			}
			

			
		}catch(JSONException e) {
			e.printStackTrace(); 
		}
		
	}//loadStore
	
	/**
	 * Slots 0 to 4 load through the image loader into their thumbnails, 99 sets the coupon image
	 * directly, and any other number does nothing.
	 */
	private void setSlotImage(int slotNum, Uri uri){
		switch(slotNum){
		case 0 : imageLoader.displayImage(uri.toString(), slot1Image); break;
		case 1 : imageLoader.displayImage(uri.toString(), slot2Image); break;
		case 2 : imageLoader.displayImage(uri.toString(), slot3Image); break;
		case 3 : imageLoader.displayImage(uri.toString(), slot4Image); break;
		case 4 : imageLoader.displayImage(uri.toString(), slot5Image); break;
		case 99: couponImage.setImageURI(uri); break;
		}
	}//setSlotImage
	
	
	/**
	 * Sends the same request as loadStore but rebuilds only the product grid, leaving the text,
	 * slot and coupon views untouched.
	 */
	private void loadItems() {
		ApiRequest api_ = new ApiRequest(this);
		/*
		 * 0: 회원구분 코드
		 * user_id: 회원의 고유Id
		 * device_id: 단말기 고유ID
		 */
		api_.params.add(Integer.toString(0) ); //회원구분코드
		api_.params.add( ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getDeviceId() ); //유저아이디
		api_.params.add( ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getDeviceId()  ); // device아이디
		
		JSONObject result = api_.request(10);
		
		try{
			if(result != null){
				if(result.getBoolean("store")){
					//Grid items
					ArrayList<ProductItem> items = new ArrayList<ProductItem>();
					// The same flat keys as in loadStore: "a"+i, "c"+i and "e"+i for i from 0 to
					// item_cnt - 1.
					for(int i=0; i<result.getInt("item_cnt"); i++){
						items.add(new ProductItem(result.getInt("a"+i), result.getString("c"+i), result.getString("e"+i) ) );
					}
					items.add(new ProductItem(0, null, null));
					EditableItemGridAdapter adapter = new EditableItemGridAdapter(this);
					adapter.setItems(items);
					itemGrid.setAdapter(adapter);
					if( result.getInt("item_cnt") > 0 ){
						fitGridHeight(itemGrid, 3); //3개씩 노출이동
					}
				}
			}else{
				MessageDialog msg = new MessageDialog(this);
				msg.show(R.string.error_network);
			}
		
		}catch(JSONException e) {
			e.printStackTrace();
		}
		
	}//loadItems
	
	/**
	 * Hides all five selection borders, then moves the pager and shows the border for slotNum. A
	 * number outside 0 to 4 leaves every border hidden and selectedSlot unchanged.
	 */
	private void selectSlot(int slotNum){
		
		//clear slot boards
		slot1Board.setVisibility(View.INVISIBLE);
		slot2Board.setVisibility(View.INVISIBLE);
		slot3Board.setVisibility(View.INVISIBLE);
		slot4Board.setVisibility(View.INVISIBLE);
		slot5Board.setVisibility(View.INVISIBLE);
		
		switch(slotNum){
		case 0 : imagePager.setCurrentItem(slotNum); selectedSlot = 0;
			slot1Board.setVisibility(View.VISIBLE); break;
		case 1 : imagePager.setCurrentItem(slotNum); selectedSlot = 1;
			slot2Board.setVisibility(View.VISIBLE); break;
		case 2 : imagePager.setCurrentItem(slotNum); selectedSlot = 2; 
			slot3Board.setVisibility(View.VISIBLE);break; 
		case 3 : imagePager.setCurrentItem(slotNum); selectedSlot = 3; 
			slot4Board.setVisibility(View.VISIBLE); break;
		case 4 : imagePager.setCurrentItem(slotNum); selectedSlot = 4; 
			slot5Board.setVisibility(View.VISIBLE);break;
		}
		
	}
	
	/**
	 * Removes the entry for imagePath from both the memory and the disk cache of the shared image
	 * loader, so a later display of that key cannot reuse a stale bitmap.
	 */
	private void clearImageCache(String imagePath){
		com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(imagePath, imageLoader.getMemoryCache() );
		com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(imagePath, imageLoader.getDiskCache() );
	}
	
	/**
	 * Shows a centred 300x180 dp popup offering gallery (request 2574) or camera (request 2548);
	 * the result returns through onActivityResult.
	 */
	private void showPhotoPicker(){
		// select img
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The dp sizes are converted to pixels with the current display metrics, so the popup
		// keeps the same physical size on any screen density.
		int width = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 300, dm); 
		int height = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 180, dm);
		
		View popup_v = getLayoutInflater().inflate(R.layout.select_howto, null);
		 
		final PopupWindow window = new PopupWindow(popup_v, width, height, true);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		// PopupWindow needs a background drawable for touches outside it to dismiss it; an empty
		// BitmapDrawable supplies one without any visible image.
		window.setBackgroundDrawable(new BitmapDrawable());
		window.showAtLocation(popup_v, Gravity.CENTER, 0, 0);
		
		popup_v.findViewById(R.id.select_popup_close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				window.dismiss();
			}
		});
		popup_v.findViewById(R.id.select_album).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent( Intent.ACTION_PICK );
				intent.setType( MediaStore.Images.Media.CONTENT_TYPE );
				intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, 2574);
				window.dismiss();
			}
		});
		popup_v.findViewById(R.id.select_camera).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes the full photo to this file; it returns no content Uri.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
				startActivityForResult(intent, 2548);
				window.dismiss();
			}
		});
	}
	
	/**
	 * Scales the chosen photo into a fixed cache file, either the coupon file or the file for
	 * selectedSlot, and shows it. On failure that target is reset to "null" and shows nothing.
	 */
	private void setPickedImage(String imagePath){
		// The coupon flag takes priority over selectedSlot, so tapping the coupon view routes the
		// next photo there whatever slot is selected.
		if(couponSelected == 1){
			clearImageCache(couponPath);
			if(couponImage.getDrawable() != null){
				couponImage.setImageDrawable(null);
			}	
			// The fixed name "cupon1" is the file that updateStore later uploads from the cache
			// dir.
			couponPath = saveScaledImage(imagePath, "cupon1", 600);
			// When scaling fails, the coupon is reset to the empty "null" state, its delete button
			// is hidden, and the coupon flag is cleared before returning.
			if(couponPath == null){ couponPath = "null"; couponDelButton.setVisibility(View.INVISIBLE); couponSelected = 0; return; }
			couponImage.setImageURI(Uri.parse(couponPath) );
			couponDelButton.setVisibility(View.VISIBLE);
			couponSelected = 0;
			return;
		}
		// All five cases follow the same steps. Each clears the old thumbnail and the cache entry,
		// saves to "item"+index, and updates both the thumbnail and the pager entry.
		switch(selectedSlot){
		case 0: 
			if(slot1Image.getDrawable() != null){
				slot1Image.setImageDrawable(null);
			}
			clearImageCache(slot1Path);
			// The fixed names item0 to item4 are the files that updateStore uploads for slots 1 to
			// 5.
			slot1Path = saveScaledImage(imagePath, "item0", 600);
			if(slot1Path == null){ slot1Path = "null"; imageAdapter.setUri(0, null); imageAdapter.notifyDataSetChanged(); break; }
			slot1Image.setImageURI( Uri.parse(slot1Path) );
			imageAdapter.setUri(0, Uri.parse("file://"+slot1Path));
			imageAdapter.notifyDataSetChanged();
			break;
		case 1: 
			if(slot2Image.getDrawable() != null){
				slot2Image.setImageDrawable(null);
			}
			clearImageCache(slot2Path);
			slot2Path = saveScaledImage(imagePath, "item1", 600);
			if(slot2Path == null){ slot2Path = "null"; imageAdapter.setUri(1, null); imageAdapter.notifyDataSetChanged(); break; }
			slot2Image.setImageURI( Uri.parse(slot2Path) );
			imageAdapter.setUri(1, Uri.parse("file://"+slot2Path));
			imageAdapter.notifyDataSetChanged();
			break;
		case 2: 
			if(slot3Image.getDrawable() != null){
				slot3Image.setImageDrawable(null);
			}
			clearImageCache(slot3Path);
			slot3Path = saveScaledImage(imagePath, "item2", 600);
			if(slot3Path == null){ slot3Path = "null"; imageAdapter.setUri(2, null); imageAdapter.notifyDataSetChanged(); break; }
			slot3Image.setImageURI( Uri.parse(slot3Path) );
			imageAdapter.setUri(2, Uri.parse("file://"+slot3Path));
			imageAdapter.notifyDataSetChanged();
			break;
		case 3: 
			if(slot4Image.getDrawable() != null){
				slot4Image.setImageDrawable(null);
			}
			clearImageCache(slot4Path);
			slot4Path = saveScaledImage(imagePath, "item3", 600);
			if(slot4Path == null){ slot4Path = "null"; imageAdapter.setUri(3, null); imageAdapter.notifyDataSetChanged(); break; }
			slot4Image.setImageURI( Uri.parse(slot4Path) );
			imageAdapter.setUri(3, Uri.parse("file://"+slot4Path));
			imageAdapter.notifyDataSetChanged();
			break;
		case 4: 
			if(slot5Image.getDrawable() != null){
				slot5Image.setImageDrawable(null);
			}
			clearImageCache(slot5Path);
			slot5Path = saveScaledImage(imagePath, "item4", 600);
			if(slot5Path == null){ slot5Path = "null"; imageAdapter.setUri(4, null); imageAdapter.notifyDataSetChanged(); break; }
			slot5Image.setImageURI( Uri.parse(slot5Path) );
			imageAdapter.setUri(4, Uri.parse("file://"+slot5Path));
			imageAdapter.notifyDataSetChanged();
			break;
		}
	}//setPickedImage
	
	/**
	 * Sends the edited store data and uploads new images. It blocks on an empty description, and
	 * it uploads nothing when no reply arrives.
	 */
	private void updateStore(){
		if( explainInput.getText().toString().equals("") ){
			MessageDialog msg = new MessageDialog(this);
			msg.show(R.string.store_explain_null);
			return;
		}
		ApiRequest api_ = new ApiRequest(this);
		
		// Indexes 0 to 4 flag the five pager slots and index 5 the coupon, each as "1" when
		// present and "0" otherwise.
		String[] imageFlag = new String[6];
		// A slot counts as present only when its adapter URI is non-null and its text is not
		// "null", so slots deleted through my_store_main_img_del are sent as "0".
		imageFlag[0] = imageAdapter.getUri(0) != null && !imageAdapter.getUri(0).toString().equals("null") ? "1" : "0" ;
		imageFlag[1] = imageAdapter.getUri(1) != null && !imageAdapter.getUri(1).toString().equals("null") ? "1" : "0" ;
		imageFlag[2] = imageAdapter.getUri(2) != null && !imageAdapter.getUri(2).toString().equals("null") ? "1" : "0" ;
		imageFlag[3] = imageAdapter.getUri(3) != null && !imageAdapter.getUri(3).toString().equals("null") ? "1" : "0" ;
		imageFlag[4] = imageAdapter.getUri(4) != null && !imageAdapter.getUri(4).toString().equals("null") ? "1" : "0" ;
		
		// The coupon flag comes from whether the coupon view currently shows a drawable, not from
		// couponPath.
		imageFlag[5] = String.valueOf(couponImage.getDrawable() != null ? 1 : 0);
		
		/*
		 * 2: 매장수정 코드
		 * shopname: 매장 이름
		 * img1_uploaded: 이미지1 등록여부 (0~1)
		 * img2_uploaded: 이미지2 등록여부 (0~1)
		 * img3_uploaded: 이미지3 등록여부 (0~1)
		 * explain: 매장 설명 
		 * cupon_uploaded: 쿠폰 등록여부 (0~1)
		 * img4_uploaded: 이미지4 등록여부 (0~1)
		 * img5_uploaded: 이미지5 등록여부 (0~1)		
		 */
		api_.params.add(Integer.toString(2));
		// Parameter order is fixed: the code 2, name, flags for images 1 to 3, description, coupon
		// flag, then flags for images 4 and 5, matching the block above.
		api_.params.add(storeName);
		api_.params.add(imageFlag[0]);
		api_.params.add(imageFlag[1]);
		api_.params.add(imageFlag[2]);
		api_.params.add(explainInput.getText().toString());
		api_.params.add(imageFlag[5]);
		api_.params.add(imageFlag[3]);
		api_.params.add(imageFlag[4]);
		
		// The upload file names are built from this reply's "arg" value, so the request must
		// finish before any upload starts.
		JSONObject response_ = api_.request(10);
		
		try{
			if(response_ != null){
				ImageUploader imageUploader;
				//image 저장 
				//func upload(파일절대 path, 파일명(업로드 후))
				if(imageAdapter.getUri(0) != null && !imageAdapter.getUri(0).toString().equals("null") && !imagePaths.slot1Path.equals(imageAdapter.getUri(0).toString())){
					imageUploader = new ImageUploader();
					imageUploader.upload(getCacheDir() + "/item0", response_.getString("arg")+ "-1"+".jpg" , "store_banner"); 
				} 
				if(imageAdapter.getUri(1) != null && !imageAdapter.getUri(1).toString().equals("null") && !imagePaths.slot2Path.equals(imageAdapter.getUri(1).toString())){
					imageUploader = new ImageUploader();
					imageUploader.upload(getCacheDir() + "/item1", response_.getString("arg")+ "-2"+".jpg" , "store_banner");
				}
				if(imageAdapter.getUri(2) != null && !imageAdapter.getUri(2).toString().equals("null") && !imagePaths.slot3Path.equals(imageAdapter.getUri(2).toString()) ){
					imageUploader = new ImageUploader();
					imageUploader.upload(getCacheDir() + "/item2", response_.getString("arg")+ "-3"+".jpg" , "store_banner");
				}
				if(imageAdapter.getUri(3) != null && !imageAdapter.getUri(3).toString().equals("null") && !imagePaths.slot4Path.equals(imageAdapter.getUri(3).toString()) ){
					imageUploader = new ImageUploader();
					imageUploader.upload(getCacheDir() + "/item3", response_.getString("arg")+ "-4"+".jpg" , "store_banner");
				}
				if(imageAdapter.getUri(4) != null && !imageAdapter.getUri(4).toString().equals("null") && !imagePaths.slot5Path.equals(imageAdapter.getUri(4).toString()) ){
					imageUploader = new ImageUploader();
					imageUploader.upload(getCacheDir() + "/item4", response_.getString("arg")+ "-5"+".jpg" , "store_banner");
				}
				// The coupon goes to a separate "store_cupon" target under the reply's arg value
				// plus "-1.jpg".
				if(couponImage.getDrawable() != null && !imagePaths.couponPath.equals(couponPath) ){
					imageUploader = new ImageUploader();
					imageUploader.upload(getCacheDir() + "/cupon1", response_.getString("arg") + "-1"+".jpg" , "store_cupon");
				}
				
			}else{
				MessageDialog msg = new MessageDialog(this);
				msg.show(R.string.error_network);
				return;
			}
		}catch(JSONException e) {
			e.printStackTrace(); 
			return;
		}
		
		// A missing reply returns above, as does one that lacks the store number an upload needs;
		// only then are the update message and the reload skipped.
		MessageDialog msg = new MessageDialog(this);
		msg.show(R.string.store_update);
		loadStore();
	}//updateStore
	
	
	/**
	 * Converts an EXIF orientation tag to a clockwise angle: ROTATE_90, ROTATE_180 and ROTATE_270
	 * give 90, 180 and 270, and every other value, including the flipped ones, gives 0.
	 */
	public int exifToDegrees(int exifOrientation) {        
		if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90){
			return 90;
		}else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180){
			return 180;
		}else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270){
			return 270;
		}
		return 0;
	}    

	//이미지 회전
	public Bitmap rotateBitmap(Bitmap source, int degrees) {
		// A zero angle or a null bitmap returns the input unchanged. Otherwise the result is the
		// rotated copy, whose size follows the rotated bounds, so a 90 degree turn swaps width and
		// height.
		if(degrees != 0 && source != null) {
			Matrix m = new Matrix();
			// The rotation pivots on the bitmap's centre; createBitmap then translates the result
			// so that it starts at 0,0.
			m.setRotate(degrees, (float) source.getWidth() / 2, (float) source.getHeight() / 2);
			try {
				Bitmap converted = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
				// The source is recycled only when createBitmap returned a new object, so callers
				// must use the returned bitmap and not the one they passed in.
				if(source != converted){
					source.recycle();
					source = converted;
				}

			} catch(OutOfMemoryError ex) {
			}

		}
		// If memory runs out during rotation, the error is swallowed and the unrotated source is
		// returned.
		return source;
	}

	/**
	 * Turns a MediaStore content Uri from the gallery picker into a file path so that
	 * saveScaledImage and ExifInterface can open it.
	 */
	public String getRealPath(Uri imgUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(imgUri, proj, null, null, null);
		// managedQuery ties the cursor to the activity's lifecycle. Only the first row's DATA
		// column is read; no cursor or no row gives null.
		if(cursor == null) return null;
		// getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks the DATA
		// column.
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		if(!cursor.moveToFirst()) return null;

		return cursor.getString(column_index);
	}
	
	/**
	 * Sets the grid's height to the number of rows times the height of its first cell, so that
	 * every row shows without scrolling inside the grid.
	 */
	public void fitGridHeight(GridView gridView, int columns){
		ListAdapter gridAdapter = gridView.getAdapter();
		if(gridAdapter != null){
			int itemCount = gridAdapter.getCount();
			// Integer division happens before the cast, so items holds the number of full rows,
			// e.g. 7 items in 3 columns gives 2.
			float items = (float) (itemCount / columns);

			// Measuring UNSPECIFIED gives the first cell's natural height.
			View listItem = gridAdapter.getView(0, null, gridView);
			listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

			int totalHeight;
			if(itemCount > columns){
				// A partial last row adds one more row: 7 items in 3 columns gives 2 + 1 = 3 rows,
				// while 6 items give exactly 2.
				totalHeight = listItem.getMeasuredHeight() * ( (itemCount % columns == 0) ? ((int)items) : (int)items + 1);
			}else{
				//1줄
				totalHeight = listItem.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = gridView.getLayoutParams();
			params.height = totalHeight;
			gridView.setLayoutParams(params);
		}
		
		
	}
	/**
	 * Both request codes match the ones used in showPhotoPicker; cancelled or failed results are
	 * ignored, so the slot keeps its current image.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String path = "";
		switch(requestCode){
		// The camera wrote its photo to the file given in EXTRA_OUTPUT; the gallery result's
		// content URI is resolved to a file path through MediaStore.
		case 2548 : if(resultCode== RESULT_OK){
			// This reads the same file for every capture, so each new photo replaces the previous
			// one at this path.
			path = cameraFile.getPath();
			setPickedImage(path);
		}
		break;
		case 2574: if(resultCode== RESULT_OK){
			path = getRealPath(data.getData());
			setPickedImage(path);
		}
		break;
		}
		
	}//onActivityResult()

	/**
	 * Routes every registered view's clicks. Navigation targets are started at the end, after the
	 * switch has built their intent.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch(v.getId()){
		case R.id.main_home: 
			intent = new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); break;
		case R.id.main_category: 
			CategoryPopup mPopup = new CategoryPopup(this);
			mPopup.show(); break;
		case R.id.main_write: 
			intent = new Intent(getApplicationContext(), Activity_Item_Write.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); break;
		case R.id.main_more: intent = new Intent(getApplicationContext(), Activity_More.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); break;
		
		case R.id.store_back_btn: onBackPressed(); break;
		
		// Clears only the selected slot's thumbnail and adapter URI; the slot path field keeps its
		// value, and updateStore later reports the slot as empty.
		case R.id.my_store_main_img_del:
			if(selectedSlot == 0){
				slot1Image.setImageDrawable(null);
				imageAdapter.setUri(0, null);
			}else if(selectedSlot == 1){
				slot2Image.setImageDrawable(null);
				imageAdapter.setUri(1, null);
			}else if(selectedSlot == 2){
				slot3Image.setImageDrawable(null);
				imageAdapter.setUri(2, null);
			}else if(selectedSlot == 3){
				slot4Image.setImageDrawable(null);
				imageAdapter.setUri(3, null);
			}else if(selectedSlot == 4){
				slot5Image.setImageDrawable(null);
				imageAdapter.setUri(4, null);
			}
			imageAdapter.notifyDataSetChanged();
			break;
		case R.id.shop_update_btn: updateStore(); break;
		
		// The first tap on a slot only selects it, and a second tap on the already selected slot
		// opens the photo picker. Any slot tap also cancels a pending coupon choice.
		case R.id.store_img_slot1: 
			if (selectedSlot == 0) showPhotoPicker();
			else selectSlot(0);
			selectedSlot = 0;
			couponSelected = 0;
			break; 
		case R.id.store_img_slot2: 
			if(1 == selectedSlot) showPhotoPicker();
			else selectSlot(1);
			selectedSlot = 1;
			couponSelected = 0;
			break;
		case R.id.store_img_slot3:
			if(2 == selectedSlot) showPhotoPicker();
			else selectSlot(2);
			selectedSlot = 2;
			couponSelected = 0;
			break;
		case R.id.store_img_slot4:
			if(3 == selectedSlot) showPhotoPicker();
			else selectSlot(3);
			selectedSlot = 3;
			couponSelected = 0;
			break;
		case R.id.store_img_slot5:
			if(4 == selectedSlot) showPhotoPicker();
			else selectSlot(4);
			selectedSlot = 4;
			couponSelected = 0;
			break;
		case R.id.store_cupon: 
			// The flag is set right after the popup opens; the photo comes back later in
			// onActivityResult, so setPickedImage sees the flag as 1.
			showPhotoPicker();
			couponSelected = 1;
			break;
		case R.id.cupon_del:
			// Clearing the drawable makes updateStore send a coupon flag of "0"; couponPath is
			// left as it was.
			couponImage.setImageDrawable(null);
			couponDelButton.setVisibility(View.INVISIBLE);
			break;
		}
		
		if(intent!=null) 
			startActivity(intent);
		
	}//onClick()

	/**
	 * Binds the views and listeners, prepares five empty pager entries, loads the store from the
	 * server, and then applies any saved instance state over the server data.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store);
		
		//button set
		findViewById(R.id.main_home).setOnClickListener(this);
		findViewById(R.id.main_category).setOnClickListener(this);
		findViewById(R.id.main_write).setOnClickListener(this);
		findViewById(R.id.main_store).setOnClickListener(this);
		findViewById(R.id.main_more).setOnClickListener(this);
		
		//button set
		findViewById(R.id.shop_update_btn).setOnClickListener(this);
		findViewById(R.id.store_back_btn).setOnClickListener(this);
		
		//ImageView set
		slot1Image = (ImageView) findViewById(R.id.store_img_slot1);
		slot2Image = (ImageView) findViewById(R.id.store_img_slot2);
		slot3Image = (ImageView) findViewById(R.id.store_img_slot3);
		slot4Image = (ImageView) findViewById(R.id.store_img_slot4);
		slot5Image = (ImageView) findViewById(R.id.store_img_slot5);
		
		slot1Board = (ImageView) findViewById(R.id.store_img_slot1_board);
		slot2Board = (ImageView) findViewById(R.id.store_img_slot2_board);
		slot3Board = (ImageView) findViewById(R.id.store_img_slot3_board);
		slot4Board = (ImageView) findViewById(R.id.store_img_slot4_board);
		slot5Board = (ImageView) findViewById(R.id.store_img_slot5_board);
		
		//EditView set
		explainInput = (EditText) findViewById(R.id.store_explain);
		
		//image paths set
		imagePaths = new ImagePaths();
		
		
		couponImage = (ImageView) findViewById(R.id.store_cupon);
		couponDelButton = (ImageView) findViewById(R.id.cupon_del);
		couponImage.setOnClickListener(this);
		couponDelButton.setOnClickListener(this);
		 
		slot1Image.setOnClickListener(this);
		slot2Image.setOnClickListener(this);
		slot3Image.setOnClickListener(this);
		slot4Image.setOnClickListener(this);
		slot5Image.setOnClickListener(this);
		
		//Gallery
		itemGrid = (GridView) findViewById(R.id.store_item);
		imagePager = (ViewPager) findViewById(R.id.store_img_pager);
		
		imageAdapter = new StoreImagePagerAdapter( getLayoutInflater() );
		
		// The adapter gets this activity as its listener, so clicks it reports arrive in onClick.
		imageAdapter.setDeleteListener(this);
	
		// Five placeholder entries must exist before loadStore and the restore loop call setUri on
		// indexes 0 to 4.
		imageAdapter.addUri(null);	//データのダミー追加
		imageAdapter.addUri(null);
		imageAdapter.addUri(null);
		imageAdapter.addUri(null);
		imageAdapter.addUri(null);
		

		// Swiping the pager runs selectSlot, which keeps the selection border and selectedSlot in
		// step with the visible page.
		imagePager.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				//選択された番号を保存
				selectSlot(position);
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
		});
		imagePager.setAdapter(imageAdapter);
		// The server load runs before restoring saved state, so restored URIs, the description and
		// the coupon replace what the server sent.
		loadStore();
		
		// Keys "arg0" to "arg4" are the ones written by onSaveInstanceState; a missing key empties
		// that pager entry but leaves its thumbnail as loadStore set it.
		if(savedInstanceState != null){
			for(int i=0; i<5; i++){
				if(savedInstanceState.getString("arg"+i)!=null){
					imageAdapter.setUri(i, Uri.parse(savedInstanceState.getString("arg"+i)));
					setSlotImage(i, Uri.parse(savedInstanceState.getString("arg"+i)));
				}else{
					imageAdapter.setUri(i, null);
				}
			}
			if(savedInstanceState.getString("explain") != null)
				explainInput.setText(savedInstanceState.getString("explain"));
			// The coupon path is restored into couponPath and shown through the slot number 99
			// path of setSlotImage.
			if(savedInstanceState.getString("cupon") != null){
				couponPath = savedInstanceState.getString("cupon");
				setSlotImage(99, Uri.parse(couponPath));
			}
		}
	}//onCreate()

	/**
	 * onResume also follows every onCreate, so the grid is fetched again on first start as well as
	 * on returning from another screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		//loadItems
		loadItems();
		imageAdapter.notifyDataSetChanged();
	}

	
	/**
	 * Stores what onCreate restores: each non-null pager URI under "arg"+index, the description
	 * only when it is non-empty, and the coupon path every time.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The adapter holds the five entries added in onCreate, so the keys run from "arg0" to
		// "arg4".
		for(int i=0; i< imageAdapter.getCount(); i++){
			if(imageAdapter.getUri(i)!=null)
				outState.putString("arg"+i, imageAdapter.getUri(i).toString());
		}
		if(!explainInput.getText().toString().equals("")){
			outState.putString("explain", explainInput.getText().toString());
		}
		// Saved even when it is the string "null", so onCreate always finds a "cupon" key after a
		// state save.
		outState.putString("cupon", couponPath);
		
	}//onSaveInstanceState

}//Activity_Store

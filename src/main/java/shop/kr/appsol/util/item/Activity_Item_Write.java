/*
 * Runs the product-registration form: the user fills in name, count, cost, description and tags,
 * picks a category, and chooses up to five product pictures plus one coupon picture. Each picture
 * comes from the album or the camera, goes through resizeAndSave into the app cache under a fixed
 * name, and is then shown both in a slot thumbnail and in the ViewPager adapter. selectedSlot and
 * cuponMode decide where the next picked picture lands, so the click handlers set them before the
 * picker result arrives in onActivityResult. On submit, the form is checked, sent as an ordered
 * parameter list, and the cached files are uploaded under the item number the server returns. The
 * slot URIs, texts, category position and coupon path go into the saved instance state and are
 * read back in onCreate.
 */
package shop.kr.appsol.util.item;

import android.app.Activity;
import android.content.Context;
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
import android.provider.MediaStore.MediaColumns;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import shop.kr.appsol.util.item.net.ApiRequest;
import shop.kr.appsol.util.item.ui.MessageDialog;

/**
 * Serves as the click listener for every button it wires up in onCreate; onClick dispatches on the
 * view id.
 */
public class Activity_Item_Write extends Activity implements OnClickListener {

    // 상품 등록 입력폼
    private Spinner     categorySpinner;
    /**
     * Backing list for the spinner's ArrayAdapter; it is filled from the category request in
     * onCreate before the adapter is built, and stays empty if that request fails.
     */
    private ArrayList<String> categories;
    private ViewPager   imagePager;
    /**
     * Holds one URI per slot at indexes 0 to 4; submitItem and onSaveInstanceState read the slot
     * state from here, not from the thumbnails.
     */
    private StoreImagePagerAdapter imageAdapter;
    private ImageView   cuponImage, cuponDelete, slotImage1, slotImage2, slotImage3, slotImage4, slotImage5;
    private ImageView   slotBoard1, slotBoard2, slotBoard3, slotBoard4, slotBoard5;

    private EditText    explainInput, tagInput, nameInput, countInput, costInput;

    /**
     * The string "null", not a null reference, marks no coupon; it is also what
     * onSaveInstanceState writes when there is none.
     */
    private String      cuponPath   = "null";
    // 카메라가 촬영한 사진을 저장하는 파일 (EXTRA_OUTPUT)
    private File        cameraFile  = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "shop_camera.jpg");
    /**
     * The five slotPath fields hold the cache path of each slot's resized picture, index for index
     * with slotImage1..5 and the adapter, and use the string "null" when empty.
     */
    private String      slotPath0   = "null";
    private String      slotPath1   = "null";
    private String      slotPath2   = "null";
    private String      slotPath3   = "null";
    private String      slotPath4   = "null";

    /**
     * Index 0 to 4 of the slot that receives the next picked picture; it starts at 0, so the first
     * tap on slot 1 opens the photo popup at once.
     */
    private int         selectedSlot= 0;
    /**
     * When 1, the next picked picture goes to the coupon instead of a slot; applyPickedImage and
     * the slot taps set it back to 0.
     */
    private int         cuponMode   = 0;

    /**
     * Shared Universal Image Loader instance; it is used here only so deleteOldImages can reach
     * its memory and disk caches.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();

    // 이미지 사이즈 변경한 후에 적당한 위치에 저장후 Path를 반환하는 함수
    private String resizeAndSave(String picturePath, String name, int size)
    {
        // Declared outside the try so the finally block can close the stream on every path,
        // including failures.
        FileOutputStream out = null;

        try
        {
            // 저장할 파일 컨테이너를 생성한다
            File resizedFile = new File(getCacheDir(), name);

            // 예전에 작업해둔 찌그러기가 있으면 삭제한다
            if(resizedFile.exists()) resizedFile.delete();

            // 저장할 파일의 스트림을 생성한다
            out = new FileOutputStream(resizedFile);

            // 비트맵의 옵션을 설정한다
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The size is read first, and the sample size is the largest power of two that keeps
            // the longer side at least size, so a large photo is never decoded at full
            // resolution. The scaling step below makes the exact size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(picturePath, options);
            // Worked example with size 600 and a 4000x3000 photo: 4000/2=2000 and 4000/4=1000 are
            // both at least 600, so the sample size doubles to 4; 4000/8=500 is below 600, so it
            // stops at 4 and decodes about 1000x750.
            options.inSampleSize = 1;
            while(Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size) options.inSampleSize *= 2;
            // Switched back so the second decodeFile returns pixels instead of only filling in the
            // size fields.
            options.inJustDecodeBounds = false;

            // 지정한 위치에서의 이미지를 줄인 사이즈로 Bitmap 메모리에 올린다
            Bitmap src = BitmapFactory.decodeFile(picturePath, options);

            // 이미지의 Exif 정보를 얻는다
            ExifInterface exif = new ExifInterface(picturePath);

            // 방향정보를 얻어온다
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // 방향을 integer 각도로 변환해준다
            int exifDegree = exifToDegrees(exifOrientation);

            // Bitmap을 회전한다
            src = rotateBitmap(src, exifDegree);


            // 사이즈 변경전 미리 가로세로크기를 얻어둔다
            int src_w = src.getWidth();
            // Read after rotation, so a 90 or 270 degree photo has its width and height swapped
            // before the longer side is chosen.
            int src_h = src.getHeight();

            // 변경될 실제 가로세로 사이즈
            int dst_w = 0;
            // Both stay 0 only until one of the four branches below sets them; every branch
            // assigns both.
            int dst_h = 0;

            // 긴 쪽이 최대 크기를 넘지 않도록 제한한다
            if(src_w > src_h) // 가로가 더 길때
            {
                // Landscape example: a 1000x750 decode with size 600 gives ratio 0.6, so the
                // result is 600x450.
                if(size < src_w)
                {
                    // 새이미지 크기를 최대 크기에 맞게 변경한다
                    float src_h_f = (float) src_h;
                    float src_w_f = (float) src_w;
                    float size_f  = (float) size;
                    float ratio   = size_f / src_w_f;
                    dst_w = size;
                    // The cast truncates, so the short side can lose up to one pixel, for example
                    // 749.9 becomes 749.
                    dst_h = (int)(src_h_f * ratio);
                }
                else
                {
                    // Pictures already within the limit keep their size; nothing is ever scaled
                    // up.
                    dst_w = src_w;
                    dst_h = src_h;
                }
            }
            else // 세로가 더 길때
            {
                // Square pictures also take this branch; a 750x1000 portrait gives ratio 0.6 and
                // becomes 450x600.
                if(size < src_h)
                {
                    // 새이미지 크기를 최대 크기에 맞게 변경한다
                    float src_h_f = (float) src_h;
                    float src_w_f = (float) src_w;
                    float size_f  = (float) size;
                    float ratio   = size_f / src_h_f;
                    dst_h = size;
                    dst_w = (int)(src_w_f * ratio);
                }
                else
                {
                    dst_w = src_w;
                    dst_h = src_h;
                }
            }

            // 변경한 이미지를 적용한다
            Bitmap resized = Bitmap.createScaledBitmap(src, dst_w, dst_h, true);

            // The JPEG goes into the cache file opened above, so a later call with the same name
            // replaces the previous picture.
            resized.compress(Bitmap.CompressFormat.JPEG, 100, out);

            return resizedFile.getPath();
        }
        catch(FileNotFoundException fe)
        {
            fe.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // 파일 스트림을 닫는다
            try { if(out != null) out.close(); } catch(Exception e) { e.printStackTrace(); }
        }

        // Reached only after an exception, so callers get null instead of a path and leave the
        // slot empty.
        return null;
    }



    // 보내질 사진을 가지고 올 방법을 선택하는 팝업창을 가지고오는 함수
    private void showPhotoPopup()
    {
        // 디바이스에 따라 팝업창의 크기를 지정해 준다
        DisplayMetrics metrics  = getResources().getDisplayMetrics();
        // The dp sizes become pixels for the current screen; at density 2.0 the popup is 600x360
        // px.
        int popWidth            = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300.f, metrics);
        int popHeight           = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180.f, metrics);

        View layout             = getLayoutInflater().inflate(R.layout.select_howto, null);
        final PopupWindow popup = new PopupWindow(layout, popWidth, popHeight, true);

        popup.setTouchable(true);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        // Giving the popup a background drawable lets outside touches dismiss it, which
        // setOutsideTouchable alone does not do on older platform versions.
        popup.setBackgroundDrawable(new BitmapDrawable());
        // The popup is shown before its buttons get listeners, which is fine because
        // showAtLocation returns at once and the clicks come later on the same thread.
        popup.showAtLocation(layout, Gravity.CENTER, 0, 0);

        // 닫기 버튼에 리스너 설정
        layout.findViewById(R.id.select_popup_close).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                popup.dismiss();
            }
        });

        // 앨범에서 선택하기 버튼에 리스너 설정
        layout.findViewById(R.id.select_album).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Asks for an image from the media store; the chosen item comes back as a content
                // URI in onActivityResult.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
                intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // 앨범 선택 요청 코드
                startActivityForResult(intent, 2574);
                // The popup is closed only after the picker has been started, so the request code
                // is registered whatever happens to the popup.
                popup.dismiss();
            }
        });

        // 사진 촬영하기 버튼에 리스너 설정
        layout.findViewById(R.id.select_camera).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each capture overwrites the same cameraFile; this is fine because
                // applyPickedImage copies a resized version into the cache before the next
                // capture.
                Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                // 카메라가 촬영한 사진을 이 파일에 저장한다 (content Uri는 돌려주지 않는다)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                // 카메라 촬영 요청 코드
                startActivityForResult(intent, 2548);
                popup.dismiss();
            }
        });
    }



    // 사진이 정해졌을때 선택된 슬롯의 이미지를 변경해주는 함수
    private void setSlotImage(int index, Uri uri)
    {
        // Index 0 to 4 maps to slotImage1..5 and 99 to the coupon view; any other index changes
        // nothing.
        switch(index)
        {
            case 0:
                slotImage1.setImageURI(uri);
                break;

            case 1:
                slotImage2.setImageURI(uri);
                break;

            case 2:
                slotImage3.setImageURI(uri);
                break;

            case 3:
                slotImage4.setImageURI(uri);
                break;

            case 4:
                slotImage5.setImageURI(uri);
                break;

            // 99 is the coupon code onCreate uses when it restores the saved coupon path.
            case 99:
                cuponImage.setImageURI(uri);
                break;
        }
    }



    // 이전 이미지 경로를 캐시에서 정리하기 위한 함수
    private void deleteOldImages(String filePath)
    {
        // Removes whatever the shared ImageLoader cached under this path from memory and disk,
        // since each slot's resized file keeps the same name across picks.
        com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(filePath, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(filePath, imageLoader.getDiskCache());
    }



    // 상품등록을 서버에 요청하는 함수
    private void submitItem()
    {
        // 파일의 존재 유무 검사
        String item0 = imageAdapter.getUri(0) != null && !imageAdapter.getUri(0).toString().equals("null")?"1":"0";
        // Each flag is "1" when that slot's pager URI is non-null and does not print as "null",
        // otherwise "0"; the same test is repeated before each upload below.
        String item1 = imageAdapter.getUri(1) != null && !imageAdapter.getUri(1).toString().equals("null")?"1":"0";
        String item2 = imageAdapter.getUri(2) != null && !imageAdapter.getUri(2).toString().equals("null")?"1":"0";
        String item3 = imageAdapter.getUri(3) != null && !imageAdapter.getUri(3).toString().equals("null")?"1":"0";
        String item4 = imageAdapter.getUri(4) != null && !imageAdapter.getUri(4).toString().equals("null")?"1":"0";
        // The coupon counts as present when its view has a drawable, not by looking at cuponPath.
        String hasCupon = cuponImage.getDrawable() != null?"1":"0";

        // 데이터 입력 유무를 판별
        if(nameInput.getText().toString().equals(""))
            new MessageDialog(this).show(R.string.item_name_error);
        else if(explainInput.getText().toString().equals(""))
            new MessageDialog(this).show(R.string.item_explain_error);
        else if(tagInput.getText().toString().equals(""))
            new MessageDialog(this).show(R.string.item_tag_error);
        else if(item0.equals("0") && item1.equals("0") && item2.equals("0") && item3.equals("0") && item4.equals("0"))
            new MessageDialog(this).show(R.string.item_image_error);
        else if(item0.equals("0"))
            new MessageDialog(this).show(R.string.item_first_image_error);
        // 카테고리 목록을 받지 못했으면 선택된 카테고리가 없다
        else if(categorySpinner.getSelectedItem() == null)
            new MessageDialog(this).show(R.string.error_network);
        else
        {
            // 모든 검사를 통과했으면 작업을 진행
            ApiRequest request      = new ApiRequest(this);
            // The parameter list is positional: the flags for slots 3 and 4 come after the cost,
            // not next to the other three flags, so new values must go in without shifting these
            // positions.
            request.params.add(Integer.toString(0));
            request.params.add(((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
            request.params.add(nameInput.getText().toString());
            request.params.add(countInput.getText().toString());
            // This can't be null here, because the check above stops the submit when the spinner
            // has no selected item.
            request.params.add(categorySpinner.getSelectedItem().toString());
            request.params.add(item0);
            request.params.add(item1);
            request.params.add(item2);
            request.params.add(explainInput.getText().toString());
            request.params.add(tagInput.getText().toString());
            request.params.add(hasCupon);
            request.params.add(costInput.getText().toString());
            request.params.add(item3);
            request.params.add(item4);

            // A null result means nothing was registered; only the network dialog is shown and no
            // file is uploaded.
            JSONObject result = request.request(11);
            try
            {
                // On success, "arg" in the result is used both as the file-name prefix for the
                // uploads and as the item number passed to the read screen.
                if(result == null)
                {
                    new MessageDialog(this).show(R.string.error_network);
                }
                else
                {
                    // 해당 파일들을 서버로 업로드한다
                    if(imageAdapter.getUri(0) != null && !imageAdapter.getUri(0).toString().equals("null"))
                        new ImageUploader().upload(getCacheDir() + "/item" + 0, result.getString("arg") + "-1.jpg", "item_image");

                    // Like the slot 0 upload above, each upload reads cache file "item" plus the
                    // slot index, the name resizeAndSave gave it, and names it with the arg prefix
                    // and the slot number counted from 1, so slot 1 becomes "arg-2.jpg".
                    if(imageAdapter.getUri(1) != null && !imageAdapter.getUri(1).toString().equals("null"))
                        new ImageUploader().upload(getCacheDir() + "/item" + 1, result.getString("arg") + "-2.jpg", "item_image");

                    if(imageAdapter.getUri(2) != null && !imageAdapter.getUri(2).toString().equals("null"))
                        new ImageUploader().upload(getCacheDir() + "/item" + 2, result.getString("arg") + "-3.jpg", "item_image");

                    if(imageAdapter.getUri(3) != null && !imageAdapter.getUri(3).toString().equals("null"))
                        new ImageUploader().upload(getCacheDir() + "/item" + 3, result.getString("arg") + "-4.jpg", "item_image");

                    if(imageAdapter.getUri(4) != null && !imageAdapter.getUri(4).toString().equals("null"))
                        new ImageUploader().upload(getCacheDir() + "/item" + 4, result.getString("arg") + "-5.jpg", "item_image");

                    // The coupon reads "cupon1", the name applyPickedImage uses, and shares the
                    // "-1.jpg" suffix with the first product picture but is sent with a different
                    // type.
                    if(cuponImage.getDrawable() != null)
                        new ImageUploader().upload(getCacheDir()+"/cupon"+1, result.getString("arg")+"-1.jpg", "item_cupon");

                    new MessageDialog(this).show(R.string.item_insert_success);

                    // 업로드가 완료 되었으면 상품 보기창으로 이동합니다
                    Intent intent = new Intent(getApplicationContext(), Activity_Item_Read.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // FLAG_ACTIVITY_CLEAR_TOP above means an existing read screen in the back
                    // stack is brought forward with the activities above it cleared.
                    intent.putExtra("no", result.getInt("arg"));
                    startActivity(intent);
                }
            }
            catch (JSONException e)
            {
                // Reached if "arg" is missing or of the wrong type; uploads already started before
                // the failing getString stay started and no success dialog appears.
                e.printStackTrace();
            }
        }
    }



    // 선택된 슬롯의 테두리를 표시하는 함수
    private void selectSlot(int index)
    {
        // All five borders are hidden first, so for an index outside 0 to 4 none is visible and
        // selectedSlot keeps its old value.
        slotBoard1.setVisibility(View.INVISIBLE);
        slotBoard2.setVisibility(View.INVISIBLE);
        slotBoard3.setVisibility(View.INVISIBLE);
        slotBoard4.setVisibility(View.INVISIBLE);
        slotBoard5.setVisibility(View.INVISIBLE);

        switch(index)
        {
            case 0:
                // Moving the pager fires onPageSelected, which calls back into selectSlot with the
                // same index.
                imagePager.setCurrentItem(index);
                selectedSlot = 0;
                slotBoard1.setVisibility(View.VISIBLE);
                break;

            case 1:
                imagePager.setCurrentItem(index);
                selectedSlot = 1;
                slotBoard2.setVisibility(View.VISIBLE);
                break;

            case 2:
                imagePager.setCurrentItem(index);
                selectedSlot = 2;
                slotBoard3.setVisibility(View.VISIBLE);
                break;

            case 3:
                imagePager.setCurrentItem(index);
                selectedSlot = 3;
                slotBoard4.setVisibility(View.VISIBLE);
                break;

            case 4:
                imagePager.setCurrentItem(index);
                selectedSlot = 4;
                slotBoard5.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }



    // 선택된 이미지를 해당 슬롯에 적용해주는 함수
    private void applyPickedImage(String path)
    {
        // The coupon branch ignores selectedSlot entirely, so the slot highlight is left unchanged
        // by a coupon pick.
        if(cuponMode == 1)
        {
            // 사진을 적용한 후 삭제버튼이 나오게 한다
            if(cuponImage.getDrawable() != null) cuponImage.setImageDrawable(null);
            cuponPath = resizeAndSave(path, "cupon"+1, 600);
            // On failure the coupon goes back to empty with the delete button hidden, and
            // cuponMode is still reset so the next pick goes to a slot.
            if(cuponPath == null) { cuponPath = "null"; cuponDelete.setVisibility(View.INVISIBLE); cuponMode = 0; return; }
            cuponImage.setImageURI(Uri.parse(cuponPath));
            cuponDelete.setVisibility(View.VISIBLE);
            // Reset after every coupon pick, so a following pick goes to the selected slot unless
            // the coupon box is tapped again.
            cuponMode = 0;
        }
        else
        {
            // 선택된 슬롯의 이미지를 변경한다
            switch(selectedSlot)
            {
                case 0:
                    // Same reload reason as for the coupon: the resized file reuses the name
                    // "item0", so the view must forget its old URI first.
                    if(slotImage1.getDrawable() != null) slotImage1.setImageDrawable(null);
                    // Called with the previous path, which is the string "null" before the first
                    // pick.
                    deleteOldImages(slotPath0);
                    slotPath0 = resizeAndSave(path, "item"+0, 600);
                    // A failed resize empties both the path and the pager entry, so submitItem
                    // counts this slot as having no picture.
                    if(slotPath0 == null) { slotPath0 = "null"; imageAdapter.setUri(0, null); imageAdapter.notifyDataSetChanged(); break; }
                    slotImage1.setImageURI(Uri.parse(slotPath0));
                    imageAdapter.setUri(0, Uri.parse("file://"+slotPath0));
                    imageAdapter.notifyDataSetChanged();
                    break;

                case 1:
                    if(slotImage2.getDrawable() != null) slotImage2.setImageDrawable(null);
                    deleteOldImages(slotPath1);
                    slotPath1 = resizeAndSave(path, "item"+1, 600);
                    if(slotPath1 == null) { slotPath1 = "null"; imageAdapter.setUri(1, null); imageAdapter.notifyDataSetChanged(); break; }
                    slotImage2.setImageURI(Uri.parse(slotPath1));
                    imageAdapter.setUri(1, Uri.parse("file://"+slotPath1));
                    imageAdapter.notifyDataSetChanged();
                    break;

                case 2:
                    if(slotImage3.getDrawable() != null) slotImage3.setImageDrawable(null);
                    deleteOldImages(slotPath2);
                    slotPath2 = resizeAndSave(path, "item"+2, 600);
                    if(slotPath2 == null) { slotPath2 = "null"; imageAdapter.setUri(2, null); imageAdapter.notifyDataSetChanged(); break; }
                    slotImage3.setImageURI(Uri.parse(slotPath2));
                    imageAdapter.setUri(2, Uri.parse("file://"+slotPath2));
                    imageAdapter.notifyDataSetChanged();
                    break;

                case 3:
                    if(slotImage4.getDrawable() != null) slotImage4.setImageDrawable(null);
                    deleteOldImages(slotPath3);
                    slotPath3 = resizeAndSave(path, "item"+3, 600);
                    if(slotPath3 == null) { slotPath3 = "null"; imageAdapter.setUri(3, null); imageAdapter.notifyDataSetChanged(); break; }
                    slotImage4.setImageURI(Uri.parse(slotPath3));
                    imageAdapter.setUri(3, Uri.parse("file://"+slotPath3));
                    imageAdapter.notifyDataSetChanged();
                    break;

                case 4:
                    if(slotImage5.getDrawable() != null) slotImage5.setImageDrawable(null);
                    deleteOldImages(slotPath4);
                    slotPath4 = resizeAndSave(path, "item"+4, 600);
                    if(slotPath4 == null) { slotPath4 = "null"; imageAdapter.setUri(4, null); imageAdapter.notifyDataSetChanged(); break; }
                    slotImage5.setImageURI(Uri.parse(slotPath4));
                    imageAdapter.setUri(4, Uri.parse("file://"+slotPath4));
                    imageAdapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        }
    }



    // 이미지의 기울어짐 설정 값을 회전 각도로 변경해주는 함수
    public int exifToDegrees(int exifOrientation)
    {
        // Only the three plain rotation tags are mapped; the check order does not matter because
        // they are distinct values.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }
        // Normal, undefined and the mirrored or transposed orientations all give 0, so those
        // pictures are not rotated.
        return 0;
    }



    // 비트맵을 주어진 각도만큼 회전해주는 함수
    public Bitmap rotateBitmap(Bitmap src, int degree)
    {
        // A null bitmap or 0 degrees returns the argument as is; a null here then makes
        // resizeAndSave fail when it reads the width.
        if(degree != 0 && src != null)
        {
            // Matrix 객체 생성
            Matrix matrix = new Matrix();
            // 회전 각도 셋팅
            matrix.setRotate(degree, (float) src.getWidth() / 2, (float) src.getHeight() / 2);
            try
            {
                Bitmap converted = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
                // createBitmap can return the source itself; only a new bitmap allows the old one
                // to be recycled.
                if(src != converted)
                {
                    src.recycle();
                    src = converted;
                }
            }
            catch(OutOfMemoryError ex)
            {

            }
        }

        // If OutOfMemoryError was thrown, the original unrotated bitmap comes back and the resize
        // continues with it.
        return src;
    }



    /**
     * Turns the album's content URI into a file path by reading the media store's DATA column from
     * the first row.
     */
    public String getRealPathFromUri(Uri contentUri)
    {
        String[] proj   = { MediaColumns.DATA };
        // managedQuery ties the cursor to this activity, so it is not closed here.
        Cursor cursor   = managedQuery(contentUri, proj, null, null, null);
        // 커서나 행이 없으면 null을 돌려준다
        if(cursor == null) return null;
        int column_index= cursor.getColumnIndexOrThrow(MediaColumns.DATA);
        // An empty result gives null, which applyPickedImage passes on to resizeAndSave.
        if(!cursor.moveToFirst()) return null;
        return cursor.getString(column_index);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed results are ignored, so a coupon pick that was cancelled leaves
        // cuponMode at 1 until a slot tap resets it.
        if (resultCode == RESULT_OK)
        {
            switch(requestCode)
            {
                // The camera wrote its photo to the EXTRA_OUTPUT file; only the album result
                // carries a content URI in data to resolve a file path.
                case 2548:

                    applyPickedImage(cameraFile.getPath());


                    break;

                case 2574:

                    // The album case needs data.getData(); only RESULT_OK results reach this line.
                    String imagePath = getRealPathFromUri(data.getData());

                    applyPickedImage(imagePath);

                    break;

                default:
                    break;
            }
        }
    }



    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            // The navigation buttons start their screens with FLAG_ACTIVITY_SINGLE_TOP, so an
            // instance already on top is reused.
            case R.id.main_home:
            {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            }


            // The category popup is shown over this screen; no navigation happens here.
            case R.id.main_category:
            {
                new CategoryPopup(this).show();
                break;
            }


            case R.id.main_store:
            {
                Intent intent = new Intent(getApplicationContext(), Activity_Store.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            }


            case R.id.main_more:
            {
                Intent intent = new Intent(getApplicationContext(), Activity_More.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            }


            // Clearing the drawable is what makes submitItem send "0" for the coupon and skip its
            // upload.
            case R.id.cupon_del:
            {
                cuponImage.setImageDrawable(null);
                cuponDelete.setVisibility(View.INVISIBLE);
                cuponPath = "null";
                break;
            }


            case R.id.item_back_btn:
            {
                onBackPressed();
                break;
            }


            case R.id.item_img_slot1:
            {
                // The first tap on another slot only selects it and moves the pager; a tap on the
                // slot that is already selected opens the picture popup.
                if(selectedSlot == 0) showPhotoPopup(); else selectSlot(0);
                selectedSlot = 0;
                cuponMode = 0;
                break;
            }

            case R.id.item_img_slot2:
            {
                if(1 == selectedSlot) showPhotoPopup(); else selectSlot(1);
                selectedSlot = 1;
                cuponMode = 0;
                break;
            }

            case R.id.item_img_slot3:
            {
                if(2 == selectedSlot) showPhotoPopup(); else selectSlot(2);
                selectedSlot = 2;
                cuponMode = 0;
                break;
            }

            case R.id.item_img_slot4:
            {
                if(3 == selectedSlot) showPhotoPopup(); else selectSlot(3);
                selectedSlot = 3;
                cuponMode = 0;
                break;
            }

            case R.id.item_img_slot5:
            {
                if(4 == selectedSlot) showPhotoPopup(); else selectSlot(4);
                selectedSlot = 4;
                cuponMode = 0;
                break;
            }


            case R.id.item_cupon:
            {
                // The popup is not modal, so setting cuponMode right after showing it still comes
                // before any picker result.
                showPhotoPopup();
                cuponMode = 1;
                break;
            }

            // submitItem does its own checks and shows a dialog for the first one that fails.
            case R.id.item_update_btn:
            {
                submitItem();
                break;
            }

            case R.id.my_store_main_img_del:
            {
                // Acts on whichever slot selectedSlot names; values outside 0 to 4 change nothing
                // but still refresh the pager.
                if(selectedSlot == 0)
                {
                    slotImage1.setImageDrawable(null);
                    imageAdapter.setUri(0, null);
                }
                else if(selectedSlot == 1)
                {
                    slotImage2.setImageDrawable(null);
                    imageAdapter.setUri(1, null);
                }
                else if(selectedSlot == 2)
                {
                    slotImage3.setImageDrawable(null);
                    imageAdapter.setUri(2, null);
                }
                else if(selectedSlot == 3)
                {
                    slotImage4.setImageDrawable(null);
                    imageAdapter.setUri(3, null);
                }
                else if(selectedSlot == 4)
                {
                    slotImage5.setImageDrawable(null);
                    imageAdapter.setUri(4, null);
                }

                // Without this the pager keeps showing the page for the URI that was just removed.
                imageAdapter.notifyDataSetChanged();
                break;
            }

            default:
                break;
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // All findViewById calls below depend on this layout being set first.
        setContentView(R.layout.item_write_layout);

        //  하단 메뉴바의 버튼들에 리스너를 달아준다
        findViewById(R.id.main_home).setOnClickListener(this);
        findViewById(R.id.main_category).setOnClickListener(this);
        // main_write gets this listener but has no case in onClick, so a tap on it falls to
        // default and does nothing.
        findViewById(R.id.main_write).setOnClickListener(this);
        findViewById(R.id.main_store).setOnClickListener(this);
        findViewById(R.id.main_more).setOnClickListener(this);

        // 등록버튼과 백버튼에 리스너를 달아준다
        findViewById(R.id.item_update_btn).setOnClickListener(this);
        findViewById(R.id.item_back_btn).setOnClickListener(this);

        // 슬롯 이미지들을 저장한다
        slotImage1 = (ImageView)findViewById(R.id.item_img_slot1);
        slotImage2 = (ImageView)findViewById(R.id.item_img_slot2);
        slotImage3 = (ImageView)findViewById(R.id.item_img_slot3);
        slotImage4 = (ImageView)findViewById(R.id.item_img_slot4);
        slotImage5 = (ImageView)findViewById(R.id.item_img_slot5);

        slotBoard1 = (ImageView)findViewById(R.id.item_img_slot1_board);
        slotBoard2 = (ImageView)findViewById(R.id.item_img_slot2_board);
        slotBoard3 = (ImageView)findViewById(R.id.item_img_slot3_board);
        slotBoard4 = (ImageView)findViewById(R.id.item_img_slot4_board);
        slotBoard5 = (ImageView)findViewById(R.id.item_img_slot5_board);

        // 각 입력창들의 참조를 저장한다
        explainInput = (EditText)findViewById(R.id.item_explain);

        // The watcher stores the text before each edit so it can put it back when the edit goes
        // over the line limit.
        explainInput.addTextChangedListener(new TextWatcher()
        {
            String previousText = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // 이곳에서 미리 텍스트를 백업해놓음.
                previousText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                int lines = explainInput.getLineCount();

                // 설명란은 40줄 미만까지 입력 가능함
                if(lines >= 40)
                {
                    // The edit that reached 40 lines is undone by restoring the text from before
                    // it.
                    explainInput.setText(previousText);   // 줄바꿈을 안함.

                    // setText moves the cursor to the start, so it is placed back at the end.
                    explainInput.setSelection(explainInput.length());
                }
            }
        });


        tagInput = (EditText)findViewById(R.id.item_tag);

        tagInput.addTextChangedListener(new TextWatcher()
        {
            String previousText = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // 이곳에서 미리 텍스트를 백업해놓음.
                previousText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Same scheme as the description field, with a limit of 10 lines.
                int lines = tagInput.getLineCount();

                // 태그는 10줄 미만까지 입력 가능함
                if(lines >= 10)
                {
                    tagInput.setText(previousText);   // 줄바꿈을 안함.

                    tagInput.setSelection(tagInput.length());
                }
            }
        });

        nameInput = (EditText)findViewById(R.id.item_name);
        countInput = (EditText)findViewById(R.id.item_count);
        costInput = (EditText)findViewById(R.id.item_cost);

        categorySpinner = (Spinner)findViewById(R.id.item_category);

        // 카테고리 리스트를 받아온다
        categories = new ArrayList<String>();

        // Runs before the spinner adapter is built, so the adapter sees the list already filled or
        // empty.
        try
        {
            ApiRequest request      = new ApiRequest(this);
            request.params.add("0");
            JSONObject result = request.request(12);

            if(result == null)
                new MessageDialog(this).show(R.string.error_network);
            else
            {
                // The result holds a count and keys "arg0" up to "arg" plus count minus one; a
                // missing key throws and keeps only the categories added so far.
                int count = result.getInt("count");
                for(int i = 0; i < count; i++)
                {
                    categories.add(result.getString("arg" + i));
                }
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        // 스피너와 어댑터 붙임
        ArrayAdapter<String> list_adapter;

        // The adapter wraps the categories list directly, with the platform's one-line dropdown
        // row.
        list_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, categories);

        categorySpinner.setPrompt("카테고리");
        categorySpinner.setAdapter(list_adapter);
        // Both callbacks are empty; the selection is read only at submit time through
        // getSelectedItem.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {}

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        // 쿠폰 이미지와 쿠폰 삭제 버튼에 대해서 참조를 저장한다
        cuponImage = (ImageView)findViewById(R.id.item_cupon);
        cuponDelete= (ImageView)findViewById(R.id.cupon_del);

        // 쿠폰상자와 삭제 버튼에 리스너를 적용한다
        cuponImage.setOnClickListener(this);
        cuponDelete.setOnClickListener(this);

        // 각 슬롯에 대해 리스너를 적용한다
        slotImage1.setOnClickListener(this);
        slotImage2.setOnClickListener(this);
        slotImage3.setOnClickListener(this);
        slotImage4.setOnClickListener(this);
        slotImage5.setOnClickListener(this);


        // 이미지 어뎁터 설정
        imagePager = (ViewPager)findViewById(R.id.item_img_pager);
        // Must exist before the restore below, which fills its five URI entries.
        imageAdapter = new StoreImagePagerAdapter(getLayoutInflater());

        // 페이저 삭제 버튼이 눌렸을때 이벤트를 받아올 리스너를 등록
        imageAdapter.setDeleteListener(this);

        // 재개 상태일때 등록된 이미지 Uri들을 불러온다
        if(savedInstanceState != null)
        {
            // Reads keys "arg0" to "arg4", the names onSaveInstanceState writes; a missing key
            // restores that slot as empty.
            for(int i = 0; i < 5; i++)
            {
                // 백업된 이미지 Uri가 있으면 사용한다
                if(savedInstanceState.getString("arg"+i) != null)
                {
                    // addUri is called once per index in slot order, in this branch and the else
                    // branch alike, so getUri and setUri can later use indexes 0 to 4.
                    imageAdapter.addUri(Uri.parse(savedInstanceState.getString("arg"+i)));

                    // 슬롯 이미지도 백업된 값으로 설정한다
                    setSlotImage(i, Uri.parse(savedInstanceState.getString("arg"+i)));
                }
                else imageAdapter.addUri(null);
            }

            // 이름, 설명,태그에 대해서도 백업이 가능하도록 설정
            if(savedInstanceState.getString("name") != null)
                nameInput.setText(savedInstanceState.getString("name"));

            // Empty texts are never saved, so a missing key just leaves the field as the layout
            // set it.
            if(savedInstanceState.getString("explain") != null)
                explainInput.setText(savedInstanceState.getString("explain"));

            if(savedInstanceState.getString("tag") != null)
                tagInput.setText(savedInstanceState.getString("tag"));

            // 카테고리 선택된 아이템을 복원한다
            if(savedInstanceState.getString("category") != null)
                categorySpinner.setSelection(Integer.valueOf(savedInstanceState.getString("category")));

            // 쿠폰도 백업되도록 설정한다
            if(savedInstanceState.getString("cupon") != null)
            {
                // This key is always present after a save, because onSaveInstanceState writes
                // cuponPath even when it is "null".
                cuponPath  = savedInstanceState.getString("cupon");

                setSlotImage(99, Uri.parse(cuponPath));
            }
        }
        else
        {
            // 새로운 페이징을 적용한다
            imageAdapter.addUri(null);
            // Five empty entries, one per slot, matching the five thumbnails.
            imageAdapter.addUri(null);
            imageAdapter.addUri(null);
            imageAdapter.addUri(null);
            imageAdapter.addUri(null);
        }

        // Swiping the pager moves the slot highlight and selectedSlot together, so the next picked
        // picture goes to the page on screen.
        imagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int arg0) {}

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}

            @Override
            public void onPageSelected(int position)
            {
                // Keeps the highlighted slot in step with the pager. selectSlot receives the index
                // that onPageSelected is called with.
                selectSlot(position);
            }
        });
        // The adapter is attached only after its five entries exist and the page listener is set.
        imagePager.setAdapter(imageAdapter);
    }



    @Override
    protected void onResume()
    {
        super.onResume();

        // Refreshes the pager when the activity returns, for example from the album or camera.
        imageAdapter.notifyDataSetChanged();
    }



    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The keys written here are the ones onCreate reads back when savedInstanceState is not
        // null.
        super.onSaveInstanceState(outState);

        // 등록된 이미지들을 백업한다
        for(int i = 0; i < imageAdapter.getCount(); i++)
        {
            // Only non-null URIs are saved, so an empty slot has no key and is restored as empty.
            if(imageAdapter.getUri(i) != null)
                outState.putString("arg"+i, imageAdapter.getUri(i).toString());
        }

        // 각 항목에 대해서도 백업한다
        if(!nameInput.getText().toString().equals(""))
            outState.putString("name", nameInput.getText().toString());

        if(!explainInput.getText().toString().equals(""))
            outState.putString("explain", explainInput.getText().toString());

        if(!tagInput.getText().toString().equals(""))
            outState.putString("tag", tagInput.getText().toString());

        // 카테고리도 백업한다
        outState.putString("category", String.valueOf(categorySpinner.getSelectedItemPosition()));

        // Written every time, even as "null", unlike the text fields, which are skipped when
        // empty.
        outState.putString("cupon", cuponPath);
    }
}

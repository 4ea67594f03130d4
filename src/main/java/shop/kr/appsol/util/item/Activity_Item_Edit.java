/*
 * Edits an existing item on one screen, with its name, description, tags, category, five image
 * slots and a coupon image. onCreate wires the views and fetches the category list. It then fills
 * the five-entry pager adapter with empty entries, loads the item, and finally lays any saved
 * instance state over the loaded values. Picking an image from the album or camera scales it into
 * a fixed cache file for the selected slot, or for the coupon when cuponPending is 1, and points
 * the slot's pager entry at that file. submitItem checks the form and sends the update. It then
 * uploads only the images whose pager address no longer matches the address recorded in itemImages
 * at load time. Throughout, the literal string "null" marks an empty image address.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.nostra13.universalimageloader.core.ImageLoader;

import shop.kr.appsol.util.item.net.ApiRequest;
import shop.kr.appsol.util.item.ui.MessageDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every listened view, including the five slot thumbnails and the coupon views, reports here, and
 * onClick dispatches on the view id.
 */
public class Activity_Item_Edit extends Activity implements View.OnClickListener {

    /**
     * Read from the "no" extra, defaulting to 0. Used in the load and update requests, in the
     * upload file names "<id>-N.jpg", and passed back as "no" when returning to the read screen.
     */
    private int itemId;

    /**
     * Keeps the addresses exactly as loaded, so submitItem can tell a replaced image from an
     * unchanged one.
     */
    ItemImages itemImages;
    /**
     * Page index equals slot index 0 to 4, and swiping to a page selects that slot.
     */
    private ViewPager imagePager;

    private Spinner categorySpinner;
    /**
     * Category names in server order. Filled in onCreate before loadItemData searches it for the
     * item's category.
     */
    private ArrayList<String> categories;

    /**
     * The imageSlot views are the thumbnails. Each boardSlot overlay is made visible only for the
     * selected slot.
     */
    private ImageView imageSlot1, imageSlot2, imageSlot3, imageSlot4, imageSlot5;
    private ImageView boardSlot1, boardSlot2, boardSlot3, boardSlot4, boardSlot5;
    private EditText nameEdit, explainEdit, tagEdit;

    private ImageView cuponImage, cuponDeleteButton;

    ImageLoader imageLoader = ImageLoader.getInstance();

    private StoreImagePagerAdapter pagerAdapter;

    /**
     * Holds "null", the server coupon address after loading, or the cache file path after a pick.
     * The coupon's presence on submit is judged by the coupon view's drawable, not by this string.
     */
    private String cuponPath = "null";
    // The camera writes its photo here (EXTRA_OUTPUT), and the result is read from here.
    private File cameraFile = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), "shop_camera.jpg" );
    private String imagePath0 = "null";
    private String imagePath1 = "null";
    private String imagePath2 = "null";
    private String imagePath3 = "null";
    private String imagePath4 = "null";

    /**
     * Slot 0 to 4 that picks and deletes act on. Starting at 0 means the first tap on slot 1 opens
     * the picker at once instead of only selecting it.
     */
    private int selectedSlot = 0;
    /**
     * 1 while the next picked image is meant for the coupon. Any slot tap and every coupon pick
     * reset it to 0.
     */
    private int cuponPending = 0;

    // Image addresses as loaded from the server, used to detect changed images
    class ItemImages{
        /**
         * Defaults of "null" make an item that never loaded compare as having no images.
         */
        public String image0Url = "null";
        public String image1Url = "null";
        public String image2Url = "null";
        public String image3Url = "null";
        public String image4Url = "null";
        public String cuponUrl = "null";
    }

    /**
     * Decodes the image at path and turns it upright from its EXIF orientation. It then shrinks
     * the longer side to at most maxSize and writes a JPEG at quality 100 into the cache directory
     * under filename. The image is decoded at the largest power-of-two reduction that keeps its
     * longer side at least maxSize, never at full resolution. Returns the file path, or null if
     * anything throws.
     */
    private String scaleAndSaveImage( String path, String filename, int maxSize ) {
        FileOutputStream out = null;

        try {
            File outFile = new File( getCacheDir(), filename );
            // The same file name is reused for every pick into a slot, so the previous image for
            // that slot is replaced rather than kept beside it.
            if( outFile.exists() ) outFile.delete();

            // The stream is opened before decoding, and the finally block closes it whether or not
            // decoding succeeds.
            out = new FileOutputStream(outFile);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen first.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile( path, options );
            // Doubles while the halved longer side still reaches maxSize. For 4000x3000 and 600:
            // 4000/2=2000 gives 2, 4000/4=1000 gives 4, and 4000/8=500 stops, so the image decodes
            // at about 1000x750.
            options.inSampleSize = 1;
            while( Math.max( options.outWidth, options.outHeight ) / ( options.inSampleSize * 2 ) >= maxSize ) options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;

            // An unreadable file decodes to null, rotateBitmap passes the null through, and the
            // getWidth call below throws into the catch, so null is returned.
            Bitmap inBitmap = BitmapFactory.decodeFile( path, options );
            // Orientation is read from the original file, because the decoded bitmap carries no
            // EXIF data.
            ExifInterface exif = new ExifInterface( path );
            int imgOrientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
            inBitmap = rotateBitmap( inBitmap, exifOrientationToDegrees( imgOrientation ) );

            // Dimensions are taken after rotation, so a 90 or 270 degree turn has already swapped
            // width and height.
            int width = inBitmap.getWidth();
            int height = inBitmap.getHeight();
            int scaleWidth = width;
            int scaleHeight = height;
            // Only a side larger than maxSize is shrunk, keeping the aspect ratio. From 1000x750
            // the factor is 600/1000=0.6, which gives 600x450. A square image takes the height
            // branch, and an image already within maxSize keeps its size.
            if( width > height ) {
                if( maxSize < width ) {
                    scaleWidth = maxSize;
                    scaleHeight = (int)( (float)height * ((float)maxSize / (float)width ) );
                }
            }
            else {
                if( maxSize < height ) {
                    scaleHeight = maxSize;
                    scaleWidth = (int)( (float)width * ( (float)maxSize / (float)height ) );
                }
            }
            Bitmap scaledImg = Bitmap.createScaledBitmap( inBitmap, scaleWidth, scaleHeight, true );
            scaledImg.compress( Bitmap.CompressFormat.JPEG, 100, out );


            return outFile.getPath();
        }
        catch( FileNotFoundException e ) { e.printStackTrace(); }
        catch( Exception e ) { e.printStackTrace(); }
        finally {
            try { if( out != null ) out.close(); } catch( Exception e ) { e.printStackTrace(); }
        }
        return null;
    }

    /**
     * Sends request 11 with "3", the item id and the device id. It then copies each returned field
     * into both the working path and itemImages, so every slot starts unchanged and would not be
     * re-uploaded.
     */
    private void loadItemData() {
        JSONObject itemResult;
        try {
            ApiRequest request = new ApiRequest(this);
            request.params.add("3");
            request.params.add(Integer.toString(itemId));
            TelephonyManager telobj = (TelephonyManager)this.getSystemService(this.TELEPHONY_SERVICE);
            request.params.add(telobj.getDeviceId());
            itemResult = request.request(11);

            // On a failed request the form stays empty and only the network error is shown.
            if( itemResult == null ) {
                MessageDialog msg = new MessageDialog(this);
                msg.show(R.string.error_network);
            }
            else {
                nameEdit.setText( itemResult.getString("ic") );

                // i stops at the first category equal to the item's category. With no match it
                // ends at categories.size().
                int i = 0;
                for( ; i < categories.size(); ++i ) {
                    if( categories.get(i).equals( itemResult.getString("ih") ) ) break;
                }
                categorySpinner.setSelection(i);

                explainEdit.setText( itemResult.getString("im") );
                tagEdit.setText(itemResult.getString("io"));

                cuponPath = itemResult.getString("il");
                itemImages.cuponUrl = cuponPath;
                imagePath0 = itemResult.getString("ie");
                itemImages.image0Url = imagePath0;
                imagePath1 = itemResult.getString("if");
                itemImages.image1Url = imagePath1;
                imagePath2 = itemResult.getString("ig");
                itemImages.image2Url = imagePath2;
                imagePath3 = itemResult.getString("iq");
                itemImages.image3Url = imagePath3;
                imagePath4 = itemResult.getString("ir");
                itemImages.image4Url = imagePath4;

                // Server addresses go into the pager as they are. A "null" address becomes a Uri
                // whose text is "null", which submitItem counts as no image.
                pagerAdapter.setUri(0, Uri.parse(imagePath0) );
                pagerAdapter.setUri(1, Uri.parse(imagePath1) );
                pagerAdapter.setUri(2, Uri.parse(imagePath2) );
                pagerAdapter.setUri(3, Uri.parse(imagePath3) );
                pagerAdapter.setUri(4, Uri.parse(imagePath4) );
                pagerAdapter.notifyDataSetChanged();

                // Only real addresses are handed to the image loader, leaving empty slots blank.
                if(!imagePath0.equals("null")) imageLoader.displayImage( imagePath0, imageSlot1 );
                if(!imagePath1.equals("null")) imageLoader.displayImage( imagePath1, imageSlot2 );
                if(!imagePath2.equals("null")) imageLoader.displayImage( imagePath2, imageSlot3 );
                if(!imagePath3.equals("null")) imageLoader.displayImage( imagePath3, imageSlot4 );
                if(!imagePath4.equals("null")) imageLoader.displayImage( imagePath4, imageSlot5 );
                if(!cuponPath.equals("null")) imageLoader.displayImage(cuponPath, cuponImage);
            }
        }
        catch (JSONException e1) { e1.printStackTrace(); }
    }

    /**
     * Positions 0 to 4 are the slot thumbnails, drawn through the image loader. 99 is the coupon,
     * set directly on its view. Any other value does nothing. Used when restoring saved state.
     */
    private void showImageAt( int pos, Uri path ){
        switch( pos ) {
            case 0: imageLoader.displayImage(path.toString(), imageSlot1); break;
            case 1: imageLoader.displayImage(path.toString(), imageSlot2); break;
            case 2: imageLoader.displayImage(path.toString(), imageSlot3); break;
            case 3: imageLoader.displayImage(path.toString(), imageSlot4); break;
            case 4: imageLoader.displayImage(path.toString(), imageSlot5); break;
            case 99: cuponImage.setImageURI( path ); break;
            default: break;
        }
    }

    // Drops the image from the loader's memory and disk caches
    private void clearCache( String currPath ){
        // Both caches are keyed by the given string. Because each slot writes to the same cache
        // file name every time, an entry left under that path would keep showing the old picture.
        com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache( currPath, imageLoader.getMemoryCache() );
        com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache( currPath, imageLoader.getDiskCache() );
    }

    /**
     * Shows a centred popup with close, album and camera choices. The album starts request 2574
     * and the camera starts request 2548, and onActivityResult dispatches on those same codes. The
     * popup is dismissed after either launch.
     */
    private void showImagePicker() {
        int width=0, height=0;
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Converts 300x180 dp to pixels for this screen's density.
        width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, metrics);
        height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, metrics);

        View view = getLayoutInflater().inflate(R.layout.select_howto, null);
        final PopupWindow popup = new PopupWindow(view, width, height, true);
        popup.setTouchable(true);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        // The background drawable is set together with outside-touchable so that touches outside
        // the popup can dismiss it.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(view, Gravity.CENTER, 0, 0);
        view.findViewById(R.id.select_popup_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });

        view.findViewById(R.id.select_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent picker = new Intent(Intent.ACTION_PICK);
                picker.setType(MediaStore.Images.Media.CONTENT_TYPE);
                picker.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult( picker, 2574 );
                popup.dismiss();
            }
        });

        view.findViewById(R.id.select_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentCam = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
                // The camera writes the full photo to this file and returns no content Uri.
                intentCam.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( cameraFile ) );
                startActivityForResult( intentCam, 2548 );
                popup.dismiss();
            }
        });
    }

    /**
     * Hides every highlight, then moves the pager and shows the highlight for the chosen slot.
     * Moving the pager fires onPageSelected, which calls back here with the same slot. That second
     * call sets the page already showing, so it goes no further. An out-of-range slot leaves every
     * highlight hidden and selectedSlot unchanged.
     */
    private void selectSlot( int slot ) {
        boardSlot1.setVisibility(View.INVISIBLE);
        boardSlot2.setVisibility(View.INVISIBLE);
        boardSlot3.setVisibility(View.INVISIBLE);
        boardSlot4.setVisibility(View.INVISIBLE);
        boardSlot5.setVisibility(View.INVISIBLE);
        switch( slot ) {
            case 0:
                imagePager.setCurrentItem(slot);
                selectedSlot = 0;
                boardSlot1.setVisibility(View.VISIBLE);
                break;
            case 1:
                imagePager.setCurrentItem(slot);
                selectedSlot = 1;
                boardSlot2.setVisibility(View.VISIBLE);
                break;
            case 2:
                imagePager.setCurrentItem(slot);
                selectedSlot = 2;
                boardSlot3.setVisibility(View.VISIBLE);
                break;
            case 3:
                imagePager.setCurrentItem(slot);
                selectedSlot = 3;
                boardSlot4.setVisibility(View.VISIBLE);
                break;
            case 4:
                imagePager.setCurrentItem(slot);
                selectedSlot = 4;
                boardSlot5.setVisibility(View.VISIBLE);
                break;
            default: break;
        }
    }

    /**
     * Receives the file path of the camera photo or album image, and applies it to the coupon when
     * cuponPending is 1, otherwise to selectedSlot.
     */
    private void applyPickedImage( String path ) {
        if( cuponPending == 1) {
            // Clearing the drawable also resets the view's stored Uri, so the later setImageURI
            // reloads the cache file even though its path is unchanged.
            if( cuponImage.getDrawable() != null ) cuponImage.setImageDrawable(null);

            // A failure leaves the coupon blank with its delete button hidden and cuponPath back
            // at "null".
            cuponPath = scaleAndSaveImage( path, "cupon1", 600 );
            if( cuponPath == null ) { cuponPath = "null"; cuponDeleteButton.setVisibility(View.INVISIBLE); cuponPending = 0; return; }
            clearCache(cuponPath);
            cuponImage.setImageURI( Uri.parse(cuponPath) );
            cuponDeleteButton.setVisibility(View.VISIBLE);
            cuponPending = 0;
        }
        else {
            switch( selectedSlot ) {
                case 0:
                    if( imageSlot1.getDrawable() != null ) imageSlot1.setImageDrawable(null);
                    // The old address is dropped from the loader caches before the slot's cache
                    // file is overwritten.
                    clearCache(imagePath0);
                    imagePath0 = scaleAndSaveImage( path, "item0", 600 );
                    // A failed scale leaves this slot empty in the pager, so submitItem treats it
                    // as having no image.
                    if( imagePath0 == null ) { imagePath0 = "null"; pagerAdapter.setUri(0, null); pagerAdapter.notifyDataSetChanged(); break; }
                    imageSlot1.setImageURI( Uri.parse(imagePath0) );
                    pagerAdapter.setUri(0, Uri.parse("file://" + imagePath0));
                    pagerAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    if( imageSlot2.getDrawable() != null ) imageSlot2.setImageDrawable(null);
                    clearCache(imagePath1);
                    imagePath1 = scaleAndSaveImage( path, "item1", 600 );
                    if( imagePath1 == null ) { imagePath1 = "null"; pagerAdapter.setUri(1, null); pagerAdapter.notifyDataSetChanged(); break; }
                    imageSlot2.setImageURI( Uri.parse(imagePath1) );
                    pagerAdapter.setUri(1, Uri.parse("file://"+imagePath1) );
                    pagerAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    if( imageSlot3.getDrawable() != null ) imageSlot3.setImageDrawable(null);
                    clearCache(imagePath2);
                    imagePath2 = scaleAndSaveImage( path, "item2", 600 );
                    if( imagePath2 == null ) { imagePath2 = "null"; pagerAdapter.setUri(2, null); pagerAdapter.notifyDataSetChanged(); break; }
                    imageSlot3.setImageURI( Uri.parse(imagePath2) );
                    pagerAdapter.setUri(2, Uri.parse("file://"+imagePath2) );
                    pagerAdapter.notifyDataSetChanged();
                    break;
                case 3:
                    if( imageSlot4.getDrawable() != null ) imageSlot4.setImageDrawable(null);
                    clearCache(imagePath3);
                    imagePath3 = scaleAndSaveImage( path, "item3", 600 );
                    if( imagePath3 == null ) { imagePath3 = "null"; pagerAdapter.setUri(3, null); pagerAdapter.notifyDataSetChanged(); break; }
                    imageSlot4.setImageURI( Uri.parse(imagePath3) );
                    pagerAdapter.setUri(3, Uri.parse("file://"+imagePath3) );
                    pagerAdapter.notifyDataSetChanged();
                    break;
                case 4:
                    if( imageSlot5.getDrawable() != null ) imageSlot5.setImageDrawable(null);
                    clearCache(imagePath4);
                    imagePath4 = scaleAndSaveImage( path, "item4", 600 );
                    if( imagePath4 == null ) { imagePath4 = "null"; pagerAdapter.setUri(4, null); pagerAdapter.notifyDataSetChanged(); break; }
                    imageSlot5.setImageURI( Uri.parse(imagePath4) );
                    pagerAdapter.setUri(4, Uri.parse("file://"+imagePath4) );
                    pagerAdapter.notifyDataSetChanged();
                    break;
                default: break;
            }
        }
    }

    /**
     * Each flag is "1" when its image is present and "0" otherwise, and is sent as a string.
     */
    private void submitItem(){
        String im0 = "0", im1 = "0", im2 = "0", im3 = "0", im4 = "0", cupon = "0";

        // A slot counts as present when its pager entry exists and its text is not "null", so a
        // deleted slot (entry set to null) gives "0".
        if( pagerAdapter.getUri(0) != null && !pagerAdapter.getUri(0).toString().equals("null") ) im0 = "1";

        if( pagerAdapter.getUri(1) != null && !pagerAdapter.getUri(1).toString().equals("null") ) im1 = "1";

        if( pagerAdapter.getUri(2) != null && !pagerAdapter.getUri(2).toString().equals("null") ) im2 = "1";

        if( pagerAdapter.getUri(3) != null && !pagerAdapter.getUri(3).toString().equals("null") ) im3 = "1";

        if( pagerAdapter.getUri(4) != null && !pagerAdapter.getUri(4).toString().equals("null") ) im4 = "1";

        // The coupon flag follows the drawable, so after the coupon delete button clears it, "0"
        // is sent even though cuponPath still holds an address.
        if( cuponImage.getDrawable() != null ) cupon = "1";

        // Checks run in order: name, description, tags, at least one image, first image, category.
        // The first failure shows its message and nothing is sent.
        if( nameEdit.getText().toString().equals("") ) {
            MessageDialog msg = new MessageDialog(this);
            msg.show(R.string.item_name_error);
        }
        else if( explainEdit.getText().toString().equals("") ) {
            MessageDialog msg = new MessageDialog(this);
            msg.show(R.string.item_explain_error);
        }
        else if( tagEdit.getText().toString().equals("") ) {
            MessageDialog msg = new MessageDialog(this);
            msg.show(R.string.item_tag_error);
        }
        else if( im0.equals("0") && im1.equals("0") && im2.equals("0") && im3.equals("0") && im4.equals("0") ) {
            MessageDialog msg = new MessageDialog(this);
            msg.show(R.string.item_image_error);
        }
        else if( im0.equals("0") ) {
            MessageDialog msg = new MessageDialog(this);
            msg.show(R.string.item_first_image_error);
        }
        // With no category list from the server there is no selected category.
        else if( categorySpinner.getSelectedItem() == null ) {
            MessageDialog msg = new MessageDialog(this);
            msg.show(R.string.error_network);
        }
        else {
            // The parameters form an ordered list, so inserting or moving an entry shifts every
            // later one. im3 and im4 are placed after the coupon flag, not beside im0 to im2.
            ApiRequest request = new ApiRequest(this);
            request.params.add(Integer.toString(1));
            TelephonyManager telobj = (TelephonyManager) this.getSystemService(this.TELEPHONY_SERVICE);
            request.params.add(telobj.getDeviceId());
            request.params.add(Integer.toString(itemId));
            request.params.add(nameEdit.getText().toString()); // Item_name
            request.params.add("");
            request.params.add(categorySpinner.getSelectedItem().toString());
            request.params.add(im0); // im0
            request.params.add(im1); // im1
            request.params.add(im2); // im2
            request.params.add(explainEdit.getText().toString()); // explain
            request.params.add(tagEdit.getText().toString()); // tag
            request.params.add(cupon); // cupon_flag
            request.params.add("");
            request.params.add(im3); // im3
            request.params.add(im4); // im4
            // A failed update uploads nothing and shows the network error instead of success.
            if( request.request(11) == null ) {
                MessageDialog msg = new MessageDialog(this);
                msg.show(R.string.error_network);
                return;
            }

            // Uploads a slot only when its pager address differs from the loaded one. The uploaded
            // file is the slot's fixed cache file and is named "<id>-1.jpg" to "<id>-5.jpg" by
            // slot. The old server address is cleared from the loader caches first.
            if( pagerAdapter.getUri(0) != null && !pagerAdapter.getUri(0).toString().equals("null") ) {
                if( !itemImages.image0Url.equals(pagerAdapter.getUri(0).toString()) ) {
                    clearCache(itemImages.image0Url);
                    new ImageUploader().upload( getCacheDir() + "/item0", itemId + "-1.jpg", "item_image" );
                }
            }
            if( pagerAdapter.getUri(1) != null && !pagerAdapter.getUri(1).toString().equals("null") ) {
                if( !itemImages.image1Url.equals(pagerAdapter.getUri(1).toString()) ) {
                    clearCache(itemImages.image1Url);
                    new ImageUploader().upload( getCacheDir() + "/item1", itemId + "-2.jpg", "item_image" );
                }
            }
            if( pagerAdapter.getUri(2) != null && !pagerAdapter.getUri(2).toString().equals("null") ) {
                if( !itemImages.image2Url.equals(pagerAdapter.getUri(2).toString()) ) {
                    clearCache(itemImages.image2Url);
                    new ImageUploader().upload(getCacheDir() + "/item2", itemId + "-3.jpg", "item_image");
                }
            }
            if( pagerAdapter.getUri(3) != null && !pagerAdapter.getUri(3).toString().equals("null") ) {
                if( !itemImages.image3Url.equals(pagerAdapter.getUri(3).toString()) ) {
                    clearCache(itemImages.image3Url);
                    new ImageUploader().upload( getCacheDir() + "/item3", itemId + "-4.jpg", "item_image" );
                }
            }
            if( pagerAdapter.getUri(4) != null && !pagerAdapter.getUri(4).toString().equals("null") ) {
                if( !itemImages.image4Url.equals(pagerAdapter.getUri(4).toString()) ) {
                    clearCache(itemImages.image4Url);
                    new ImageUploader().upload( getCacheDir() + "/item4", itemId + "-5.jpg", "item_image" );
                }
            }
            // The coupon is compared by cuponPath rather than by a pager entry. It is uploaded
            // from "cupon1" under "item_cupon", with the name "<id>-1.jpg".
            if( cuponImage.getDrawable() != null ) {
                if( !itemImages.cuponUrl.equals(cuponPath) ) {
                    clearCache(itemImages.cuponUrl);
                    new ImageUploader().upload( getCacheDir() + "/cupon1", itemId + "-1.jpg", "item_cupon" );
                }
            }

            // Reached only after the update request succeeds. The read screen is reopened for the
            // same item with CLEAR_TOP.
            MessageDialog msg = new MessageDialog(this);
            msg.show(R.string.item_update_success);
            Intent intent = new Intent( getApplicationContext(), Activity_Item_Read.class ).addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            intent.putExtra("no", itemId);
            startActivity(intent);
        }
    }

    /**
     * Only the three pure rotation tags map to degrees. Normal, mirrored, transposed and missing
     * orientations all give 0.
     */
    public int exifOrientationToDegrees(int exifOrientation)
    {
        int rotationDegrees = 0;
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {rotationDegrees = 90;}
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {rotationDegrees = 180;}
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {rotationDegrees = 270;}
        return rotationDegrees;
    }

    /**
     * Rotates about the centre. createBitmap with the matrix gives the rotated size, so 90 or 270
     * degrees swaps width and height. When a new bitmap comes back, the source is recycled. A null
     * bitmap or 0 degrees is returned as it is, and on OutOfMemoryError the unrotated input is
     * returned.
     */
    public Bitmap rotateBitmap(Bitmap bitmap, int rotationDegrees)
    {
        if (rotationDegrees != 0 && bitmap != null)
        {
            Matrix m = new Matrix();
            m.setRotate(rotationDegrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            try
            {
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                if (bitmap != rotatedBitmap)
                {
                    bitmap.recycle();
                    bitmap = rotatedBitmap;
                }
            }
            catch (OutOfMemoryError ex)
            {
                // We have no memory to rotate. Return the original bitmap
            }
        }
        return bitmap;
    }

    /**
     * Resolves an album content Uri to a file path through the media DATA column. managedQuery
     * ties the cursor's lifetime to this activity.
     */
    public String getRealPathFromUri( Uri contentUri ) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery( contentUri, proj, null, null, null );
        // No cursor or no row gives null.
        if( cursor == null ) return null;
        int column_index = cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DATA );
        if( !cursor.moveToFirst() ) return null;
        return cursor.getString( column_index );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Cancelled or failed results are ignored, and the current slot keeps its image.
        if( resultCode == RESULT_OK ) {
            switch( requestCode ) {
                // The camera wrote its photo to the EXTRA_OUTPUT file; the gallery's content Uri
                // is resolved to a file path.
                case 2548:
                    applyPickedImage(cameraFile.getPath());
                    break;
                case 2574:
                    applyPickedImage(getRealPathFromUri(data.getData()));
                    break;
                default: break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch( v.getId() ) {
            case R.id.main_home: Intent intent = new Intent( getApplicationContext(), MainActivity.class).addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ); startActivity(intent); break;
            case R.id.main_category: CategoryPopup categoryPopup = new CategoryPopup(this); categoryPopup.show(); break;
            case R.id.main_store: Intent storeIntent = new Intent( getApplicationContext(), Activity_Store.class).addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ); startActivity(storeIntent); break;
            case R.id.main_more: Intent moreIntent = new Intent( getApplicationContext(), Activity_More.class).addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ); startActivity(moreIntent); break;
            case R.id.cupon_del: cuponImage.setImageDrawable(null); cuponDeleteButton.setVisibility(View.INVISIBLE); break;
            case R.id.item_update_btn: submitItem(); break;
            case R.id.item_back_btn: onBackPressed(); break;
            // A tap on a slot that is not selected only selects it, and a tap on the selected slot
            // opens the picker. Both clear cuponPending, so the picked image goes to the slot.
            case R.id.item_img_slot1:
                if( selectedSlot == 0 ) showImagePicker(); else selectSlot(0);
                selectedSlot = 0;
                cuponPending = 0;
                break;
            case R.id.item_img_slot2:
                if( 1 == selectedSlot ) showImagePicker(); else selectSlot(1);
                selectedSlot = 1;
                cuponPending = 0;
                break;
            case R.id.item_img_slot3:
                if( 2 == selectedSlot ) showImagePicker(); else selectSlot(2);
                selectedSlot = 2;
                cuponPending = 0;
                break;
            case R.id.item_img_slot4:
                if( 3 == selectedSlot ) showImagePicker(); else selectSlot(3);
                selectedSlot = 3;
                cuponPending = 0;
                break;
            case R.id.item_img_slot5:
                if( 4 == selectedSlot ) showImagePicker(); else selectSlot(4);
                selectedSlot = 4;
                cuponPending = 0;
                break;
            // Setting cuponPending routes the coming result to the coupon. It is set right after
            // showing the popup, which is still before any result can arrive.
            case R.id.item_cupon: showImagePicker(); cuponPending = 1; break;
            // Empties the selected slot's view and pager entry. imagePathN is left as it was,
            // since submitItem and the uploads read only the pager.
            case R.id.my_store_main_img_del: {
                if( selectedSlot == 0 ) {
                    imageSlot1.setImageDrawable(null);
                    pagerAdapter.setUri(0, null);
                } else if( selectedSlot == 1 ) {
                    imageSlot2.setImageDrawable(null);
                    pagerAdapter.setUri(1, null);
                } else if( selectedSlot == 2 ) {
                    imageSlot3.setImageDrawable(null);
                    pagerAdapter.setUri(2, null);
                } else if( selectedSlot == 3 ) {
                    imageSlot4.setImageDrawable(null);
                    pagerAdapter.setUri(3, null);
                } else if( selectedSlot == 4 ) {
                    imageSlot5.setImageDrawable(null);
                    pagerAdapter.setUri(4, null);
                }
                pagerAdapter.notifyDataSetChanged();
                break;
            }
            default: break;
        }
    }

    @Override
    protected void onCreate( Bundle savedInstance ) {
        super.onCreate( savedInstance );
        setContentView(R.layout.item_write_layout);

        findViewById( R.id.main_home ).setOnClickListener(this);
        findViewById( R.id.main_category ).setOnClickListener(this);
        findViewById( R.id.main_write ).setOnClickListener(this);
        findViewById( R.id.main_store ).setOnClickListener(this);
        findViewById( R.id.main_more ).setOnClickListener(this);
        findViewById( R.id.item_update_btn ).setOnClickListener(this);
        findViewById( R.id.item_back_btn ).setOnClickListener(this);

        Intent intent = getIntent();
        // Without the extra the screen works with item 0.
        itemId = intent.getIntExtra("no",0);

        itemImages = new ItemImages();

        imageSlot1 = (ImageView) findViewById( R.id.item_img_slot1 );
        imageSlot2 = (ImageView) findViewById( R.id.item_img_slot2 );
        imageSlot3 = (ImageView) findViewById( R.id.item_img_slot3 );
        imageSlot4 = (ImageView) findViewById( R.id.item_img_slot4 );
        imageSlot5 = (ImageView) findViewById( R.id.item_img_slot5 );

        boardSlot1 = (ImageView) findViewById( R.id.item_img_slot1_board );
        boardSlot2 = (ImageView) findViewById( R.id.item_img_slot2_board );
        boardSlot3 = (ImageView) findViewById( R.id.item_img_slot3_board );
        boardSlot4 = (ImageView) findViewById( R.id.item_img_slot4_board );
        boardSlot5 = (ImageView) findViewById( R.id.item_img_slot5_board );

        explainEdit = (EditText) findViewById( R.id.item_explain );
        // beforeTextChanged snapshots the text. If an edit brings the wrapped line count to 40 or
        // more, the snapshot is restored with the cursor at the end, allowing at most 39 lines.
        // The restore triggers this watcher again, but the count is then below the limit, so it
        // stops.
        explainEdit.addTextChangedListener(new TextWatcher() {
            String text_before = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                text_before = s.toString();
            }
            @Override
            public void afterTextChanged(Editable s) {
                if(explainEdit.getLineCount() >= 40) {
                    explainEdit.setText(text_before);
                    explainEdit.setSelection(explainEdit.length());
                }
            }
        });

        tagEdit = (EditText) findViewById( R.id.item_tag );
        // Same snapshot-and-restore guard as the description, here allowing at most 9 lines.
        tagEdit.addTextChangedListener(new TextWatcher() {
            String text_before = "";

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {}

            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
                text_before = s.toString();
            }

            @Override
            public void afterTextChanged( Editable s ) {
                if( tagEdit.getLineCount() >= 10 ) {
                    tagEdit.setText( text_before );
                    tagEdit.setSelection( tagEdit.length() );
                }
            }
        });

        nameEdit = (EditText) findViewById( R.id.item_name );

        categorySpinner = (Spinner) findViewById( R.id.item_category );
        categories = new ArrayList<String>();

        // Request 12 with "0" returns "count" and keys "arg0" to "arg<count-1>". This must finish
        // before loadItemData, which matches the item's category against the list. On failure the
        // list stays empty and submitItem refuses to send.
        JSONObject category;
        try {
            ApiRequest request = new ApiRequest( this );
            request.params.add("0");
            category = request.request(12);
            if( category == null ) {
                MessageDialog msg = new MessageDialog( this );
                msg.show(R.string.error_network);
            }
            else {
                for( int i = 0; i < category.getInt("count"); ++i ) {
                    categories.add(category.getString("arg" + i));
                }
            }
        }
        catch( JSONException e1 ) { e1.printStackTrace(); }

        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>( this, android.R.layout.simple_dropdown_item_1line, categories );
        categorySpinner.setPrompt("카테고리");
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {}

            @Override
            public void onNothingSelected( AdapterView<?> parent ) {}
        });

        cuponImage = (ImageView) findViewById(R.id.item_cupon);
        cuponDeleteButton = (ImageView) findViewById(R.id.cupon_del);
        cuponImage.setOnClickListener(this);
        cuponDeleteButton.setOnClickListener(this);

        imageSlot1.setOnClickListener(this);
        imageSlot2.setOnClickListener(this);
        imageSlot3.setOnClickListener(this);
        imageSlot4.setOnClickListener(this);
        imageSlot5.setOnClickListener(this);

        imagePager = (ViewPager) findViewById( R.id.item_img_pager );

        pagerAdapter = new StoreImagePagerAdapter( getLayoutInflater() );
        pagerAdapter.setDeleteListener( this );

        // Creates the five positions that every later setUri(0..4) replaces, so this must come
        // before loadItemData and the restore below.
        pagerAdapter.addUri(null);
        pagerAdapter.addUri(null);
        pagerAdapter.addUri(null);
        pagerAdapter.addUri(null);
        pagerAdapter.addUri(null);

        imagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                selectSlot(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        imagePager.setAdapter(pagerAdapter);

        // Runs again on every recreation. Saved values below then replace what it loaded.
        loadItemData();

        // Saved "arg0" to "arg4" entries replace the loaded pager addresses and thumbnails, and a
        // missing key empties that slot. Text, category position and coupon are restored only when
        // present. imagePathN is not restored.
        if( savedInstance != null ) {
            for( int i = 0; i < 5; ++i ) {
                if (savedInstance.getString("arg" + i) != null) {
                    pagerAdapter.setUri(i, Uri.parse(savedInstance.getString("arg" + i)));
                    showImageAt(i, Uri.parse(savedInstance.getString("arg" + i)));
                }
                else pagerAdapter.setUri(i, null);
            }
            if( savedInstance.getString("name") != null ) nameEdit.setText( savedInstance.getString("name") );
            if( savedInstance.getString("explain") != null ) explainEdit.setText( savedInstance.getString("explain") );
            if( savedInstance.getString("tag") != null ) tagEdit.setText( savedInstance.getString("tag") );
            if( savedInstance.getString("category") != null ) categorySpinner.setSelection(Integer.valueOf(savedInstance.getString("category")));

            if( savedInstance.getString("cupon") != null ) {
                cuponPath = savedInstance.getString("cupon");
                showImageAt(99, Uri.parse(cuponPath));
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the pager pages from the adapter's current addresses.
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onSaveInstanceState(Bundle instance) {
        super.onSaveInstanceState(instance);
        // Only existing pager entries and non-empty texts are written, so missing keys restore as
        // empty. The category position and cuponPath are always written, even when cuponPath is
        // "null".
        for( int i = 0; i < pagerAdapter.getCount(); ++i )
            if( pagerAdapter.getUri(i) != null ) instance.putString("arg"+i, pagerAdapter.getUri(i).toString());
        if( !nameEdit.getText().toString().equals("") ) instance.putString("name", nameEdit.getText().toString() );
        if( !explainEdit.getText().toString().equals("") ) instance.putString("explain", explainEdit.getText().toString() );
        if( !tagEdit.getText().toString().equals("") ) instance.putString("tag", tagEdit.getText().toString() );
        instance.putString("category", String.valueOf(categorySpinner.getSelectedItemPosition()));
        instance.putString("cupon", cuponPath);
    }
}

/*
 * Shows one or several image URLs full screen in a ViewPager, one page per URL. Both entry points
 * build the same cancelable, transparent dialog, give a list to ImagePagerAdapter through setItems
 * before attaching it to the pager, and close on the close button. showImages can also open at a
 * chosen page.
 */
package shop.kr.appsol.util.item.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import shop.kr.appsol.util.item.R;

public class ImageDialog {

    private Context context;

    public ImageDialog(Context context) {
        this.context = context;
    }

    public void showImage(String url) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.default_image_show_layout);
        dialog.setCancelable(true);
        // The window is stretched to MATCH_PARENT in both directions so the pager fills the screen
        // instead of using the default dialog size.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        ViewPager pager = (ViewPager) dialog.findViewById(R.id.default_image_show_view);


        ImagePagerAdapter adapter = new ImagePagerAdapter(context);

        // The single URL is wrapped in a one-item list, so the page counter reads "1/1".
        ArrayList<String> urls = new ArrayList<>();
        urls.add(url);
        adapter.setItems(urls);

        pager.setAdapter(adapter);

        dialog.findViewById(R.id.default_image_show_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void showImages(ArrayList<String> urls, int currentPosition) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.default_image_show_layout);
        dialog.setCancelable(true);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        ViewPager pager = (ViewPager) dialog.findViewById(R.id.default_image_show_view);


        ImagePagerAdapter adapter = new ImagePagerAdapter(context);

        // The adapter keeps this same list, not a copy, so later changes to it change what the
        // pager reads.
        adapter.setItems(urls);

        pager.setAdapter(adapter);
        // Called after setAdapter so that the pager knows the page count. With five URLs and
        // currentPosition 2, the dialog opens on the third image and shows "3/5".
        pager.setCurrentItem(currentPosition);

        dialog.findViewById(R.id.default_image_show_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Supplies pages from a list of image URLs. setItems must be called before the adapter is
     * given to a pager, because getCount and instantiateItem read items directly.
     */
    public class ImagePagerAdapter extends android.support.v4.view.PagerAdapter {

        private LayoutInflater inflater;
        private ArrayList<String> items;
        private ImageLoader imageLoader;
        private DisplayImageOptions options;

        public ImagePagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance();
            // Images are cached in memory and on disk, so paging back to an image does not fetch
            // it again.
            options = new DisplayImageOptions.Builder().resetViewBeforeLoading(false).cacheInMemory(true)
                    .cacheOnDisk(true).build();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Each page is a new view inflated without a parent and added to the container by
            // hand. The same view is returned as the page key.
            View imageLayout = inflater.inflate(R.layout.full_image_layout, null);

            final TextView current = (TextView) imageLayout.findViewById(R.id.image_current_count);

            final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.item_banner_child_image);

            imageLoader.displayImage(items.get(position), imageView, options);

            // The counter is one-based, so position 0 of 3 shows "1/3".
            current.setText((position + 1) + "/" + items.size());

            container.addView(imageLayout);

            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned, which is also the page key.
            container.removeView((View) object);
        }

        public void setItems(ArrayList<String> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Identity comparison works because each page key is the page view itself.
            return view == o;
        }
    }
}

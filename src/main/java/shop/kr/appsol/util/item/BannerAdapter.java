/*
 * Fills a ViewPager with banner pages. Each page is an ImageView whose picture comes from the
 * shared ImageLoader with memory and disk caching. A tap on a page opens a web link or one of two
 * detail screens, picked by the banner's type. setItems must supply the list before the pager asks
 * for the count, and the ImageLoader must already be initialised, which Splash does.
 */
package shop.kr.appsol.util.item;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Banner Adapter Class
 * Loading Image from URL and Type-base action processing.
 */
public class BannerAdapter extends PagerAdapter {

	private ArrayList<BannerItem> items;
	private LayoutInflater inflater;
	private Context context;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	public BannerAdapter(LayoutInflater bannerInflater) {
		this.inflater = bannerInflater;
		imageLoader = ImageLoader.getInstance();
		// With resetViewBeforeLoading(false) the view keeps whatever it shows until the new image
		// arrives.
		this.displayOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true).build();
	}

	@Override
	public Object instantiateItem(ViewGroup pager, final int position) {
		View view = inflater.inflate(R.layout.banner_child_image, null);
		// The context is taken from the pager here, and the click handler below uses it to start
		// activities.
		this.context = pager.getContext();

		ImageView child = (ImageView)view.findViewById(R.id.banner_child_image);
		imageLoader.displayImage(items.get(position).imageUrl, child, displayOptions);

		child.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty link, or one equal to the default site address, is rewritten in the
				// item itself to type 0 with that address, so the banner opens the site in a
				// browser and the rewrite persists for later taps.
				if(items.get(position).link.equals("") || items.get(position).link.equals("http://shop-server.example")) {
					items.get(position).type = 0;
					items.get(position).link = "http://shop-server.example";
				}
				if(items.get(position).type == 0) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(items.get(position).link));
					context.startActivity(intent);
				} else if(items.get(position).type == 1) {
					Intent intent = new Intent(context, Activity_Store_Read.class);
					// For types 1 and 2 the link must hold a numeric id, sent as "no"; a
					// non-numeric link makes Integer.valueOf throw NumberFormatException. Any
					// other type value does nothing.
					intent.putExtra("no", Integer.valueOf(items.get(position).link));
					context.startActivity(intent);
				} else if(items.get(position).type == 2) {
					Intent intent = new Intent(context, Activity_Item_Read.class);
					intent.putExtra("no", Integer.valueOf(items.get(position).link));
					context.startActivity(intent);
				}
			}
		});

		pager.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup pager, int position, Object view) {
		pager.removeView((View) view);
	}

	public void setItems(ArrayList<BannerItem> banners) { this.items = banners; }

	@Override
	public boolean isViewFromObject(View view, Object object) { return view == object; }

	@Override
	public int getCount() {
		return items.size();
	}

}

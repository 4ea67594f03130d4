/*
 * Shows a swipeable row of image URLs, one banner page per URL, and loads each image through the
 * shared image loader with memory and disk caching on. Tapping a page opens an image dialog over
 * the whole URL list, starting at that page. setUrls must be called before the pager asks for its
 * count, because getCount and instantiateItem read urls directly.
 */
package shop.kr.appsol.util.item;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import shop.kr.appsol.util.item.ui.ImageDialog;

public class BannerAdapter2 extends PagerAdapter
{
	private LayoutInflater inflater;
	private ArrayList<String> urls;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	public BannerAdapter2(LayoutInflater inflater)
	{
		this.inflater = inflater;
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(false)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, final int position)
	{
		// The page is inflated with no parent and then added to the container below. destroyItem
		// later removes this same view, since it is also the key object returned to the pager.
		View child = inflater.inflate(R.layout.item_banner_child, null);
		ImageView image = (ImageView)child.findViewById(R.id.item_banner_child_image);
		imageLoader.displayImage(urls.get(position), image, options);
		
		image.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				new ImageDialog(v.getContext()).showImages(urls, position);
			}
		});
		
		container.addView(child);
		return child;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View)object);
	}

	public void setUrls(ArrayList<String> urls)
	{
		this.urls = urls;
	}
	
	@Override
	public boolean isViewFromObject(View v, Object obj)
	{
		return v == obj;
	}

	@Override
	public int getCount()
	{
		return urls.size();
	}

}

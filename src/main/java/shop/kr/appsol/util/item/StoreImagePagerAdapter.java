/*
 * Pages a list of image URIs, each page showing an image and a delete icon. A slot holding null or
 * the "null" URI is drawn empty, with no image and a hidden delete icon. The caller fills slots
 * with addUri or setUri and sets one delete listener shared by all pages. getItemPosition returns
 * POSITION_NONE, so notifyDataSetChanged rebuilds every page and picks up those changes.
 */
package shop.kr.appsol.util.item;

import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class StoreImagePagerAdapter extends PagerAdapter
{
	LayoutInflater inflater;
	private ArrayList<Uri> uris;
	private static int maxImages = 3;
	ImageLoader imageLoader = ImageLoader.getInstance();
	private View.OnClickListener deleteListener;
	private DisplayImageOptions options;
	
	public StoreImagePagerAdapter(LayoutInflater inflater)
	{
		this.inflater = inflater;
		uris = new ArrayList<Uri>();
		options = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(false)
			.considerExifParams(true)
			.build();
	}

	@Override
	public int getItemPosition(Object object)
	{
		// Pages are always rebuilt on refresh
		return POSITION_NONE;
	}

	public Uri getUri(int position)
	{
		return uris.get(position);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		View child = inflater.inflate(R.layout.store_childview, null);
		ImageView image = (ImageView)child.findViewById(R.id.my_store_main_img);
		ImageView delete = (ImageView)child.findViewById(R.id.my_store_main_img_del);
		// Example: after setUri(1, Uri.parse("null")), page 1 clears its image and hides the
		// delete icon, while the slot itself stays in the list and is still counted.
		if(uris.get(position) != null && !uris.get(position).equals(Uri.parse("null")))
		{
			delete.setVisibility(View.VISIBLE);
			imageLoader.displayImage(uris.get(position).toString(), image, options);
		}else
		{
			delete.setVisibility(View.INVISIBLE);
			image.setImageDrawable(null);
		}
		// Every page gets the same listener, which receives the delete view rather than a
		// position. It must be set before pages are built, or their icons get no handler.
		delete.setOnClickListener(deleteListener);
		container.addView(child);
		return child;
	}
	
	public void setUri(int position, Uri uri)
	{
		// This replaces an existing slot, so position must be below getCount. Use addUri to grow
		// the list.
		uris.set(position, uri);
	}
	
	public void addUri(Uri uri)
	{
		uris.add(uri);
	}
	
	public void setDeleteListener(View.OnClickListener listener)
	{
		deleteListener = listener;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View)object);
	}


	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}
	
	@Override
	public int getCount() 
	{
		return uris.size();
	}
}

package shop.kr.appsol.util.item;

import android.support.v4.view.ab;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.a.a.b.c_2;
import com.a.a.b.d_2;

import java.util.ArrayList;

import shop.kr.appsol.util.item.ui.ImageDialog;

/**
 * Pager of banner images; setUrls must be called with a non-null list before the pager asks for
 * its count.
 */
public class BannerAdapter2 extends ab
{
	private LayoutInflater inflater;
	private ArrayList<String> urls;
	private d_2 imageLoader;
	private com.a.a.b.c_2 options;
	
	public BannerAdapter2(LayoutInflater inflater)
	{
		this.inflater = inflater;
		imageLoader = d_2.a();
		options = new c_2.a()
			.a(false)
			.b(true)
			.c(true)
			.a();
	}
	
	@Override
	public Object a(ViewGroup container, final int position)
	{
		// Inflated without a parent, so the child's own layout params are dropped; the container
		// adds it afterwards.
		View child = inflater.inflate(R.layout.item_banner_child, null);
		ImageView image = (ImageView)child.findViewById(R.id.item_banner_child_image);
		imageLoader.a(urls.get(position), image, options);
		
		image.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Passes the whole list and the tapped index so the dialog can start on that
				// image.
				new ImageDialog(v.getContext()).showImages(urls, position);
			}
		});
		
		container.addView(child);
		return child;
	}

	@Override
	public void a(ViewGroup container, int position, Object object)
	{
		container.removeView((View)object);
	}

	public void setUrls(ArrayList<String> urls)
	{
		this.urls = urls;
	}
	
	@Override
	public boolean a(View v, Object obj)
	{
		// Pages are identified by the View itself, matching what the instantiate method returns.
		return v == obj;
	}

	@Override
	public int b()
	{
		return urls.size();
	}

}

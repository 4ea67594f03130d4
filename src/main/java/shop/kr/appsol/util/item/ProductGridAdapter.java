/*
 * Fills a grid of product tiles, each showing a title and image, and sends each tap to a target
 * chosen by the item's kind. Kind 0 opens the store read screen and kind 1 opens the item read
 * screen. Both pass the item's number, not its id, as "no". Kind 2 shows the tile's image in a
 * dialog, and any other kind ignores the tap. setItems must be called before the grid asks for its
 * count, and the context must be an Activity for kinds 0 and 1.
 */
package shop.kr.appsol.util.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import shop.kr.appsol.util.item.ui.ImageDialog;

public class ProductGridAdapter extends BaseAdapter
{
	private ArrayList<ProductItem> items;
	/**
	 * startIndex, limit and defaultLimit are never read in this class.
	 */
	private int startIndex = 0;
	private int limit = 15;
	private static int defaultLimit = 15;
	private Context context;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	public ProductGridAdapter(Context context)
	{
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(false)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();
	}
	
	public void setItems(ArrayList<ProductItem> items)
	{
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ItemHolder holder = null;
		
		if(convertView == null)
		{
			LayoutInflater inflater = 
				(LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.gridviewitem, parent, false);
			
			holder = new ItemHolder();
			holder.image = (ImageView)convertView.findViewById(R.id.image_view);
			holder.title = (TextView)convertView.findViewById(R.id.text_view);
			
			convertView.setTag(holder);
		}else
		{
			holder = (ItemHolder)convertView.getTag();
		}
		
		holder.title.setText(items.get(position).title);
		imageLoader.displayImage(items.get(position).imageUrl, holder.image, options);
		
		convertView.setOnClickListener(new View.OnClickListener()
		{ 
			@Override
			public void onClick(View v) 
			{
				// Example: ProductItem("A", url, 2) has kind 2, so a tap shows url in the dialog.
				// ProductItem(7, "B", url) keeps the default kind 1 and number 0, so a tap opens
				// the item read screen with "no" set to 0, not 7.
				if(items.get(position).kind == 0)
				{
					Intent intent = new Intent(context, Activity_Store_Read.class);
					intent.putExtra("no", items.get(position).number);
					((Activity)context).startActivity(intent);
				}else if(items.get(position).kind == 1)
				{
					Intent intent = new Intent(context, Activity_Item_Read.class);
					intent.putExtra("no", items.get(position).number);
					((Activity)context).startActivity(intent);
				}else if(items.get(position).kind == 2)
				{
					// Only this tile's single image is shown, unlike the banner, which passes the
					// whole list.
					new ImageDialog(v.getContext()).showImage(items.get(position).imageUrl);
				}
			}
		});
		
		return convertView;
	}
	
	private class ItemHolder
	{
		ImageView image;
		TextView title;
	}
	

}

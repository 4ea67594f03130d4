/*
 * Fills a product grid. Each cell shows an item's title and image, and a tap opens the item read
 * screen with the item's id as "no". The list starts empty, so the grid can be shown before data
 * arrives. Data can be replaced with setItems or extended with addItem, and neither call refreshes
 * the grid, so the caller must call notifyDataSetChanged afterwards. limit is readable through
 * getLimit and settable through setLimit. startIndex can be set. The context must be an Activity
 * for the click cast.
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

public class ItemGridAdapter extends BaseAdapter
{
	private ArrayList<ProductItem> items;
	private int startIndex = 0;
	private int limit = 15;
	private static int defaultLimit = 15;
	private Context context;
	private ImageLoader imageLoader;
	private DisplayImageOptions options; 
	
	public ItemGridAdapter(Context context)
	{
		this.context = context;
		// Starting with an empty list lets getCount return 0 and lets addItem work before setItems
		// is ever called.
		items = new ArrayList<ProductItem>();
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(false)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.build();
	}
	
	public int getLimit()
	{
		return limit;
	}
	
	public void setStartIndex(int startIndex)
	{
		this.startIndex = startIndex;
	}
	
	public void setItems(ArrayList<ProductItem> items)
	{
		// The caller's list is held as-is, not copied. addItem appends to that same list, and
		// later changes the caller makes to it show up in the grid.
		this.items = items;
	}
	
	public void addItem(ProductItem item)
	{
		items.add(item);
	}
	
	public void setLimit(int limit)
	{
		this.limit = limit;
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
	public View getView(final int position, View convertView, ViewGroup parent)
	{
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
				Intent intent = new Intent(context, Activity_Item_Read.class);
				// The item's id is passed, not its number field, under the key "no".
				intent.putExtra("no", items.get(position).id);
				((Activity)context).startActivity(intent);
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

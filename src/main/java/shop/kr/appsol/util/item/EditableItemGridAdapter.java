/*
 * Fills a product grid. Each cell's views are kept in a holder stored on the cell, so recycled
 * cells skip the lookups. The final list entry is a placeholder: it is drawn as an add tile with a
 * fixed icon and label instead of its own title and image. Tapping that tile opens the item write
 * screen and finishes the current activity. Tapping any other tile opens the item read screen and
 * passes the item's id as "no". setItems must be called before the grid asks for its count. The
 * constructor's context must be an Activity, because the click handlers cast it.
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

public class EditableItemGridAdapter extends BaseAdapter
{
	private ArrayList<ProductItem> items;
	private int startIndex = 0;
	private int limit = 15;
	private static int defaultLimit = 15;
	private Context context;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	public EditableItemGridAdapter(Context context)
	{
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(false)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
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
			
			// The holder is stored in the tag so that a recycled convertView can give back its
			// image and title views without calling findViewById again.
			convertView.setTag(holder);
		}else
		{
			holder = (ItemHolder)convertView.getTag();
		}
		
		// the last cell is the "add item" button
		if(position == items.size()-1)
		{
			// A pending loader request for this recycled view is cancelled first, so it cannot
			// later cover the add icon.
			imageLoader.cancelDisplayTask(holder.image);
			holder.image.setImageResource(R.drawable.add_default);
			holder.title.setText("상품 추가하기");
		}else
		{
			holder.title.setText(items.get(position).title);
			imageLoader.displayImage(items.get(position).imageUrl, holder.image, options);
		}
		convertView.setOnClickListener(new View.OnClickListener()
		{ 
			@Override
			public void onClick(View v) 
			{
				// Both the click test and the drawing test use the current list size. With 5
				// entries, position 4 is the add tile and positions 0 to 3 open their items.
				if(position == items.size()-1)
				{
					((Activity)context).startActivity(new Intent(context, Activity_Item_Write.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					((Activity)context).finish();
				}else
				{
					// With FLAG_ACTIVITY_CLEAR_TOP, if the read screen is already in the task, the
					// activities above it are closed and that instance is brought forward instead
					// of stacking a new one.
					Intent intent = new Intent(context, Activity_Item_Read.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("no", items.get(position).id);
					((Activity)context).startActivity(intent);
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

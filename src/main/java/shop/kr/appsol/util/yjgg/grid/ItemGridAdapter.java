/*
 * Shows a list of GridItem rows as grid cells, each with its title and an image fetched through
 * Universal Image Loader using memory and disk caching. The owning fragment supplies the list with
 * setItems, records page counters with setPageSize and setStartIndex, and then calls
 * notifyDataSetChanged. getView reuses cells through a ViewHolder and, when a cell is tapped,
 * opens Activity_Item_Read with that item's number.
 */
package shop.kr.appsol.util.yjgg.grid;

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

import shop.kr.appsol.util.item.Activity_Item_Read;
import shop.kr.appsol.util.item.R;

public class ItemGridAdapter extends BaseAdapter {

    private Context context;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
    /**
     * The caller owns this list and appends to it directly through getItems. It must be set before
     * the grid asks for a count, because getCount reads its size.
     */
    private ArrayList<GridItem> items;
    private int startIndex = 0;
    // 0 until a page arrives, so a tab whose first load failed shows no full page to load more after.
    private int pageSize = 0;
    private static int defaultPageSize = 15;

    public ItemGridAdapter(Context c) {
        context = c;
        imageLoader = ImageLoader.getInstance();
    	// resetViewBeforeLoading(false) keeps a reused cell's previous bitmap until the new image
    	// arrives. considerExifParams turns photos to match their EXIF orientation.
    	displayOptions = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(false)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.build();    	

    }
    
    public ArrayList<GridItem> getItems() {
    	return items;
    }
 
    public void setStartIndex(int startIndex) {
    	this.startIndex = startIndex;
    }

    public void setItems(ArrayList<GridItem> items) {
    	this.items = items;
    }
    
    public int getPageSize() {
    	return pageSize;
    }
    
    public void setPageSize(int pageSize) {
    	this.pageSize = pageSize;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no cell is available for reuse. The layout is then inflated and
        // its two child views are stored in the tag, so later binds skip the lookups.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.gridviewitem, parent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
            holder.textView = (TextView) convertView.findViewById(R.id.text_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        holder.textView.setText(items.get(position).title);
        imageLoader.displayImage(items.get(position).imageUrl, holder.imageView, displayOptions);
        // The listener is replaced on every bind, so a reused cell opens the item now at this
        // position rather than the one it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The constructor's context must be an Activity, because the tap starts the detail
				// screen through a cast to Activity.
				Intent intent = new Intent(context, Activity_Item_Read.class);
				intent.putExtra("no", items.get(position).number);
				((Activity) context).startActivity(intent);
			}
        });

        return convertView;
    }

    private class ViewHolder {
        ImageView imageView;
        TextView textView;
    }
}

/*
 * Gives a ListView one text row per BoardItem, showing only its content. Rows are recycled, with a
 * view holder cached in each row's tag.
 */
package shop.kr.appsol.util.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Board Adapter Class
 */
public class BoardAdapter extends BaseAdapter {

	private ArrayList<BoardItem> items = new ArrayList<BoardItem>();
	
	/**
	 * Adding does not refresh the list; the owner must call notifyDataSetChanged afterwards.
	 */
	public void addItem(BoardItem item) { items.add(item); }

	@Override
	public int getCount() { return items.size(); }

	@Override
	public Object getItem(int position) { return items.get(position); }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View row = convertView;
		
		if(row == null) {
			LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.board_child_row, parent, false);
			
			holder = new ViewHolder();
			holder.memoView = (TextView)row.findViewById(R.id.row_memo);
			row.setTag(holder);
		} else {
			// A recycled row already carries its holder, so the findViewById lookup is skipped.
			holder = (ViewHolder)row.getTag();
		}
		
		holder.memoView.setText(items.get(position).content);
		
		return row;
	}
	
	/**
	 * Board View Holder Class
	 */
	private class ViewHolder{
		TextView memoView;
	}
}

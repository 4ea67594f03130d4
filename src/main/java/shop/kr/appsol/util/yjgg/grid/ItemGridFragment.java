/*
 * Shows a server-paged grid of items in a fragment, with a popup to choose among three sort
 * orders. Every fetch sends ApiRequest five string parameters: a leading 0, the offset, the
 * constant 3, the sort type and the page size. It reads cnt plus title, image and no keys numbered
 * from 0. On the first resume reloadItems loads one fresh page; on later resumes refreshItems
 * re-fetches everything shown. loadMore appends the following page, and successful fetches resize
 * the grid so all rows show at full height.
 */
package shop.kr.appsol.util.yjgg.grid;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import shop.kr.appsol.util.item.R;
import shop.kr.appsol.util.item.net.ApiRequest;
import shop.kr.appsol.util.item.ui.MessageDialog;

public class ItemGridFragment extends Fragment {
	
	private ItemGridAdapter adapter;
	private GridView gridView;
	private Context context;
	private ArrayList<GridItem> items;
	private TextView sortButton;
	/**
	 * Holds 0, 1 or 2, matching the sort_date, sort_fav and sort_visit radio buttons. It is passed
	 * as the fourth request parameter.
	 */
	private int sortType = 0;
	/**
	 * Set to false by the first reloadItems or refreshItems call, so onResume reloads only once.
	 */
	private boolean initialLoad = true;

	public static ItemGridFragment newInstance() {
		ItemGridFragment fragment = new ItemGridFragment();
		
		Bundle args = new Bundle();
		args.putInt("arg", 0);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Depends on an earlier successful reload or refresh, because it appends to the adapter's
	 * list. Example: 30 rows shown and a reply of cnt 10 requests offset 30; page size becomes 10,
	 * start index becomes 40, and the grid grows to 40 rows.
	 */
	public void loadMore() {
		try {
			ApiRequest request = new ApiRequest(context);
			request.params.add(Integer.toString(0));
			request.params.add(Integer.toString(adapter.getCount()));
			request.params.add(Integer.toString(3));
			request.params.add(Integer.toString(sortType));
			request.params.add(Integer.toString(15));
			JSONObject response = request.request(3);
			if (response == null) {
				MessageDialog dialog = new MessageDialog(context);
				dialog.show(R.string.error_network);
	        } else {
	        	adapter.setPageSize(response.getInt("cnt"));
	        	adapter.setStartIndex(adapter.getCount() + response.getInt("cnt"));
				for (int i = 0; i < response.getInt("cnt"); i++) {
					adapter.getItems().add(new GridItem(response.getString("title" + i), response.getString("image" + i), response.getInt("no" + i)));
				}        			
			}
		} catch (JSONException e) {
			
		}
		// These calls run even when the request failed or a JSON error was swallowed, so rows
		// parsed before a missing key still show.
		adapter.notifyDataSetChanged();
		adjustGridHeight(gridView, adapter.getCount() / 3);
	}

	/**
	 * Returns the cnt of the last successful reply, or 0 if none has arrived.
	 */
	public int getPageSize() {
		return adapter.getPageSize();
	}

	public void reloadItems() {
		// Cleared before the request, so even a failed first load makes later resumes call
		// refreshItems.
		initialLoad = false;
		items = new ArrayList<GridItem>();
		try {
			ApiRequest request = new ApiRequest(context);
			request.params.add(Integer.toString(0));
			request.params.add(Integer.toString(0));
			request.params.add(Integer.toString(3));
			request.params.add(Integer.toString(sortType));
			request.params.add(Integer.toString(15));
			JSONObject response = request.request(3);
			if (response == null) {
				MessageDialog dialog = new MessageDialog(context);
				dialog.show(R.string.error_network);
	        } else {
	        	// Both counters take the reply's cnt, because this page starts at offset 0.
	        	adapter.setStartIndex(response.getInt("cnt"));
	        	adapter.setPageSize(response.getInt("cnt"));
				for (int i = 0; i < response.getInt("cnt"); i++) {
					items.add(new GridItem(response.getString("title" + i), response.getString("image" + i), response.getInt("no" + i)));
				}        			
				adapter.setItems(items);
				adapter.notifyDataSetChanged();
				
				// Attaching the adapter here, before the resize, lets adjustGridHeight find it on
				// the grid.
				gridView.setAdapter(adapter);
				// A reply with zero rows leaves the grid at its previous height.
				if (response.getInt("cnt") > 0) {
					adjustGridHeight(gridView, adapter.getCount() / 3);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void refreshItems() {
		initialLoad = false;
		items = new ArrayList<GridItem>();
		try {
			int pageSize = 15;
			// Re-fetches exactly the number of rows shown, so pages appended by loadMore come back
			// after a resume. For example, 45 shown rows request 45 from offset 0. With no list
			// yet it uses 15.
			if (adapter.getItems() != null) pageSize = adapter.getCount(); 
			ApiRequest request = new ApiRequest(context);
			request.params.add(Integer.toString(0));
			request.params.add(Integer.toString(0));
			request.params.add(Integer.toString(3));
			request.params.add(Integer.toString(sortType));
			request.params.add(Integer.toString(pageSize));
			JSONObject response = request.request(3);
			if (response == null) {
				MessageDialog dialog = new MessageDialog(context);
				dialog.show(R.string.error_network);
	        } else {
	        	adapter.setStartIndex(response.getInt("cnt"));
	        	adapter.setPageSize(response.getInt("cnt"));
				for (int i = 0; i < response.getInt("cnt"); i++) {
					items.add(new GridItem(response.getString("title" + i), response.getString("image" + i), response.getInt("no" + i)));
				}        			
				adapter.setItems(items);
				adapter.notifyDataSetChanged();
				
				gridView.setAdapter(adapter);
				if (response.getInt("cnt") > 0) {
					adjustGridHeight(gridView, adapter.getCount() / 3);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override 
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_one, container, false);
		gridView = (GridView) rootView.findViewById(R.id.gridview1);
		sortButton = (TextView) rootView.findViewById(R.id.list_sort);
		// The context comes from the container, so the fragment must have a parent view. The
		// adapter is recreated with each view and filled by the next onResume.
		context = container.getContext();
		adapter = new ItemGridAdapter(context);
		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DisplayMetrics dm = getResources().getDisplayMetrics();
				// Converts 200 by 250 dp to pixels; at a density of 3 that is 600 by 750.
				int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, dm);
				int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, dm);
				View layout = inflater.inflate(R.layout.sort_layout, null);
				final PopupWindow popup = new PopupWindow(layout, width, height, true);
				popup.setTouchable(true);
				popup.setFocusable(true);
				popup.setOutsideTouchable(true);
				popup.setBackgroundDrawable(new BitmapDrawable());
				popup.showAtLocation(layout, Gravity.CENTER, 0, 0);

				final RadioButton dateButton = (RadioButton) layout.findViewById(R.id.sort_date);
				final RadioButton favButton = (RadioButton) layout.findViewById(R.id.sort_fav);
				final RadioButton visitButton = (RadioButton) layout.findViewById(R.id.sort_visit);
				// The current sort is checked so the popup opens on it.
				if (sortType == 0) dateButton.setChecked(true);
				else if (sortType == 1) favButton.setChecked(true);
				else if (sortType == 2) visitButton.setChecked(true);

				layout.findViewById(R.id.sort_close).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popup.dismiss();
					}
				});
				layout.findViewById(R.id.sort_ok).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Checked in order, so the last checked button wins. reloadItems then
						// restarts from the first page with the new sort.
						if (dateButton.isChecked()) sortType = 0;
						if (favButton.isChecked()) sortType = 1;
						if (visitButton.isChecked()) sortType = 2;
						reloadItems();
						popup.dismiss();
					}
				});
			}
		});
		return rootView;
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	// Sizes the grid to fit all rows of a three-column layout
	public void adjustGridHeight(GridView gridView, int numberOfRows) {
	    ListAdapter adapter = gridView.getAdapter();
	    if (adapter != null && adapter.getCount() > 0) {
		    int items = adapter.getCount();
	
		    // Measures only the first cell, with no size limit, and assumes every row has that
		    // height.
		    View gridItem = adapter.getView(0, null, gridView);
		    gridItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		    int item_hight = gridItem.getMeasuredHeight();

		    // Example: 7 items give ceil(7 / 3) = 3 rows; with 250 px cells the grid is set to 750
		    // px tall.
		    int filled_up_rows = (int)Math.ceil((double)items / 3);
		    int total_height = filled_up_rows * item_hight;
		
		    ViewGroup.LayoutParams params = gridView.getLayoutParams();
		    params.height = total_height;
		    gridView.setLayoutParams(params);
	    }
	}

	@Override
	public void onResume() {
		// Fetches data on each resume, before super.onResume runs.
		if (initialLoad) reloadItems();
		else refreshItems();
		super.onResume();
	}


}

/*
 * Shows a server-paged grid of items in a fragment and offers a popup to choose among three sort
 * orders. Each fetch builds an ApiRequest with five string parameters: a leading 0, the offset,
 * the constant 2, the sort type and the page size. It reads a reply holding cnt plus title, image
 * and no keys suffixed by the row index. reloadItems replaces the list with the first page,
 * loadMore appends the next page, and refreshItems re-fetches as many rows as are shown. onResume
 * calls reload on the first resume and refresh after that, and each successful fetch stretches the
 * grid to the height of all its rows.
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

public class ItemGridAltFragment extends Fragment {
	
	private ItemGridAdapter adapter;
	private GridView gridView;
	private Context context;
	private ArrayList<GridItem> items;
	private TextView sortButton;
	/**
	 * Holds 0, 1 or 2, matching the sort_date, sort_fav and sort_visit radio buttons in the popup.
	 * It is sent as the fourth request parameter.
	 */
	private int sortType = 0;
	/**
	 * Stays true only until the first reloadItems or refreshItems call. After that, onResume
	 * refreshes instead of loading a fresh first page.
	 */
	private boolean initialLoad = true;

	public static ItemGridAltFragment newInstance() {
		ItemGridAltFragment fragment = new ItemGridAltFragment();
		
		Bundle args = new Bundle();
		args.putInt("arg", 0);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Needs an earlier successful reload or refresh, because it reads the adapter's count and
	 * appends to its list. Example: with 15 items shown and a reply of cnt 15, it asks for 15 rows
	 * from offset 15; page size becomes 15, start index becomes 30, and rows 16 to 30 are
	 * appended.
	 */
	public void loadMore() {
		try {
			ApiRequest request = new ApiRequest(context);
			request.params.add(Integer.toString(0));
			request.params.add(Integer.toString(adapter.getCount()));
			request.params.add(Integer.toString(2));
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
		// Notification and resizing run even after a network error or a swallowed JSON error, so
		// rows appended before a missing key still appear.
		adapter.notifyDataSetChanged();
		adjustGridHeight(gridView, adapter.getCount() / 3);
	}

	/**
	 * Returns the row count of the latest successful reply, or 0 before any reply has arrived.
	 */
	public int getPageSize() {
		return adapter.getPageSize();
	}

	public void reloadItems() {
		// The flag is cleared before the request, so even a failed first load makes the next
		// resume use refreshItems.
		initialLoad = false;
		items = new ArrayList<GridItem>();
		try {
			ApiRequest request = new ApiRequest(context);
			request.params.add(Integer.toString(0));
			request.params.add(Integer.toString(0));
			request.params.add(Integer.toString(2));
			request.params.add(Integer.toString(sortType));
			request.params.add(Integer.toString(15));
			JSONObject response = request.request(3);
			if (response == null) {
				MessageDialog dialog = new MessageDialog(context);
				dialog.show(R.string.error_network);
	        } else {
	        	// Keys are indexed from 0. For example, cnt 3 reads title0 to title2, image0 to
	        	// image2 and no0 to no2.
	        	adapter.setStartIndex(response.getInt("cnt"));
	        	adapter.setPageSize(response.getInt("cnt"));
				for (int i = 0; i < response.getInt("cnt"); i++) {
					items.add(new GridItem(response.getString("title" + i), response.getString("image" + i), response.getInt("no" + i)));
				}        			
				adapter.setItems(items);
				adapter.notifyDataSetChanged();
				
				// The adapter is attached to the grid here, before the resize, because
				// adjustGridHeight reads the adapter back from the grid.
				gridView.setAdapter(adapter);
				// With zero rows the grid keeps its previous height.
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
			// Asks for as many rows as are shown, so pages added by loadMore survive a resume. For
			// example, after two full pages, 30 rows are re-fetched from offset 0. Before any list
			// exists it asks for 15.
			if (adapter.getItems() != null) pageSize = adapter.getCount(); 
			ApiRequest request = new ApiRequest(context);
			request.params.add(Integer.toString(0));
			request.params.add(Integer.toString(0));
			request.params.add(Integer.toString(2));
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
		// The context comes from the container, so the fragment must be attached to a parent view.
		// The adapter is rebuilt on each view creation and filled by the next onResume.
		context = container.getContext();
		adapter = new ItemGridAdapter(context);
		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DisplayMetrics dm = getResources().getDisplayMetrics();
				// The popup is 200 by 250 dp converted to pixels; at a density of 2 that is 400 by
				// 500.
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
				// Checks the button for the current sort so the popup opens showing it.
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
						// The checks run in order, so the last checked button wins. reloadItems
						// then fetches the first page again under the new sort.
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
	
		    // Only the first cell is measured, without constraints, and every row is assumed to
		    // have its height.
		    View gridItem = adapter.getView(0, null, gridView);
		    gridItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		    int item_hight = gridItem.getMeasuredHeight();

		    // Example: 16 items give ceil(16 / 3) = 6 rows; with 300 px cells the grid becomes
		    // 1800 px tall and shows every row at once.
		    int filled_up_rows = (int)Math.ceil((double)items / 3);
		    int total_height = filled_up_rows * item_hight;
		
		    ViewGroup.LayoutParams params = gridView.getLayoutParams();
		    params.height = total_height;
		    gridView.setLayoutParams(params);
	    }
	}

	@Override
	public void onResume() {
		// Data is fetched before super.onResume runs, on every resume of the fragment.
		if (initialLoad) reloadItems();
		else refreshItems();
		super.onResume();
	}


}

/*
 * Shows server items in a three-column grid with a selectable sort order. Every load is ApiRequest
 * request 3 with five string parameters: 0, a start offset, 0, sortOrder and a count. The first
 * onResume calls reload for a fresh page of 15; later resumes call reloadWithCount so pages added
 * by loadMore are fetched again from offset 0. onCreateView creates the adapter and context every
 * loader uses, so no loader may run before it.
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

public class BestItemsFragment extends Fragment {
    private GridView gridView;
    private ItemGridAdapter adapter;
    /**
     * Filled by a reload and then handed to the adapter; loadMore appends to the adapter's own list,
     * which a failed reload leaves in place.
     */
    private ArrayList<GridItem> items;
    private TextView sortLabel;
    /**
     * 0, 1 or 2, matching the sort_date, sort_fav and sort_visit buttons in the sort popup; sent
     * as the fourth request parameter.
     */
    private int sortOrder = 0;
    private Context context;
    /**
     * True until the first reload or reloadWithCount; onResume uses it to choose between them, and
     * a failed first load still clears it.
     */
    private boolean firstLoad = true;

    public static BestItemsFragment newInstance() {
        BestItemsFragment f = new BestItemsFragment();
        Bundle b = new Bundle();
        b.putInt("arg", 0);
        f.setArguments(b);
        return f;
    }

    /**
     * Requests up to 15 more items starting at the current item count and appends them to the
     * adapter's list. A null response shows a network error; a JSONException is dropped silently,
     * keeping any items already appended from that response. Either way the grid is redrawn and
     * resized.
     */
    public void loadMore() {
        JSONObject obj = null;

        try {
            ApiRequest api = new ApiRequest(context);
            api.params.add(Integer.toString(0));
            // Offset is the number of items already held, e.g. 30 after two full pages, so the
            // server returns the next ones from 30.
            api.params.add(Integer.toString(adapter.getCount()));
            api.params.add(Integer.toString(0));
            api.params.add(Integer.toString(sortOrder));
            api.params.add(Integer.toString(15));
            obj = api.request(3);

            if(obj == null) {
                new MessageDialog(context).show(R.string.error_network);
            }else {
                adapter.setPageSize(obj.getInt("cnt"));
                // Computed before the append, so with 30 held and cnt 15 the start index becomes
                // 45, the count once the loop finishes.
                adapter.setStartIndex(adapter.getCount() + obj.getInt("cnt"));

                for(int i = 0; i < obj.getInt("cnt"); i++) {
                    adapter.getItems().add(new GridItem(obj.getString("title" + i), obj.getString("image" + i), obj.getInt("no" + i)));
                }

            }
        } catch (JSONException e) {

        }
        adapter.notifyDataSetChanged();
        adjustGridHeight(gridView, adapter.getCount() / 3);
    }

    /**
     * Returns the adapter's page size, which each successful load sets to that response's cnt, not
     * the number of items shown.
     */
    public int getAdapterCount() {
        return adapter.getPageSize();
    }

    /**
     * Replaces the grid's content with the first 15 items in the current sort order. The adapter
     * is attached to the grid only after a successful response, so until then adjustGridHeight
     * finds no adapter and leaves the height alone.
     */
    public void reload() {
        firstLoad = false;
        items = new ArrayList<>();

        try {
            ApiRequest api = new ApiRequest(context);
            api.params.add(Integer.toString(0));
            api.params.add(Integer.toString(0));
            api.params.add(Integer.toString(0));
            api.params.add(Integer.toString(sortOrder));
            api.params.add(Integer.toString(15));
            JSONObject obj = api.request(3);

            if(obj == null) {
                new MessageDialog(context).show(R.string.error_network);
            }else {
                adapter.setStartIndex(obj.getInt("cnt"));
                adapter.setPageSize(obj.getInt("cnt"));
                for(int i = 0; i < obj.getInt("cnt"); i++) {
                    items.add(new GridItem(obj.getString("title" + i), obj.getString("image" + i), obj.getInt("no" + i)));
                }

                adapter.setItems(items);
                adapter.notifyDataSetChanged();
                gridView.setAdapter(adapter);
                // With cnt 0 the grid keeps its previous height.
                if(obj.getInt("cnt") > 0) adjustGridHeight(gridView, adapter.getCount() / 3);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches again from offset 0 as many items as the adapter holds, at least 15, so pages added
     * by loadMore remain after a resume; e.g. 42 held asks for 42, while 7 held or no list yet
     * asks for 15. Results replace the list as in reload.
     */
    public void reloadWithCount() {
        firstLoad = false;
        items = new ArrayList<>();

        try {
            int count = 0;
            if(adapter.getItems() == null || adapter.getCount() < 15) {
                count = 15;
            }else {
                count = adapter.getCount();
            }

            ApiRequest api = new ApiRequest(context);
            api.params.add(Integer.toString(0));
            api.params.add(Integer.toString(0));
            api.params.add(Integer.toString(0));
            api.params.add(Integer.toString(sortOrder));
            api.params.add(Integer.toString(count));
            JSONObject obj = api.request(3);

            if(obj == null) {
                new MessageDialog(context).show(R.string.error_network);
            }else {
                adapter.setStartIndex(obj.getInt("cnt"));
                adapter.setPageSize(obj.getInt("cnt"));
                for(int i = 0; i < obj.getInt("cnt"); i++) {
                    items.add(new GridItem(obj.getString("title" + i), obj.getString("image" + i), obj.getInt("no" + i)));
                }

                adapter.setItems(items);
                adapter.notifyDataSetChanged();
                gridView.setAdapter(adapter);
                if(obj.getInt("cnt") > 0) adjustGridHeight(gridView, adapter.getCount() / 3);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call replaces the adapter and the context used by all loaders; the sort popup is built
     * anew on every click of the sort label.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_one, container, false);
        gridView = (GridView) rootView.findViewById(R.id.gridview1);
        sortLabel = (TextView) rootView.findViewById(R.id.list_sort);
        context = container.getContext();

        adapter = new ItemGridAdapter(context);

        sortLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();

                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, metrics);
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, metrics);
                View popupView = inflater.inflate(R.layout.sort_layout, null);
                final PopupWindow popupWindow = new PopupWindow(popupView, width, height, true);
                popupWindow.setTouchable(true);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                // A background drawable is set so that, together with setOutsideTouchable, a touch
                // outside the popup dismisses it.
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                final RadioButton radioDate = (RadioButton) popupView.findViewById(R.id.sort_date);
                final RadioButton radioFav = (RadioButton) popupView.findViewById(R.id.sort_fav);
                final RadioButton radioVisit = (RadioButton) popupView.findViewById(R.id.sort_visit);

                if(sortOrder == 0) {
                    radioDate.setChecked(true);
                }else if(sortOrder == 1) {
                    radioFav.setChecked(true);
                }else if(sortOrder == 2) {
                    radioVisit.setChecked(true);
                }

                popupView.findViewById(R.id.sort_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }
                });

                popupView.findViewById(R.id.sort_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks run date, fav, visit, so the last checked button wins; with none
                        // checked the previous order stays. reload then restarts from offset 0,
                        // dropping pages added by loadMore.
                        if(radioDate.isChecked()) {
                            sortOrder = 0;
                        }

                        if(radioFav.isChecked()) {
                            sortOrder = 1;
                        }

                        if(radioVisit.isChecked()) {
                            sortOrder = 2;
                        }

                        reload();
                        popupWindow.dismiss();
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

    /**
     * Sets the grid's height to its row count times the measured height of item 0, giving every
     * row room on the assumption that all items are as tall as the first. Nothing changes when the
     * grid has no adapter or no items.
     */
    public void adjustGridHeight(GridView gv, int line_number) {
        ListAdapter listadp = gv.getAdapter();

        if (listadp != null && listadp.getCount() > 0) {
            int totalheight = 0;
            int items = listadp.getCount();
            int rows = 0;

            View listitem = listadp.getView(0, null, gv);
            listitem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            totalheight = listitem.getMeasuredHeight();

            // three columns per row
            rows = (items%3 == 0) ? items/3 : (items/3) + 1;

            // Rows round up: 16 items give 5 full rows plus 1, so an item 120 px tall yields 720
            // px.
            totalheight *= rows;

            ViewGroup.LayoutParams par = gv.getLayoutParams();
            par.height = totalheight;
            gv.setLayoutParams(par);
        }
    }

    @Override
    public void onResume() {
        if(firstLoad) reload();
        else reloadWithCount();
        super.onResume();
    }
}

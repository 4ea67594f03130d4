/*
 * Shows server items in a three-column grid with a selectable sort order. Each load is ApiRequest
 * request 3 with parameters 0, a start offset, 20, sortOrder and a count. The first onResume calls
 * reload; later ones call reloadWithCount to refetch the items already shown, and loadMore pages
 * onward. onCreateView creates the adapter and context every loader needs, so none may run before
 * it.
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

public class NewItemsFragment extends Fragment {
    private GridView gridView;
    private ItemGridAdapter adapter;
    private ArrayList<GridItem> items;
    private TextView sortLabel;
    /**
     * 0, 1 or 2 for the sort_date, sort_fav and sort_visit buttons; changed only by the popup's OK
     * button.
     */
    private int sortOrder = 0;
    private Context context;
    /**
     * Chooses reload over reloadWithCount in onResume; cleared by either, even when the request
     * fails.
     */
    private boolean firstLoad = true;

    public static NewItemsFragment newInstance() {
        NewItemsFragment f = new NewItemsFragment();
        Bundle b = new Bundle();
        b.putInt("arg", 0);
        f.setArguments(b);
        return f;
    }

    /**
     * Appends the next page to the adapter's own list, after the items already in it; a failed
     * reload leaves that list in place.
     */
    public void loadMore() {
        JSONObject obj = null;

        try {
            ApiRequest api = new ApiRequest(context);
            api.params.add(Integer.toString(0));
            // Offset equals the items held, e.g. 15 after the first page, so the next request
            // starts at 15.
            api.params.add(Integer.toString(adapter.getCount()));
            api.params.add(Integer.toString(20));
            api.params.add(Integer.toString(sortOrder));
            api.params.add(Integer.toString(15));
            obj = api.request(3);

            if(obj == null) {
                new MessageDialog(context).show(R.string.error_network);
            }else {
                adapter.setPageSize(obj.getInt("cnt"));
                // Set before the loop appends, so 15 held plus cnt 15 gives 30, the count after
                // the append.
                adapter.setStartIndex(adapter.getCount() + obj.getInt("cnt"));

                for(int i = 0; i < obj.getInt("cnt"); i++) {
                    adapter.getItems().add(new GridItem(obj.getString("title" + i), obj.getString("image" + i), obj.getInt("no" + i)));
                }

            }
        } catch (JSONException e) {

        }
        // Redraw and resize run even after an error, reflecting whatever the list holds.
        adapter.notifyDataSetChanged();
        adjustGridHeight(gridView, adapter.getCount() / 3);
    }

    /**
     * Reports the adapter's page size, set from the latest response's cnt, rather than the items
     * shown.
     */
    public int getAdapterCount() {
        return adapter.getPageSize();
    }

    /**
     * Replaces the list with the first 15 items in the current order; the grid gets the adapter
     * only after a successful response, and a network failure leaves the old list in the adapter.
     */
    public void reload() {
        firstLoad = false;
        items = new ArrayList<>();

        try {
            ApiRequest api = new ApiRequest(context);
            api.params.add(Integer.toString(0));
            api.params.add(Integer.toString(0));
            api.params.add(Integer.toString(20));
            api.params.add(Integer.toString(sortOrder));
            api.params.add(Integer.toString(15));
            JSONObject obj = api.request(3);

            if(obj == null) {
                new MessageDialog(context).show(R.string.error_network);
            }else {
                // Start index equals cnt because the list was just emptied.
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
     * Refetches from offset 0 as many items as the adapter holds, so paged-in items come back
     * after a resume. Only a missing list falls back to 15; an existing list uses whatever
     * adapter.getCount() returns with no lower bound, e.g. 42 held asks for 42.
     */
    public void reloadWithCount() {
        firstLoad = false;
        items = new ArrayList<>();

        try {
            int count = 0;
            if(adapter.getItems() == null) {
                count = 15;
            }else {
                count = adapter.getCount();
            }

            ApiRequest api = new ApiRequest(context);
            api.params.add(Integer.toString(0));
            api.params.add(Integer.toString(0));
            api.params.add(Integer.toString(20));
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
     * The adapter and context are replaced on every call; the sort popup is built anew on each
     * click of the sort label.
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

                // 200 by 250 dp converted to pixels, e.g. 400 by 500 px at density 2.0.
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, metrics);
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, metrics);
                View popupView = inflater.inflate(R.layout.sort_layout, null);
                final PopupWindow popupWindow = new PopupWindow(popupView, width, height, true);
                popupWindow.setTouchable(true);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                // With setOutsideTouchable, a background drawable lets an outside touch close the
                // popup.
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                final RadioButton radioDate = (RadioButton) popupView.findViewById(R.id.sort_date);
                final RadioButton radioFav = (RadioButton) popupView.findViewById(R.id.sort_fav);
                final RadioButton radioVisit = (RadioButton) popupView.findViewById(R.id.sort_visit);

                // Preselects the button for the current order so the popup opens showing it.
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
                        // The last checked button wins, none checked keeps the old order, and
                        // reload then drops any pages added by loadMore.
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
     * Gives the grid a fixed height of rows times the height of item 0 so all rows fit, assuming
     * every item is as tall as the first; with no adapter or no items it does nothing.
     */
    public void adjustGridHeight(GridView gv, int line_number) {
        ListAdapter listadp = gv.getAdapter();

        if (listadp != null && listadp.getCount() > 0) {
            int totalheight = 0;
            int items = listadp.getCount();
            int rows = 0;

            // Measuring item 0 requires a non-empty adapter, so an empty one is skipped above.
            View listitem = listadp.getView(0, null, gv);
            listitem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            totalheight = listitem.getMeasuredHeight();

            // three columns per row
            rows = (items%3 == 0) ? items/3 : (items/3) + 1;

            // Rows round up: 7 items give 2 full rows plus 1, so an item 150 px tall makes the
            // grid 450 px.
            totalheight *= rows;

            ViewGroup.LayoutParams par = gv.getLayoutParams();
            par.height = totalheight;
            gv.setLayoutParams(par);
        }
    }

    @Override
    public void onResume() {
        // Loads before calling super, so the list is requested on every return to the fragment.
        if(firstLoad) reload();
        else reloadWithCount();
        super.onResume();
    }
}

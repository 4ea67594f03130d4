/*
 * Stand-in for the design support library's TabLayout, which no registry here serves: a small
 * working replacement with only the members the app calls. One tab per adapter page; a tap on a
 * tab shows its page, and the shown page's tab is marked selected.
 */
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class TabLayout extends LinearLayout {

    private static final int SELECTED_COLOR = 0xFFEF6C00;

    private final ArrayList<Tab> tabs = new ArrayList<>();

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setupWithViewPager(final ViewPager viewPager) {
        removeAllViews();
        tabs.clear();
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            final int position = i;
            Tab tab = new Tab(new FrameLayout(getContext()));
            tab.view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabs.add(tab);
            addView(tab.view, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        select(viewPager.getCurrentItem());
    }

    public Tab getTabAt(int index) {
        return index < tabs.size() ? tabs.get(index) : null;
    }

    private void select(int position) {
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).view.setSelected(i == position);
            tabs.get(i).view.setBackgroundColor(i == position ? SELECTED_COLOR : Color.TRANSPARENT);
        }
    }

    public static final class Tab {
        final FrameLayout view;

        Tab(FrameLayout view) {
            this.view = view;
            int padding = (int) (4 * view.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
        }

        public Tab setCustomView(View customView) {
            view.removeAllViews();
            view.addView(customView);
            return this;
        }
    }
}

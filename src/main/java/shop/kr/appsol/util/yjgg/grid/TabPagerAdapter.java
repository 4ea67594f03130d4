/*
 * Supplies four tab fragments to a pager and keeps a typed reference to each so callers can reload
 * a tab, page it further or read its page size by index. References are set both when getItem
 * creates a fragment and when instantiateItem returns one, and fragmentCache holds each fragment
 * while its page is live.
 */
package shop.kr.appsol.util.yjgg.grid;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

public class TabPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Must stay equal to the four cases 0-3 handled by getItem and the switch methods below.
     */
    private int pageCount = 4;
    BestItemsFragment firstTab;
    ItemGridAltFragment secondTab;
    ItemGridFragment thirdTab;
    NewItemsFragment fourthTab;
    /**
     * Holds a fragment from instantiateItem until destroyItem; getCachedFragment returns null for
     * positions not held.
     */
    SparseArray<Fragment> fragmentCache;

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
        fragmentCache = new SparseArray<>();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = BestItemsFragment.newInstance();
                firstTab = (BestItemsFragment) fragment;
                break;
            case 1:
                fragment = ItemGridAltFragment.newInstance();
                secondTab = (ItemGridAltFragment) fragment;
                break;
            case 2:
                fragment = ItemGridFragment.newInstance();
                thirdTab = (ItemGridFragment) fragment;
                break;
            case 3:
                fragment = NewItemsFragment.newInstance();
                fourthTab = (NewItemsFragment) fragment;
                break;
            default:

                break;
        }

        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);

        fragmentCache.put(position, fragment);
        // After recreation the superclass hands back restored fragments without calling getItem,
        // so the typed fields are set here too.
        if (fragment instanceof BestItemsFragment) firstTab = (BestItemsFragment) fragment;
        if (fragment instanceof ItemGridAltFragment) secondTab = (ItemGridAltFragment) fragment;
        if (fragment instanceof ItemGridFragment) thirdTab = (ItemGridFragment) fragment;
        if (fragment instanceof NewItemsFragment) fourthTab = (NewItemsFragment) fragment;
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Typed fields are left set, so they can still point at a fragment whose page was
        // destroyed.
        fragmentCache.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    public Fragment getCachedFragment(int position) {
        return fragmentCache.get(position);
    }

    /**
     * The typed fields are set only once a tab has been instantiated; calling these before that
     * dereferences null.
     */
    public void reloadPage(int index) {
        // Tabs 0 and 3 expose reload, tabs 1 and 2 reloadItems; other indices do nothing.
        switch(index) {
            case 0:
                firstTab.reload();
                break;
            case 1:
                secondTab.reloadItems();
                break;
            case 2:
                thirdTab.reloadItems();
                break;
            case 3:
                fourthTab.reload();
                break;
            default:
                break;
        }
    }

    /**
     * Asks the tab at the index to load its next page; indices outside 0-3 do nothing.
     */
    public void appendPage(int index) {
        switch(index) {
            case 0:
                firstTab.loadMore();
                break;
            case 1:
                secondTab.loadMore();
                break;
            case 2:
                thirdTab.loadMore();
                break;
            case 3:
                fourthTab.loadMore();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the tab's latest page size, through getAdapterCount for tabs 0 and 3 and getPageSize
     * for 1 and 2, or 0 for other positions.
     */
    public int getItemCountAt(int position) {
        int count = 0;

        switch(position) {
            case 0:
                count = firstTab.getAdapterCount();
                break;
            case 1:
                count = secondTab.getPageSize();
                break;
            case 2:
                count = thirdTab.getPageSize();
                break;
            case 3:
                count = fourthTab.getAdapterCount();
                break;
            default:
                break;
        }

        return count;
    }
}

/*
 * Builds the home screen. On create it measures one grid item, may show the daily popup, then
 * wires the tabbed category pager, search box, alarm toggle and member counter. Each resume
 * fetches the top banner and the sliding banner list through ApiRequest and starts a thread that
 * advances the sliding banner every two seconds, and each pause interrupts that thread. The
 * category ViewPager sits inside a pull-to-refresh scroll view, so its height is set by hand from
 * the current page's content after page changes, refreshes and scrolls that reach the bottom. The
 * back key shows a server-driven popup whose confirm button ends the process.
 */
package shop.kr.appsol.util.item;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import shop.kr.appsol.util.yjgg.grid.TabPagerAdapter;
import shop.kr.appsol.util.item.net.ApiRequest;
import shop.kr.appsol.util.item.ui.MessageDialog;
import shop.kr.appsol.util.item.ui.OpenPopupDialog;

public class MainActivity extends android.support.v4.app.FragmentActivity implements View.OnClickListener {

    /**
     * Created in onCreate before setupViews, which reads the saved alarm setting from it; onClick
     * writes the toggle state back through it.
     */
    private PreferenceStore prefs;

    private TabPagerAdapter categoryAdapter;
    private TabLayout tabLayout;
    private ViewPager mainPager;
    private PullToRefreshScrollView pullRefreshView;
    /**
     * Rebuilt on every resume by loadBanners; the auto-scroll runnable and the page listener both
     * read its size, so it must be filled before the thread starts.
     */
    private ArrayList<BannerItem> banners;
    private EditText searchBox;
    private ToggleButton alarmToggle;

    private ViewPager bannerPager;
    /**
     * Page of the sliding banner, written on the UI thread by the auto-scroll step and by the page
     * listener. It is kept across pause and resume, so a reload reopens the last shown page.
     */
    int bannerIndex = 0;

    /**
     * Only one auto-scroll thread is meant to be live: onResume starts it through loadBanners, and
     * onPause interrupts it and drops the reference.
     */
    private Thread scrollThread;

    /**
     * Target of the top banner click, overwritten by loadTopBanner; read as a web address when
     * bannerType is 0, and as a number for types 1 and 2.
     */
    private String bannerUri = "http://localshop.example/";
    /**
     * Target of the back-key popup click, filled from the "memo" field in onBackPressed and read
     * in the same way as bannerUri, with popupType.
     */
    private String popupUri = "http://localshop.example";
    private int bannerType;
    private int popupType = 0;

    /**
     * Pixel height of one grid item measured in onCreate; updatePagerHeight multiplies it by the
     * row count.
     */
    private int itemHeight;

    /**
     * Runs until its thread is interrupted. Interrupting during sleep lands in the catch, which
     * ends run and so ends the thread.
     */
    class BannerAutoScroll implements Runnable {
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Thread.sleep(2000);
                    // View changes must happen on the UI thread, and the page listener writes
                    // bannerIndex there too, so the index math is posted there as well.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Wraps to the first page after the last one. With three banners the
                            // index goes 0, 1, 2, 0. With no banners it is reset to 0 at once.
                            bannerIndex++;
                            if (bannerIndex >= banners.size()) {
                                bannerIndex = 0;
                            }
                            bannerPager.setCurrentItem(bannerIndex);
                        }
                    });
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds thousands separators: "1234567" becomes "1,234,567". An empty string is returned
     * unchanged, and a string that is not a whole number makes Long.parseLong throw
     * NumberFormatException, which is not caught here.
     */
    private String formatNumber(String string){
        if(string.length() != 0){
            long number = Long.parseLong(string);
            DecimalFormat format = new DecimalFormat("###,###");

            string = format.format(number);
        }
        return string;
    }

    /**
     * Must run after prefs is set, because it reads the saved alarm state into the toggle.
     */
    private void setupViews() {
        setContentView(R.layout.activity_main);

        findViewById(R.id.main_home).setOnClickListener(this);
        findViewById(R.id.main_category).setOnClickListener(this);
        findViewById(R.id.main_write).setOnClickListener(this);
        findViewById(R.id.main_store).setOnClickListener(this);
        findViewById(R.id.main_more).setOnClickListener(this);
        findViewById(R.id.main_favorite).setOnClickListener(this);

        try {
            // Request 14 with parameter "0" returns its result directly. A null result means the
            // call failed and shows the network error; otherwise the "arg" field is shown as the
            // member count.
            ApiRequest request = new ApiRequest(this);
            request.params.add("0");
            JSONObject results = request.request(14);
            if (results == null) {
                new MessageDialog(this).show(R.string.error_network);
            } else {
                ((TextView)findViewById(R.id.member_count)).setText(formatNumber(results.getString("arg")));
            }
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }

        searchBox = (EditText)findViewById(R.id.searchbox);
        alarmToggle = (ToggleButton)findViewById(R.id.main_alram);

        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                switch (i) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        // Spaces are removed only for the length check, so a query needs at least
                        // two non-space characters: "a b" passes, "a " does not. The text sent
                        // keeps its spaces.
                        if (searchBox.getText().toString().replace(" ", "").length() > 1) {
                            Intent intent = new Intent(getApplicationContext(), Activity_Search.class);
                            intent.putExtra("text", searchBox.getText().toString());
                            startActivity(intent);
                        } else {
                            new MessageDialog(textView.getContext()).show(R.string.search_text_error);
                        }
                        break;
                }
                // Returning true for every action, not only search, means the editor's default
                // handling never runs.
                return true;
            }
        });

        alarmToggle.setOnClickListener(this);

        alarmToggle.setChecked(prefs.isAllAlarm());

        mainPager = (ViewPager)findViewById(R.id.main_viewpager);
        categoryAdapter = new TabPagerAdapter(getSupportFragmentManager());
        mainPager.setAdapter(categoryAdapter);

        tabLayout = (TabLayout)(findViewById(R.id.tabs));
        // setupWithViewPager makes one tab per adapter page, so setupTabIcons needs at least four
        // pages; getTabAt returns null for a missing index.
        tabLayout.setupWithViewPager(mainPager);

        setupTabIcons();

        mainPager.setCurrentItem(0);

        mainPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // Called on every scroll frame, and uses the settled current item rather than the
                // page being dragged in.
                adjustPagerHeight(mainPager.getCurrentItem());
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
                //i는 페이지의 번호 0, 1, ...
                adjustPagerHeight(i);
            }
        });

        pullRefreshView = (PullToRefreshScrollView)findViewById(R.id.list_view);
        pullRefreshView.setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ScrollView> r) {
                // Reloads only the visible tab, then sizes the pager from the item count times
                // itemHeight instead of measuring grid children, then hides the refresh indicator.
                categoryAdapter.reloadPage(mainPager.getCurrentItem());
                updatePagerHeight(mainPager.getCurrentItem());
                pullRefreshView.onRefreshComplete();
            }
        });

        pullRefreshView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                ScrollView sView = pullRefreshView.getRefreshableView();
                // Largest scroll offset, meaning content height minus the visible height inside
                // the padding. Example: content 3000 px, view 1000 px, no padding gives 2000, so
                // the bottom is reached when getScrollY is 2000. It is clamped at 0 when the
                // content fits.
                int Listheight = Math.max(0, sView.getChildAt(0).getHeight() - (sView.getHeight() - sView.getPaddingBottom() - sView.getPaddingTop()));

                // A page of exactly 15 items counts as full, so reaching the bottom loads the next
                // page and grows the pager. Fewer than 15 means no more data, so only the height
                // is refreshed. A zero maximum, where nothing scrolls, is ignored.
                if (Listheight == (pullRefreshView.getRefreshableView()).getScrollY() && categoryAdapter.getItemCountAt(mainPager.getCurrentItem()) == 15 && Listheight != 0) {
                    categoryAdapter.appendPage(mainPager.getCurrentItem());
                    adjustPagerHeight(mainPager.getCurrentItem());
                    //page 추가해야 할 영역
                } else if (Listheight == (pullRefreshView.getRefreshableView()).getScrollY() && categoryAdapter.getItemCountAt(mainPager.getCurrentItem()) < 15 && Listheight != 0) {
                    adjustPagerHeight(mainPager.getCurrentItem());
                }
            }
        });
    }

    /**
     * Compares the stored popup date with today's date as yyyy-MM-dd text and shows the popup on
     * any mismatch, so it appears at most once per stored date. It uses its own PreferenceStore
     * rather than the prefs field.
     */
    private void checkDailyUpdate() {
        PreferenceStore prefs = new PreferenceStore(this);
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));
        if (!prefs.getPopup().equals(date)) {
            //팝업 노출 컨트롤
            new OpenPopupDialog(this).show(date);
        }
    }

    private void loadTopBanner() {
        try {
            ApiRequest request = new ApiRequest(this);
            request.params.add("0");
            // Request 5 with parameter "0" fetches the top banner. The same request with "1"
            // fetches the sliding banners in loadBanners.
            JSONObject obj = request.request(5);

            String imageUrl = null;
            if (obj == null) {
                new MessageDialog(this).show(R.string.error_network); //로딩 실패시 서버오류
            } else {
                // Each pass overwrites the same variables, so only the last entry is kept. If
                // "cnt" is 0, imageUrl stays null and bannerUri and bannerType keep their earlier
                // values.
                for (int i = 0 ; i < obj.getInt("cnt") ; i++) {
                    imageUrl = obj.getString("image" + String.valueOf(i));
                    bannerUri = obj.getString("uri" + String.valueOf(i));
                    bannerType = obj.getInt("type" + String.valueOf(i));
                }
                ImageLoader imageLoader = ImageLoader.getInstance();
                ImageView topImage = (ImageView)findViewById(R.id.top_banner);
                imageLoader.displayImage(imageUrl, topImage);

                topImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty or default target is turned into the default web address with
                        // type 0, so the click still opens a page.
                        if(bannerUri.equals("") || bannerUri.equals("http://localshop.example")){
                            bannerType = 0;
                            bannerUri = "http://localshop.example";
                        }

                        if(bannerType == 0){
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(bannerUri));
                            startActivity(intent);
                        }else if (bannerType == 1){
                            Intent intent = new Intent(getApplicationContext(), Activity_Store_Read.class);
                            // For types 1 and 2 the target must be a decimal number;
                            // Integer.valueOf throws NumberFormatException otherwise.
                            intent.putExtra("no", Integer.valueOf(bannerUri));
                            startActivity(intent);
                        }else if(bannerType == 2){
                            Intent intent = new Intent(getApplicationContext(), Activity_Item_Read.class);
                            intent.putExtra("no", Integer.valueOf(bannerUri));
                            startActivity(intent);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadBanners() {
        // A fresh list each time, so a failed request or a JSON error leaves the pager empty
        // rather than showing stale banners.
        banners = new ArrayList<BannerItem>();
        try {
            ApiRequest request = new ApiRequest(this);
            request.params.add("1");
            JSONObject obj = request.request(5);
            if (obj == null) {
                new MessageDialog(this).show(R.string.error_network); //로딩 실패시 서버오류
            } else {
                for (int i = 0 ; i < obj.getInt("cnt") ; i++) {
                    banners.add(new BannerItem(obj.getString("image" + String.valueOf(i)), obj.getString("uri" + String.valueOf(i)), obj.getInt("type" + String.valueOf(i))));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        bannerPager = (ViewPager)findViewById(R.id.banner_pager);
        BannerAdapter bannerAdapter = new BannerAdapter(getLayoutInflater());
        bannerAdapter.setItems(banners);
        bannerPager.setAdapter(bannerAdapter);
        // Reuses the kept bannerIndex, so after a pause the pager resumes where it stopped.
        bannerPager.setCurrentItem(bannerIndex);

        LinearLayout slots = (LinearLayout)findViewById(R.id.banner_slot);
        // Resume runs this again, so old dots are removed before one dot per banner is added.
        if (slots.getChildCount() > 0) {
            slots.removeAllViews();
        }

        if(banners.size() > 0){
            int width = 10;
            // Turns 10 dp into pixels. At density 2.0, a right margin of 20 px separates the dots.
            int px = Math.round(width * getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.rightMargin = px;

            for (int i = 0; i < banners.size(); i++) {
                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(layoutParams);
                if (i == bannerIndex) {
                    imageView.setBackgroundResource(R.drawable.page_select);
                } else {
                    imageView.setBackgroundResource(R.drawable.page_not);
                }
                // Dot ids are 10000 plus the banner position; the page listener finds the dots
                // through these ids.
                imageView.setId(10000+i);
                slots.addView(imageView);
            }
        }

        bannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
                // Marks only the selected page's dot and records that page in bannerIndex, so
                // auto-scroll continues from a page the user swiped to.
                for (int j = 0; j < banners.size(); j++) {
                    ImageView imageView = (ImageView)findViewById(10000+j); //setId()값을 이용해 id값 설정
                    if (j == i) {
                        bannerIndex = i;
                        imageView.setBackgroundResource(R.drawable.page_select);
                    } else {
                        imageView.setBackgroundResource(R.drawable.page_not);
                    }
                }
            }
        });

        BannerAutoScroll autoScroll = new BannerAutoScroll();
        // Each resume starts a new thread; onPause must interrupt it first, or the old loop would
        // keep advancing the pager.
        scrollThread = new Thread(autoScroll);
        scrollThread.start();
    }

    private void setupTabIcons() {

        // Every tab inflates the same custom layout and differs only in the background drawable
        // set on its tab_img view. Tab positions 0 to 3 follow the adapter's page order.
        LinearLayout tabOne = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        TextView tabOneText = (TextView) tabOne.findViewById(R.id.tab_img);
        tabOneText.setBackgroundResource(R.drawable.all_category_d);
        tabLayout.getTabAt(0).setCustomView(tabOne);

        LinearLayout tabTwo = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        TextView tabTwoText = (TextView) tabTwo.findViewById(R.id.tab_img);
        tabTwoText.setBackgroundResource(R.drawable.bestfood_d);
        tabLayout.getTabAt(1).setCustomView(tabTwo);

        LinearLayout tabThree = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        TextView tabThreeText = (TextView) tabThree.findViewById(R.id.tab_img);
        tabThreeText.setBackgroundResource(R.drawable.delivery_d);
        tabLayout.getTabAt(2).setCustomView(tabThree);

        LinearLayout tabFour = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        TextView tabFourText = (TextView) tabFour.findViewById(R.id.tab_img);
        tabFourText.setBackgroundResource(R.drawable.daeri);
        tabLayout.getTabAt(3).setCustomView(tabFour);

    }

    /**
     * Height is the sum of every child of the page's root layout except the last, plus one row per
     * started group of three grid items. Each row uses the first visible grid child's height plus
     * 8 px. Example: 16 items gives rows at 0, 3, 6, 9, 12 and 15, so 6 rows. If the page has no
     * view yet, nothing changes.
     */
    public void adjustPagerHeight(final int index){
        View pagerLayout = categoryAdapter.getCachedFragment(index).getView();

        if (pagerLayout != null){
            GridView gridView = (GridView)pagerLayout.findViewById(R.id.gridview1);
            pagerLayout.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int height = 0;

            for (int i = 0; i < ((LinearLayout)pagerLayout).getChildCount()-1; i++) {
                height += ((LinearLayout)pagerLayout).getChildAt(i).getHeight();
            }

            // one grid row per three items
            for(int i = 0; i < gridView.getCount(); i = i + 3){
                // When the grid has no laid-out child yet, rows add nothing, so only the other
                // children are counted.
                if(gridView.getChildAt(0) != null){
                    height += gridView.getChildAt(0).getHeight()+8;
                }
            }

            LinearLayout.LayoutParams scParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            // Fixed height replaces the pager's layout params, because inside the scroll view the
            // pager cannot size itself to its content.
            mainPager.setLayoutParams(scParam);
        }
    }

    /**
     * Same sum as adjustPagerHeight for the non-grid children, but rows come from the adapter's
     * item count and the measured itemHeight, with no extra per-row spacing.
     */
    public void updatePagerHeight(final int index){
        View pagerLayout = categoryAdapter.getCachedFragment(index).getView();
        ScrollView sView = pullRefreshView.getRefreshableView();
        GridView gridView = (GridView)pagerLayout.findViewById(R.id.gridview1);
        if (pagerLayout != null){
            pagerLayout.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int height = 0;
            for (int i = 0; i < ((LinearLayout)pagerLayout).getChildCount()-1; i++) {
                height += ((LinearLayout)pagerLayout).getChildAt(i).getHeight();
            }
            // Rounds up to whole rows: 16 items gives 16 / 3 = 5 with remainder 1, so 6 rows, or 6
            // × itemHeight.
            int gridHeight = categoryAdapter.getItemCountAt(mainPager.getCurrentItem())/3;
            if(categoryAdapter.getItemCountAt(mainPager.getCurrentItem()) % 3 != 0){
                gridHeight = gridHeight+1;
            }
            height = height + (gridHeight * itemHeight);

            LinearLayout.LayoutParams scParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            mainPager.setLayoutParams(scParam);
        }
    }

    /**
     * Replaces the default back action with a confirm dialog; leaving happens only through the ok
     * button.
     */
    @Override
    public void onBackPressed() {
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.setContentView(R.layout.close_popup);
        dlg.setCancelable(true);

        ImageLoader imageLoader = ImageLoader.getInstance();
        String popImg = null;

        try {
            ApiRequest request = new ApiRequest(this);
            request.params.add("1");
            // Request 6 with parameter "1" returns the popup image, target and type. On failure
            // popImg stays null, and the target and type keep their earlier values.
            JSONObject obj = request.request(6);
            if (obj == null) {
                new MessageDialog(this).show(R.string.error_network); //로딩 실패 시 오류 메시지
            } else {
                popImg = obj.getString("image");
                popupUri = obj.getString("memo");
                popupType = obj.getInt("type");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ImageView close_popup_img = (ImageView)dlg.findViewById(R.id.close_popup_img);
        imageLoader.displayImage(popImg, close_popup_img);

        close_popup_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty or default targets open nothing; they only reset the type to 0 and the
                // target to the default address.
                if(!popupUri.equals("") && !popupUri.equals("http://localshop.example")){
                    if(popupType == 0){
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(popupUri));
                        startActivity(intent);
                    }else if (popupType == 1){
                        Intent intent = new Intent(getApplicationContext(), Activity_Store_Read.class);
                        intent.putExtra("no", Integer.valueOf(popupUri));
                        startActivity(intent);
                    }else if(popupType == 2){
                        Intent intent = new Intent(getApplicationContext(), Activity_Item_Read.class);
                        intent.putExtra("no", Integer.valueOf(popupUri));
                        startActivity(intent);
                    }
                } else {
                    popupType = 0;
                    popupUri = "http://localshop.example";
                }
            }
        });

        dlg.findViewById(R.id.close_popup_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });

        dlg.findViewById(R.id.close_popup_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the task to the back, finishes this activity, then kills the process, so
                // nothing of the app keeps running after confirming.
                dlg.dismiss();
                MainActivity.this.moveTaskToBack(true);
                MainActivity.this.finish();
                Process.killProcess(Process.myPid());
            }
        });
        dlg.show();
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            // The toggle has already flipped when the click arrives, so isChecked is the new
            // state. The state is saved locally and then sent with request 9, using "3", the
            // device id, and "1" for on or "0" for off.
            case R.id.main_alram:
                if(alarmToggle.isChecked()){
                    alarmToggle.setChecked(true);
                    prefs.setAllAlarm(true);

                    ApiRequest request = new ApiRequest(this);
                    request.params.add("3");
                    // TelephonyManager.getDeviceId needs the phone-state permission at runtime.
                    request.params.add(((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
                    request.params.add("1");
                    request.request(9);
                } else {
                    //파라미터를 0으로 하여 푸쉬 알람 유무를 저장
                    alarmToggle.setChecked(false);
                    prefs.setAllAlarm(false);

                    ApiRequest request = new ApiRequest(this);
                    request.params.add("3");
                    request.params.add(((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
                    request.params.add("0");
                    request.request(9);
                }
                break;
            case R.id.main_home:
                break; //미구현
            // Category, write and home act at once; only the cases that assign intent reach the
            // shared start below.
            case R.id.main_category:
                CategoryPopup popup = new CategoryPopup(this);
                popup.show();
                break;
            case R.id.main_write:
                startActivity(new Intent(getApplicationContext(), Activity_Item_Write.class));
                break;
            case R.id.main_store:
                intent = new Intent(getApplicationContext(), Activity_Store.class);
                break;
            case R.id.main_more:
                intent = new Intent(getApplicationContext(), Activity_More.class);
                break;
            case R.id.main_favorite:
                intent = new Intent(getApplicationContext(), Activity_Favorite.class);
                break;
        }
        if( intent != null ) {
            // CLEAR_TOP brings an existing copy of the target to the front and closes the
            // activities above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new PreferenceStore(this);
        // Measures an unattached grid item with no size limits to learn its natural height before
        // any grid is laid out.
        View item = getLayoutInflater().inflate(R.layout.gridviewitem, null);
        item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        itemHeight = item.getMeasuredHeight();

        // The daily popup check runs before the views are built.
        checkDailyUpdate();
        setupViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Interrupting ends the auto-scroll loop so it stops posting page changes while paused;
        // onResume starts a new one.
        scrollThread.interrupt();
        scrollThread = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both banner sets are fetched again on every resume, not only on the first start.
        loadTopBanner();
        loadBanners();
    }
}

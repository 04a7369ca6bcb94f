/*
 * Shows a swipeable help guide: a menu page followed by four topic pages, held in a ViewPager with
 * a dot indicator. onCreate wires the Back, Next and Menu buttons and builds every page view up
 * front in setupHelpLayout. It then attaches the adapter, which hands those prebuilt views to the
 * pager. Each page change reported by the indicator updates which buttons are visible, and the
 * entries on the menu page jump straight to their topic page.
 */
package org.vallador.bookmarkapp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends ActionBarActivity implements View.OnClickListener {
    /**
     *  ヘルプのメニュー文字のビューリスト
     */
    List<View> menuList = new ArrayList<>();
    /**
     *  ヘルプのレイアウトのビューリスト
     */
    private List<View> helpViewList;
    private ViewPager viewPager;

    private Button buttonBack;
    private Button buttonNext;
    private Button buttonMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // アクションバーに戻るボタンを表示
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        setContentView(R.layout.activity_help);

        buttonBack = (Button)findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(this);
        buttonNext = (Button) findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(this);
        buttonMenu = (Button) findViewById(R.id.buttonMenu);
        buttonMenu.setOnClickListener(this);

        //画像回り
        helpViewList = new ArrayList<>();

        // Must run before the adapter is attached and before setButtonVisibility, since both read
        // the size of helpViewList.
        setupHelpLayout();

        MyPagerAdapter adapter = new MyPagerAdapter(this);

        viewPager = (ViewPager)findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        ViewPagerIndicator indicator =
                (ViewPagerIndicator)findViewById(R.id.indicator);
        // Sizes are given in dp and converted to pixels. At a density of 2.0 the dots get a 10px
        // radius and sit 30px apart.
        final float density = getResources().getDisplayMetrics().density;
        indicator.setRadius(5 * density);
        indicator.setDistance(5 * 3 * density);
        indicator.setViewPager(viewPager);
        indicator.setPosition(0);
        indicator.setOnPageChangeListener(new ViewPagerIndicator.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setButtonVisibility(position);
            }
        });
        // The listener only fires on changes, so the first page's buttons are set here.
        setButtonVisibility(0);

    }

    /**
     * ＜戻る＞＜次へ＞＜トップ＞ボタンの表示を調整する
     * @param position 表示位置。左端から0
     */
    private void setButtonVisibility(int position){
        // All three are reset to visible first so a button hidden on an earlier page reappears.
        // With the five pages here, position 0 hides Back and Menu, position 4 hides Next, and
        // pages 1 to 3 show all three. INVISIBLE keeps their space, so the layout does not shift.
        buttonBack.setVisibility(View.VISIBLE);
        buttonNext.setVisibility(View.VISIBLE);
        buttonMenu.setVisibility(View.VISIBLE);
        //左端の場合は戻る、トップボタンは非表示
        if (position == 0) {
            buttonBack.setVisibility(View.INVISIBLE);
            buttonMenu.setVisibility(View.INVISIBLE);
        }

        //右端の場合は次へボタンは非表示
        if (position == (helpViewList.size() - 1)) {
            buttonNext.setVisibility(View.INVISIBLE);
        }
    }
    /**
     *  PagerAdapter
     */
    private class MyPagerAdapter extends PagerAdapter {

        private Context mContext;

        public MyPagerAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return helpViewList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are built once and reused. The same view is added back each time and removed
            // in destroyItem, so it must not still be attached when added again.
            View v = helpViewList.get(position);
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The view itself is the key returned by instantiateItem, so an identity comparison
            // matches a page to its view.
            return view == object;
        }
    }
    /**
     * ヘルプのレイアウトを設定する
     */
    private void setupHelpLayout(){
        LayoutInflater inflater = getLayoutInflater();
        View menuPage = inflater.inflate(R.layout.help_00, null);
        View menuItem = menuPage.findViewById(R.id.menuH1);
        //タグにインデックスを格納
        menuItem.setTag(1);
        menuList.add(menuItem);
        menuItem = menuPage.findViewById(R.id.menuH2);
        menuItem.setTag(2);
        menuList.add(menuItem);
        menuItem = menuPage.findViewById(R.id.menuH3);
        menuItem.setTag(3);
        menuList.add(menuItem);
        menuItem = menuPage.findViewById(R.id.menuH4);
        menuItem.setTag(4);
        menuList.add(menuItem);
        helpViewList.add(menuPage);

        helpViewList.add(inflater.inflate(R.layout.help_01, null));
        helpViewList.add(inflater.inflate(R.layout.help_02, null));
        helpViewList.add(inflater.inflate(R.layout.help_03, null));
        helpViewList.add(inflater.inflate(R.layout.help_04, null));

        for (View view:menuList) {
            //トップメニューの文字をクリックしたときの処理
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag set above is the target page index.
                    viewPager.setCurrentItem((int)v.getTag());
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v == buttonBack) {
            // arrowScroll moves one page in the given direction.
            viewPager.arrowScroll(View.FOCUS_LEFT);
        } else if (v == buttonNext) {
            viewPager.arrowScroll(View.FOCUS_RIGHT);
        } else if (v == buttonMenu) {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button closes this screen.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}

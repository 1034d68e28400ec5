package com.valsabex.driver;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Two tabs over a ViewPager: the driver's special deals (SpecialDealListFragment, mode 0) and the
 * sample routes a new deal is made from (RouteListFragment, mode 1). The fragments load their own
 * data. SpecialDealDetailActivity reopens this screen after a save or delete.
 */
public class SpecialDealActivity extends FragmentActivity implements
        ActionBar.TabListener {

    ViewPager viewPager;
    TabsViewSpecialDealAdapter mAdapter;
    ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locationbookmark);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        viewPager = (ViewPager) findViewById(R.id.pager);
        actionBar = getActionBar();
        mAdapter = new TabsViewSpecialDealAdapter(getSupportFragmentManager());

        viewPager.setAdapter(mAdapter);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Adding Tabs, in the order of the pages
        String[] tabs = { getString(R.string.special_deal_tab), getString(R.string.sample_route_tab) };
        LayoutInflater inflater = LayoutInflater.from(this);
        for (String tab_name : tabs) {
            View customView = inflater.inflate(R.layout.tab_title, null);
            TextView titleTV = (TextView) customView.findViewById(R.id.action_custom_title);
            titleTV.setText(tab_name);
            actionBar.addTab(actionBar.newTab().setCustomView(customView).setTabListener(this));
        }

        // on swiping the viewpager make respective tab selected
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ValsaBexDriverApp.applicationData.isDriverFree = true;

        setActionBarTitleStyle();
    }

    private void setActionBarTitleStyle() {
        actionBar.setTitle(" " + getString(R.string.menu_special_deal) + " ");
        actionBar.setIcon(R.drawable.logo);
        actionBar.setDisplayHomeAsUpEnabled(true);
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView actionbarTitle = (TextView) findViewById(titleId);
        actionbarTitle.setTextColor(getResources().getColor(R.color.white_text));
        actionbarTitle.setTextSize(20);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    /**
     * The page index is the fragment's mode: 0 the deals, 1 the route start points. This must
     * match the tab order added in onCreate and the count of 2.
     */
    private static class TabsViewSpecialDealAdapter extends FragmentPagerAdapter {

        public TabsViewSpecialDealAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            switch (index) {
                case 0:
                    return SpecialDealListFragment.newInstance(index);
                case 1:
                    return RouteListFragment.newInstance(index);
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}

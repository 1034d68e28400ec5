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
 * Four report tabs over a ViewPager: by date, by week, by month and a chosen date range. The
 * fragments load their own data; the page index is the report type that ReportDetailsActivity
 * uses (0=By Date, 1=By Week, 2=By Month, 3=Other).
 */
public class ReportActivity extends FragmentActivity implements
        ActionBar.TabListener {

    ViewPager viewPager;
    TabsViewReportAdapter mAdapter;
    ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locationbookmark);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        viewPager = (ViewPager) findViewById(R.id.pager);
        actionBar = getActionBar();
        mAdapter = new TabsViewReportAdapter(getSupportFragmentManager());

        viewPager.setAdapter(mAdapter);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Adding Tabs, in the order of the pages
        String[] tabs = { getString(R.string.col_date), getString(R.string.col_week),
                getString(R.string.col_month), getString(R.string.report_tab_other) };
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
        actionBar.setTitle(" " + getString(R.string.menu_report) + " ");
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
     * Pages 0-2 are ReportListFragment for its three modes, page 3 the range report. This must
     * match the tab order added in onCreate and the count of 4.
     */
    private static class TabsViewReportAdapter extends FragmentPagerAdapter {

        public TabsViewReportAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            switch (index) {
                case 0:
                case 1:
                case 2:
                    return ReportListFragment.newInstance(index);
                case 3:
                    return ReportByOtherFragment.newInstance(index);
            }
            return null;
        }

        @Override
        public int getCount() {
            return 4;
        }
    }
}

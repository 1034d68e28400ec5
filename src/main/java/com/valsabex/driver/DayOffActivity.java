package com.valsabex.driver;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Hosts the driver's days off (DayOffListFragment) on a single page. The fragment loads the list
 * on every resume; DayOffDetailActivity reopens this screen after an add, update or delete.
 */
public class DayOffActivity extends FragmentActivity {

    ViewPager viewPager;
    DayOffPagerAdapter mAdapter;
    ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locationbookmark);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        viewPager = (ViewPager) findViewById(R.id.pager);
        actionBar = getActionBar();
        mAdapter = new DayOffPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ValsaBexDriverApp.applicationData.isDriverFree = true;

        setActionBarTitleStyle();
    }

    private void setActionBarTitleStyle() {
        actionBar.setTitle(" " + getString(R.string.menu_dayoff) + " ");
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

    private static class DayOffPagerAdapter extends FragmentPagerAdapter {

        public DayOffPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            return DayOffListFragment.newInstance(index);
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}

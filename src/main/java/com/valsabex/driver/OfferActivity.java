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
 * Hosts the rental offers of a chosen day (OfferListFragment) on a single page. The fragment
 * holds the date picker, the list and the way to OfferDetailActivity.
 */
public class OfferActivity extends FragmentActivity {

    ViewPager viewPager;
    OfferPagerAdapter mAdapter;
    ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locationbookmark);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        viewPager = (ViewPager) findViewById(R.id.pager);
        actionBar = getActionBar();
        mAdapter = new OfferPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ValsaBexDriverApp.applicationData.isDriverFree = true;

        setActionBarTitleStyle();
    }

    private void setActionBarTitleStyle() {
        actionBar.setTitle(" " + getString(R.string.menu_offer_by_date) + " ");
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

    private static class OfferPagerAdapter extends FragmentPagerAdapter {

        public OfferPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            return OfferListFragment.newInstance(index);
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}

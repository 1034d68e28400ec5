/*
 * Pairs a ViewPager with action-bar tabs: the adapter's page count is the number of tab titles and
 * each page comes from getPage on demand. A tab selection moves the pager and a swipe selects the
 * matching tab, so tab position and page index always match. Every resume marks the driver free
 * and restyles the action bar.
 */
package com.valsabex.driver;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Support fragment pages over a ViewPager, built like LocationBookmarkActivity: action-bar tabs
 * when there is more than one page, and home-as-up closes the screen. The fragments load their own
 * data; a subclass gives the title, one tab title per page and the pages.
 */
public abstract class FragmentPagesActivity extends FragmentActivity implements
        ActionBar.TabListener {

    ViewPager viewPager;
    ActionBar actionBar;

    protected abstract int getTitleId();

    /**
     * The array's length is the page count and its order is the tab order, so entry i names page
     * i.
     */
    protected abstract int[] getTabTitleIds();

    /**
     * Called by the adapter with a position from 0 to the tab count minus 1.
     */
    protected abstract Fragment getPage(int index);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain R.id.pager.
        setContentView(R.layout.activity_locationbookmark);

        // The screen stays on while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        viewPager = (ViewPager) findViewById(R.id.pager);
        actionBar = getActionBar();
        // Final so the anonymous adapter can read its length.
        final int[] tabs = getTabTitleIds();
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int index) {
                return getPage(index);
            }

            @Override
            public int getCount() {
                return tabs.length;
            }
        });
        // With one page there are no tabs and no page listener, so the TabListener methods never
        // run.
        if (tabs.length < 2)
            return;

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Adding Tabs, in the order of the pages
        LayoutInflater inflater = LayoutInflater.from(this);
        // Tabs are added in array order, which is why onTabSelected can use the tab position as
        // the page index.
        for (int tab : tabs) {
            View customView = inflater.inflate(R.layout.tab_title, null);
            TextView titleTV = (TextView) customView.findViewById(R.id.action_custom_title);
            titleTV.setText(getString(tab));
            actionBar.addTab(actionBar.newTab().setCustomView(customView).setTabListener(this));
        }

        // on swiping the viewpager make respective tab selected
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, including a return from a detail screen, not just on the first
        // start.
        ValsaBexDriverApp.applicationData.isDriverFree = true;

        setActionBarTitleStyle();
    }

    private void setActionBarTitleStyle() {
        // The title is padded with one space on each side.
        actionBar.setTitle(" " + getString(getTitleId()) + " ");
        actionBar.setIcon(R.drawable.logo);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Finds the platform's own action-bar title view by resource name, so its color and size
        // can be changed.
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView actionbarTitle = (TextView) findViewById(titleId);
        actionbarTitle.setTextColor(getResources().getColor(R.color.white_text));
        // A plain setTextSize value is in sp.
        actionbarTitle.setTextSize(20);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closes this screen and goes back to whatever is under it, not to a fixed parent.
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
        // Tab position equals page index because tabs were added in page order.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}

package com.valsabex.driver;

import android.support.v4.app.Fragment;

/**
 * The driver's days off (DayOffListFragment) on a single page. The fragment loads the list on
 * every resume; DayOffDetailActivity reopens this screen after an add, update or delete.
 */
public class DayOffActivity extends FragmentPagesActivity {

    @Override
    protected int getTitleId() {
        return R.string.menu_dayoff;
    }

    @Override
    protected int[] getTabTitleIds() {
        return new int[] { R.string.menu_dayoff };
    }

    @Override
    protected Fragment getPage(int index) {
        return DayOffListFragment.newInstance(index);
    }
}

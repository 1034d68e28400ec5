package com.valsabex.driver;

import android.support.v4.app.Fragment;

/**
 * Two tabs: the driver's special deals (SpecialDealListFragment, mode 0) and the sample routes a
 * new deal is made from (RouteListFragment, mode 1). SpecialDealDetailActivity reopens this screen
 * after a save or delete.
 */
public class SpecialDealActivity extends FragmentPagesActivity {

    @Override
    protected int getTitleId() {
        return R.string.menu_special_deal;
    }

    @Override
    protected int[] getTabTitleIds() {
        return new int[] { R.string.special_deal_tab, R.string.sample_route_tab };
    }

    @Override
    protected Fragment getPage(int index) {
        return index == 0 ? SpecialDealListFragment.newInstance(index) : RouteListFragment.newInstance(index);
    }
}

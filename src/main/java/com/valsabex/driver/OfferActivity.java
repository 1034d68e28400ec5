package com.valsabex.driver;

import android.support.v4.app.Fragment;

/**
 * The rental offers of a chosen day (OfferListFragment) on a single page. The fragment holds the
 * date picker, the list and the way to OfferDetailActivity.
 */
public class OfferActivity extends FragmentPagesActivity {

    @Override
    protected int getTitleId() {
        return R.string.menu_offer_by_date;
    }

    @Override
    protected int[] getTabTitleIds() {
        return new int[] { R.string.menu_offer_by_date };
    }

    @Override
    protected Fragment getPage(int index) {
        return OfferListFragment.newInstance(index);
    }
}

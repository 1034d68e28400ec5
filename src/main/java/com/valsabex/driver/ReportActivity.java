package com.valsabex.driver;

import android.support.v4.app.Fragment;

/**
 * Four report tabs: by date, by week, by month and a chosen date range. The page index is the
 * report type that ReportDetailsActivity uses (0=By Date, 1=By Week, 2=By Month, 3=Other).
 */
public class ReportActivity extends FragmentPagesActivity {

    @Override
    protected int getTitleId() {
        return R.string.menu_report;
    }

    @Override
    protected int[] getTabTitleIds() {
        return new int[] { R.string.col_date, R.string.col_week, R.string.col_month,
                R.string.report_tab_other };
    }

    @Override
    protected Fragment getPage(int index) {
        return index < 3 ? ReportListFragment.newInstance(index) : ReportByOtherFragment.newInstance(index);
    }
}

/*
 * Renders each day off as one line of text: the "from" label, the start date, " - ", the "to"
 * label and the end date, with dates in the dd/MM/yyyy form from utils.dateFormat. A row view
 * handed back by the list is reused, and a new one is inflated only when there is none.
 */
package com.valsabex.driver;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valsabex.driver.WebService.DayOff;
import com.valsabex.driver.util.utils;

import java.util.List;

/**
 * One view per row: text1 for the period, in the same words DayOffDetailActivity uses for it.
 */
public class ListViewDayOffAdapter extends ArrayAdapter<DayOff> {

    private int layoutResourceId;
    private Context context;
    /**
     * The same list given to super; getView reads rows from it by position.
     */
    private List<DayOff> objects = null;

    public ListViewDayOffAdapter(Context context, int layoutResourceId, List<DayOff> objects) {
        super(context, layoutResourceId, objects);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.objects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // The context is cast to Activity, so the adapter must be built with an Activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            v = inflater.inflate(layoutResourceId, parent, false);
        }

        DayOff dayOff = objects.get(position);
        TextView tv_dayOff = (TextView) v.findViewById(R.id.text1);
        // A null OffFromDate or OffToDate shows as an empty string, so the line still has both
        // labels and the dash.
        tv_dayOff.setText(getContext().getString(R.string.tv_day_off_from_title) + " " +
                utils.dateFormat(dayOff.OffFromDate) + " - " +
                getContext().getString(R.string.tv_day_off_to_title) + " " +
                utils.dateFormat(dayOff.OffToDate));
        return v;
    }
}

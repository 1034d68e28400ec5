/*
 * Shows each route point as a single line holding its Name in text1. A row view handed back by the
 * list is reused, and a new one is inflated only when there is none.
 */
package com.valsabex.driver;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valsabex.driver.WebService.RoutePointInfo;

import java.util.List;

/**
 * One view per row: text1 for the start point's name. RouteListFragment handles the taps by
 * position.
 */
public class ListViewRoutePointAdapter extends ArrayAdapter<RoutePointInfo> {

    private int layoutResourceId;
    private Context context;
    /**
     * The same list given to super, read by position in getView.
     */
    private List<RoutePointInfo> objects = null;

    public ListViewRoutePointAdapter(Context context, int layoutResourceId, List<RoutePointInfo> objects) {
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

        RoutePointInfo routePointInfo = objects.get(position);
        TextView tv_pointName = (TextView) v.findViewById(R.id.text1);
        // Set on every call so a reused row does not keep the previous point's name.
        tv_pointName.setText(routePointInfo.Name);
        return v;
    }
}

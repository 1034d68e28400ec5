/*
 * Fills one list row per RouteInfo using two text fields. The first holds the route id,
 * destination point and one-way or two-way label; the second holds the km and hour limits with the
 * base fare. Rows are reused when offered and inflated otherwise, and labels come from the adapter
 * context's string resources.
 */
package com.valsabex.driver;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valsabex.driver.WebService.RouteInfo;
import com.valsabex.driver.util.utils;

import java.util.List;

public class ListViewRouteAdapter extends ArrayAdapter<RouteInfo> {

	private int layoutResourceId;
	private Context context;
	private List<RouteInfo> objects = null;

	/**
	 * The context must be an Activity, because getView casts it to get the layout inflater for new
	 * rows.
	 */
	public ListViewRouteAdapter(Context context, int layoutResourceId, List<RouteInfo> objects) {
		super(context, layoutResourceId, objects);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.objects = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;	    
		if (v == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			v = inflater.inflate(layoutResourceId, parent, false);
		}

		RouteInfo routeInfo = objects.get(position);
		TextView tv_routeName = (TextView) v.findViewById(R.id.text1);
		TextView tv_extraInfo = (TextView) v.findViewById(R.id.text2);
		tv_routeName.setText(routeInfo.RouteId + ": " +
				routeInfo.ToPoint + " (" +
				(routeInfo.IsTwoWay ? getContext().getString(R.string.route_two_way) : getContext().getString(R.string.route_one_way)) +
				")");
		// BaseFare must be non-null, because doubleValue is called on it before formatting.
		tv_extraInfo.setText(
				getContext().getString(R.string.route_max_service) + " " + String.valueOf(routeInfo.MaxKm) + " " + getContext().getString(R.string.route_km_title)
				+ ", " + String.valueOf(routeInfo.MaxHour) + " " + getContext().getString(R.string.route_hour_title)
				+ " - " + getContext().getString(R.string.base_fare_price_title) + " " +
				utils.decimalFormat(routeInfo.BaseFare.doubleValue(), "#,###") + " " + getContext().getString(R.string.vnd));
		return v;
	}
}

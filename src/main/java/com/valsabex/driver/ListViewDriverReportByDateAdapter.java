/*
 * Turns each DriverReport in a list into one row of a list view, showing its date, trip count,
 * distance, fare and driver revenue in five text fields. A row view is reused when the list offers
 * one and inflated from the given layout otherwise. Every field is rewritten on each call, so a
 * reused row keeps nothing from its last item.
 */
package com.valsabex.driver;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valsabex.driver.WebService.DriverReport;
import com.valsabex.driver.util.utils;

import java.util.List;

public class ListViewDriverReportByDateAdapter extends ArrayAdapter<DriverReport> {

	private int layoutResourceId;
	private Context context;
	private List<DriverReport> objects = null;

	/**
	 * The context must be an Activity, because getView casts it to one to reach the layout
	 * inflater. The list is kept so that a position indexes it directly.
	 */
	public ListViewDriverReportByDateAdapter(Context context, int layoutResourceId, List<DriverReport> objects) {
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
			// attachToRoot is false because the list view adds the returned row itself.
			v = inflater.inflate(layoutResourceId, parent, false);
		}

		DriverReport driverReport = objects.get(position);
		TextView tv_Date = (TextView) v.findViewById(R.id.text1);
		TextView tv_totalTrips = (TextView) v.findViewById(R.id.text2);
		TextView tv_totalDistance = (TextView) v.findViewById(R.id.text3);
		TextView tv_totalFare = (TextView) v.findViewById(R.id.text4);
		TextView tv_totalRevenue = (TextView) v.findViewById(R.id.text5);
		
		tv_Date.setText(driverReport.RequestedDate.toString());
		tv_totalTrips.setText(String.valueOf(driverReport.TotalTrip));
		
		double totalDistance = driverReport.TotalDistance;
		// Distances under 0.01, negatives included, show as a bare 0 with trailing spaces instead
		// of going through the decimal pattern.
		if (totalDistance < 0.01) {
			tv_totalDistance.setText("0   ");
		} else {
			tv_totalDistance.setText(utils.decimalFormat(totalDistance, "#,##0.0"));
		}
		tv_totalFare.setText(utils.decimalFormat(driverReport.TotalFare, "#,###"));
		tv_totalRevenue.setText(utils.decimalFormat(driverReport.DriverRevenue, "#,###"));
		return v;
	}

}

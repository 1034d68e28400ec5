/*
 * Fills one list row per DriverReport with a period label taken from the report's date, then the
 * trip count, distance, fare and driver revenue. Rows are reused when the list offers one and
 * inflated from the given layout otherwise, with every field rewritten each call.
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

public class ListViewDriverReportByMonthAdapter extends ArrayAdapter<DriverReport> {

	private int layoutResourceId;
	private Context context;
	private List<DriverReport> objects = null;

	/**
	 * The context must be an Activity, since getView casts it to one to get the layout inflater.
	 */
	public ListViewDriverReportByMonthAdapter(Context context, int layoutResourceId, List<DriverReport> objects) {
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

		DriverReport driverReport = objects.get(position);
		TextView tv_Month = (TextView) v.findViewById(R.id.text1);
		TextView tv_totalTrips = (TextView) v.findViewById(R.id.text2);
		TextView tv_totalDistance = (TextView) v.findViewById(R.id.text3);
		TextView tv_totalFare = (TextView) v.findViewById(R.id.text4);
		TextView tv_totalRevenue = (TextView) v.findViewById(R.id.text5);
		
		String month = driverReport.RequestedDate.toString();
		// Drops the first three characters of the date text and shows the rest in the first
		// column. The text must be at least three characters long or substring throws.
		month = month.substring(3, month.length());
		tv_Month.setText(month);
		tv_totalTrips.setText(String.valueOf(driverReport.TotalTrip));
		
		double totalDistance = driverReport.TotalDistance;
		// Values under 0.01, negatives included, show as a bare 0 with trailing spaces rather than
		// a formatted number.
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

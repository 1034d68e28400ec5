/*
 * Fills one list row per DriverReportByWeek with a zero-padded week number and its year, the date
 * span of that week, and the trip, distance, fare and revenue totals. The date span is worked out
 * on the device from the report's year and week number with a GregorianCalendar, so it follows the
 * default locale's first day of the week. Rows are reused when offered and inflated otherwise,
 * with every field rewritten each call.
 */
package com.valsabex.driver;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valsabex.driver.WebService.DriverReportByWeek;
import com.valsabex.driver.util.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ListViewDriverReportByWeekAdapter extends ArrayAdapter<DriverReportByWeek> {

	private int layoutResourceId;
	private Context context;
	private List<DriverReportByWeek> objects = null;

	/**
	 * The context must be an Activity, because getView casts it to reach the layout inflater.
	 */
	public ListViewDriverReportByWeekAdapter(Context context, int layoutResourceId, List<DriverReportByWeek> objects) {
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

		DriverReportByWeek driverReport = objects.get(position);
		TextView tv_week = (TextView) v.findViewById(R.id.text1);
		TextView tv_totalTrips = (TextView) v.findViewById(R.id.text2);
		TextView tv_totalDistance = (TextView) v.findViewById(R.id.text3);
		TextView tv_totalFare = (TextView) v.findViewById(R.id.text4);
		TextView tv_totalRevenue = (TextView) v.findViewById(R.id.text5);
		TextView tv_fromToDate = (TextView) v.findViewById(R.id.text6);
		
		//convert ReportWeek and ReportYear to FromDate and ToDate
		int weekNumber = driverReport.ReportWeek;
		String strWeekNumber = String.valueOf(weekNumber);
		// Weeks below 10 get a leading zero so the label stays two digits; for example, week 7
		// gives "07".
		if (weekNumber - 10 < 0) {
			strWeekNumber = "0" + strWeekNumber;
		}
		String weekOfYear = strWeekNumber + " " + v.getContext().getString(R.string.col_year) + " " + String.valueOf(driverReport.ReportYear);
		tv_week.setText(weekOfYear);
		
		//get date interval of week in a year
		Calendar calendar = new GregorianCalendar();
        // Clearing drops the current date and time that a new calendar starts with. This way only
        // the year and week set next decide the result, at midnight.
        calendar.clear();
        calendar.set(Calendar.YEAR, driverReport.ReportYear);
        calendar.set(Calendar.WEEK_OF_YEAR, weekNumber);
        // With only year and week set, the time resolves to the first day of that week as the
        // calendar defines it. Adding six days then gives the week's last day, so the span covers
        // seven days inclusive.
        Date fromDate = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, 6);
        Date toDate = calendar.getTime();
		
        String strFromDate = utils.dateFormat(fromDate);
        String strToDate = utils.dateFormat(toDate);
		String fromToDate = v.getContext().getString(R.string.tv_from_date) + " " + strFromDate + " - " +
				v.getContext().getString(R.string.tv_to_date) + " " + strToDate;
		tv_fromToDate.setText(fromToDate);
		
		tv_totalTrips.setText(String.valueOf(driverReport.TotalTrip));
		
		double totalDistance = driverReport.TotalDistance;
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

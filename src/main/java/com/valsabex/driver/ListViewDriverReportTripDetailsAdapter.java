/*
 * Fills one list row per single trip from DriverReportTripDetails: its creation date as given,
 * distance, fare, driver revenue, and a two-line pickup and destination text. Rows are reused when
 * offered and inflated otherwise. The context passed in must be an Activity for the inflation
 * cast, and it also supplies the label strings.
 */
package com.valsabex.driver;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valsabex.driver.WebService.DriverReportTripDetails;
import com.valsabex.driver.util.utils;

import java.util.List;

public class ListViewDriverReportTripDetailsAdapter extends ArrayAdapter<DriverReportTripDetails> {

	private int layoutResourceId;
	private Context context;
	private List<DriverReportTripDetails> objects = null;

	public ListViewDriverReportTripDetailsAdapter(Context context, int layoutResourceId, List<DriverReportTripDetails> objects) {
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

		DriverReportTripDetails driverReportTripDetails = objects.get(position);
		TextView tv_Date = (TextView) v.findViewById(R.id.text1);
		TextView tv_totalDistance = (TextView) v.findViewById(R.id.text2);
		TextView tv_totalFare = (TextView) v.findViewById(R.id.text3);
		TextView tv_totalRevenue = (TextView) v.findViewById(R.id.text4);
		TextView tv_address = (TextView) v.findViewById(R.id.text5);
		
		// RequestCreatedDate is already text and is shown without any formatting.
		tv_Date.setText(driverReportTripDetails.RequestCreatedDate);
		
		double distance = driverReportTripDetails.Distance;
		// Distances under 0.01, negatives included, show as a bare 0 with trailing spaces instead
		// of a formatted value.
		if (distance < 0.01) {
			tv_totalDistance.setText("0   ");
		} else {
			tv_totalDistance.setText(utils.decimalFormat(distance, "#,##0.0"));
		}
		tv_totalFare.setText(utils.decimalFormat(driverReportTripDetails.Fare, "#,###"));
		tv_totalRevenue.setText(utils.decimalFormat(driverReportTripDetails.DriverRevenue, "#,###"));
		
		String noAddress = context.getString(R.string.no_address);
		String departmentFrom = driverReportTripDetails.RequestPickupAddress;
		// Both addresses must be non-null. An empty one is replaced by the no-address text, so the
		// line never ends on a bare label.
		if (departmentFrom.equals("")) {
			departmentFrom = noAddress;
		}
		String toDestination = driverReportTripDetails.DestinationAddress;
		if (toDestination.equals("")) {
			toDestination = noAddress;
		}
		// The pickup and destination go on separate lines of the same text field, split by a
		// newline.
		tv_address.setText(context.getString(R.string.department_from) + " " + departmentFrom + "\n" +
				context.getString(R.string.to_destination) + "  " + toDestination);
		return v;
	}

}

/*
 * Fills one list row per RentalOfferInfo with a single multi-line text. The text gives the offer's
 * id, endpoints and route type, its km and hour limits, and its base fare. A discounted fare is
 * added only when a discount applies. Rows are reused when offered and inflated otherwise, and the
 * context passed in must be an Activity for the inflation cast.
 */
package com.valsabex.driver;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valsabex.driver.WebService.RentalOfferInfo;
import com.valsabex.driver.util.utils;

import java.util.List;

public class ListViewOfferAdapter extends ArrayAdapter<RentalOfferInfo> {

	private int layoutResourceId;
	private Context context;
	private List<RentalOfferInfo> objects = null;

	public ListViewOfferAdapter(Context context, int layoutResourceId, List<RentalOfferInfo> objects) {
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

		RentalOfferInfo  offer = objects.get(position);
		TextView tv_offer_info = (TextView) v.findViewById(R.id.text1);

		int discountPercent = offer.DiscountPercent;
		double baseFareOriginal = offer.BaseFare;
		// Computed in double arithmetic, so nothing is truncated: a base fare of 200000 with 15
		// percent gives 200000 - 30000 = 170000.
		double baseFareDiscount = baseFareOriginal - (baseFareOriginal * discountPercent / 100);

		// Builds three lines: id and endpoints with the one-way or two-way label, then the km and
		// hour limits, then the base fare. The tab pairs indent the later two lines.
		String strOfferExtraInfo =
				offer.Id + ": " + offer.FromPoint + " - " + offer.ToPoint +
				" (" + (offer.IsTwoWay ?
						parent.getContext().getString(R.string.route_two_way) :
							parent.getContext().getString(R.string.route_one_way)) +
				")\n\t\t" +
				parent.getContext().getString(R.string.route_max_service) + " " + String.valueOf(offer.MaxKm) + " " +
				parent.getContext().getString(R.string.route_km_title) + ", " +
				String.valueOf(offer.MaxHour) + " " +
				parent.getContext().getString(R.string.route_hour_title) +
				"\n\t\t" +
				parent.getContext().getString(R.string.base_fare_price_title) + " " +
				utils.decimalFormat(baseFareOriginal, "#,###") + " " +
				parent.getContext().getString(R.string.vnd);

		// The discount part is appended only for a positive percent, so a zero or negative
		// discount shows the base fare alone.
		if (discountPercent > 0) {
			strOfferExtraInfo += ". " +
					parent.getContext().getString(R.string.booking_discount_percent_title) + " " +
					String.valueOf(discountPercent) + "% " +
					parent.getContext().getString(R.string.booking_discount_price_title) + " " +
					utils.decimalFormat(baseFareDiscount, "#,###") + " " +
					parent.getContext().getString(R.string.vnd);
		}

		tv_offer_info.setText(strOfferExtraInfo);
		return v;
	}
}

/*
 * Fills one list row per SpecialDealInfo: a title with id, endpoints and route type, then the
 * offer period with km and hour limits, then the discount with the original and discounted base
 * fare. The title colour shows whether the deal is live right now, judged against the device clock
 * each time the row is drawn. A row can therefore change colour on redraw without its data
 * changing. Rows are reused when offered and inflated otherwise.
 */
package com.valsabex.driver;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valsabex.driver.WebService.SpecialDealInfo;
import com.valsabex.driver.util.utils;

import java.util.Date;
import java.util.List;

public class ListViewSpecialDealAdapter extends ArrayAdapter<SpecialDealInfo> {

	private int layoutResourceId;
	private Context context;
	private List<SpecialDealInfo> objects = null;

	/**
	 * The context must be an Activity, since getView casts it to reach the layout inflater.
	 */
	public ListViewSpecialDealAdapter (Context context, int layoutResourceId, List<SpecialDealInfo> objects) {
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

		SpecialDealInfo specialDealInfo = objects.get(position);
		TextView tv_routeName = (TextView) v.findViewById(R.id.text1);
		TextView tv_dateTime = (TextView) v.findViewById(R.id.text2);
		TextView tv_extraInfo = (TextView) v.findViewById(R.id.text3);

		int discountPercent = specialDealInfo.DiscountPercent;
		int baseFareOriginal =  specialDealInfo.BaseFare.intValue();
		// Uses integer arithmetic: BaseFare loses its fraction through intValue, and the percent
		// share is truncated. For example, 150000 at 15 percent gives 150000 - 22500 = 127500,
		// while 99999 gives 99999 - 14999 = 85000.
		int baseFareDiscount = baseFareOriginal - ((baseFareOriginal * discountPercent) / 100);

		// a deal is active only inside its offer period and when not disabled
		boolean isDisabled = specialDealInfo.IsDisabled;
		boolean isActive = false;
		long fromTime = specialDealInfo.OfferFrom.getTime();
		long toTime = specialDealInfo.OfferTo.getTime();
		long nowTime = new Date().getTime();
		// Both bounds are strict, so a deal exactly at its start or end instant counts as
		// inactive. OfferFrom and OfferTo must be non-null.
		if ((fromTime < nowTime) && (nowTime < toTime) && (!isDisabled)) {
			isActive = true;
		}

		tv_routeName.setText(specialDealInfo.Id + ": " +
				specialDealInfo.FromPoint + " - " + specialDealInfo.ToPoint + " (" +
				(specialDealInfo.IsTwoWay ? getContext().getString(R.string.route_two_way) : getContext().getString(R.string.route_one_way)) +
				")");
		// Both branches set a colour, so a reused row never keeps the colour of the deal it showed
		// before.
		if (isActive) {
			tv_routeName.setTextColor(getContext().getResources().getColor(R.color.text_color));
		} else {
			tv_routeName.setTextColor(getContext().getResources().getColor(R.color.yellow));
		}
		
		tv_dateTime.setText(
				getContext().getString(R.string.route_from_date_time) +
				" " + utils.dateFormat(specialDealInfo.OfferFrom) + " " +
				getContext().getString(R.string.route_to_date_time) +
				" " + utils.dateFormat(specialDealInfo.OfferTo) +
				" - " + getContext().getString(R.string.route_max_service) + " " +
				String.valueOf(specialDealInfo.MaxKm) + " " + getContext().getString(R.string.route_km_title) + ", " +
				String.valueOf(specialDealInfo.MaxHour) + " " + getContext().getString(R.string.route_hour_title));

		// The original fare is formatted from the full BaseFare, while the discounted fare uses
		// the truncated integer computed above.
		tv_extraInfo.setText(getContext().getString(R.string.route_discount_percent) + 
				" " + String.valueOf(specialDealInfo.DiscountPercent) + "%" +
				" - " + getContext().getString(R.string.base_fare_price_title) + " " +
				utils.decimalFormat(specialDealInfo.BaseFare.doubleValue(), "#,###") + " " + getContext().getString(R.string.vnd) + " " +
				getContext().getString(R.string.base_fare_discount_price_title) + " " +
				utils.decimalFormat(baseFareDiscount, "#,###") + " " + getContext().getString(R.string.vnd));

		return v;
	}

}

/*
 * Adapts one month into a row of day cells for an adapter view. Each cell shows the day number, a
 * green mark on the selected day, and day-off or booking information from CalendarSummary items.
 * refreshDays builds the days array as blank leading cells followed by day numbers, with weeks
 * laid out Monday to Sunday. getView draws each entry and matches it against the summaries set
 * through setItems.
 */
package com.valsabex.driver;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valsabex.driver.WebService.CalendarSummary;
import com.valsabex.driver.util.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarAdapter extends BaseAdapter {
    private Context mContext;

    /**
     * This is the same Calendar object the caller passed, moved to the first of the month, so the
     * caller's instance changes too.
     */
    private Calendar month;
    public String[] days;
    /**
     * Cloned before the reset to day 1, so it keeps the original day, which getView marks green.
     */
    private Calendar selectedDate;
    private List<CalendarSummary> listCalendarSummary;

    static final int FIRST_DAY_OF_WEEK = 1;

    public CalendarAdapter(Context c, Calendar monthCalendar) {

        month = monthCalendar;
        selectedDate = (Calendar) monthCalendar.clone();
        mContext = c;
        month.set(Calendar.DAY_OF_MONTH, 1);
        listCalendarSummary = new ArrayList<CalendarSummary>();
        refreshDays();
    }
    /**
     * Stores the caller's list itself, so a later refreshDays clear empties that same list.
     */
    public void setItems(List<CalendarSummary> bookings) {
        listCalendarSummary = bookings;
    }

    @Override
    public int getCount() {
        return days.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View v = convertView;
    	boolean bNoOffer = true;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.calendar_item, null);
        }

        // disable empty days from the beginning

        TextView dayView = (TextView) v.findViewById(R.id.date);

        // Blank entries are the padding before day 1; they are made inert and black, and skip the
        // no-offer background.
        if(days[position].equals("")) {
            dayView.setClickable(false);
            dayView.setFocusable(false);
            dayView.setBackgroundColor(Color.TRANSPARENT);
            v.setBackgroundColor(Color.BLACK);
            bNoOffer = false;
        }
        else {
            // mark selected day
            if(month.get(Calendar.YEAR)== selectedDate.get(Calendar.YEAR)
                    && month.get(Calendar.MONTH)== selectedDate.get(Calendar.MONTH)
                    && days[position].equals(""+selectedDate.get(Calendar.DAY_OF_MONTH))){
            	dayView.setBackgroundColor(Color.GREEN);
            }
            else{
            	dayView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // set the day
        dayView.setText(days[position]);

        //create date string for comparison
        String date = days[position];

        // Pads a single-digit day, for example "5" to "05", before comparing it with
        // utils.dayFormat of each summary date. Only the day is compared, not the month or year.
        if(date.length()==1) {
            date = "0"+date;
        }

        TextView tv_booking_info = (TextView) v.findViewById(R.id.tv_booking_info);
        if(date.length()>0 && listCalendarSummary !=null && listCalendarSummary.size()>0) {
            String strBookingInfo = "";
            // Every summary is checked, and when several match the same day, later ones overwrite
            // the background and text.
            for (CalendarSummary cs : listCalendarSummary) {
                if (date.equals(utils.dayFormat(cs.dDate))) {
                    bNoOffer = false;

                    // change background by day off or booking
                    if(cs.isNotWorking) {
                        v.setBackgroundResource(R.drawable.list_cell_dayoff_bg);
                        strBookingInfo = v.getContext().getString(R.string.dayoff_cell_title);
                    }
                    else if(cs.isHasOffer) {
                        v.setBackgroundResource(R.drawable.list_cell_booking_bg);
                    }

                    // show booking no info if any
                    List<String> listBookingNo = cs.listBookingNo;
                    // When booking numbers exist, they replace the day-off title, one number per
                    // line.
                    if (listBookingNo.size() > 0) {
                        strBookingInfo = "";
                        for (String bookingNo : listBookingNo) {
                            if (strBookingInfo.equals("")) {
                                strBookingInfo = bookingNo;
                            } else {
                                strBookingInfo += "\n" + bookingNo;
                            }
                        }
                    }
                }
            }
            tv_booking_info.setText(strBookingInfo);
        }else{
            tv_booking_info.setText("");
        }

        // days without any summary get the no-offer background
        if(bNoOffer) {
            v.setBackgroundResource(R.drawable.list_cell_nooffer_bg);
        }

        return v;
    }

    public void refreshDays() {
        listCalendarSummary.clear();
        int lastDay = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        int firstDay = month.get(Calendar.DAY_OF_WEEK);

        // figure size of the array
        if(firstDay==1){
            days = new String[lastDay+(FIRST_DAY_OF_WEEK*6)];
        }
        else{
            days = new String[lastDay+(firstDay-(1+FIRST_DAY_OF_WEEK))];
        }
        int j;

        // populate empty days before first real day
        if(firstDay>1) {
            for(j=0;j<firstDay-FIRST_DAY_OF_WEEK;j++) {
                days[j] = "";
            }
        }
        else {
            for(j=0;j<FIRST_DAY_OF_WEEK*6;j++)
            {
                days[j] = "";
            }
            j=FIRST_DAY_OF_WEEK*7;
        }

        // populate days
        int dayNumber = 1;
        // Starting at j-1 overwrites the last blank set above, which brings the blank count to
        // firstDay-2. For Sunday, j is 7, so day 1 lands at index 6.
        for(int i=j-1;i<days.length;i++) {
            days[i] = ""+dayNumber;
            dayNumber++;
        }
    }

 }

package com.valsabex.driver.util;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens and the web service classes.
 *
 * Dates shown to and typed by the driver use "dd/MM/yyyy" (with "HH:mm" for times). Dates in the
 * web service's JSON use the WCF form "/Date(milliseconds+zone)/": the milliseconds count from
 * 1970-01-01 UTC and the zone is the phone's offset, such as "+0700". org.json writes the slashes
 * as "\/", which is the form the service expects.
 */
public class utils {

    private static final String DATE_PATTERN = "dd/MM/yyyy";
    private static final String DATE_TIME_DISPLAY_PATTERN = "dd/MM/yyyy HH:mm";
    private static final String DATE_TIME_INPUT_PATTERN = "dd/MM/yyyy HH:mm:ss";
    private static final String TIME_PATTERN = "HH:mm";
    private static final String DAY_PATTERN = "dd";
    private static final String MONTH_PATTERN = "MM/yyyy";
    // Sorts as text, so ORDER BY on the log table's datetime column is in time order.
    private static final String LOG_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final Pattern JSON_DATE = Pattern.compile("^/Date\\((-?\\d+)([+-]\\d{4})?\\)/$");

    /**
     * A fix is good when its accuracy, cut to whole metres, is from 1 to
     * MAX_LOCATION_ACCURACY_VALIDATE, and its speed is above 0.5 m/s and below MAX_SPEED_VALIDATE.
     * Against the previous fix (none is fine) it must not be older, and the move between the two
     * must not imply a speed of MAX_SPEED_VALIDATE or more.
     */
    public static boolean isGoodLocation(Location newLocation, Location currentBestLocation) {
        if (newLocation == null) {
            return false;
        }
        int accuracy = (int) newLocation.getAccuracy();
        if (accuracy <= 0 || accuracy > ConstantVariable.MAX_LOCATION_ACCURACY_VALIDATE) {
            return false;
        }
        float speed = newLocation.getSpeed();
        if (speed <= 0.5 || speed >= ConstantVariable.MAX_SPEED_VALIDATE) {
            return false;
        }
        if (currentBestLocation == null) {
            return true;
        }
        long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
        if (timeDelta < 0) {
            return false;
        }
        // Whole seconds, as the journey screen counts them. Fixes less than a second apart are
        // not compared.
        long seconds = timeDelta / 1000;
        if (seconds > 0) {
            float distance = currentBestLocation.distanceTo(newLocation);
            if (distance / seconds >= ConstantVariable.MAX_SPEED_VALIDATE) {
                return false;
            }
        }
        return true;
    }

    private static String format(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    private static Date parse(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    // "dd/MM/yyyy"; an empty string for a null date.
    public static String dateFormat(Date date) {
        return format(date, DATE_PATTERN);
    }

    // The inverse of dateFormat: the day at 00:00 local time, or null if the text is not a date.
    public static Date dateFormatVi(String strDate) {
        return parse(strDate, DATE_PATTERN);
    }

    // "dd/MM/yyyy HH:mm"; an empty string for a null date.
    public static String dateTimeFormatVi(Date date) {
        return format(date, DATE_TIME_DISPLAY_PATTERN);
    }

    // Parses "dd/MM/yyyy HH:mm:ss", or gives null.
    public static Date dateTimeFormatVi(String strDateTime) {
        return parse(strDateTime, DATE_TIME_INPUT_PATTERN);
    }

    // "yyyy-MM-dd HH:mm:ss", the text stored in the log table.
    public static String dateTimeFormat(Date date) {
        return format(date, LOG_DATE_TIME_PATTERN);
    }

    // The inverse of dateTimeFormat(Date), or null.
    public static Date dateTimeFormat(String strDateTime) {
        return parse(strDateTime, LOG_DATE_TIME_PATTERN);
    }

    // "HH:mm", always five characters.
    public static String timeFormat(Date date) {
        return format(date, TIME_PATTERN);
    }

    // The day of the month with two digits, "05".
    public static String dayFormat(Date date) {
        return format(date, DAY_PATTERN);
    }

    // "MM/yyyy".
    public static String monthFormat(Date date) {
        return format(date, MONTH_PATTERN);
    }

    /**
     * Formats with a DecimalFormat pattern such as "#,###" or "#.#". "," groups thousands and "."
     * marks decimals whatever the phone's language, so the payment screen can read the text back.
     */
    public static String decimalFormat(double value, String pattern) {
        DecimalFormat formatter = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        return formatter.format(value);
    }

    // A fare in VND shown in whole thousands: 57,480 gives "57".
    public static String fareThousandFormat(double fareVnd) {
        return decimalFormat(fareVnd / 1000, "#,###");
    }

    // "/Date(1735689600000+0700)/" for a date; null for no date, which leaves the key out.
    public static String convertDateToJSONString(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat zone = new SimpleDateFormat("Z", Locale.US);
        zone.setTimeZone(TimeZone.getDefault());
        return "/Date(" + date.getTime() + zone.format(date) + ")/";
    }

    /**
     * Reads "/Date(milliseconds)/", with or without a zone after the milliseconds. The zone does
     * not change the instant. Any other text gives null.
     */
    public static Date convertStringToDate(String strDate) {
        if (strDate == null) {
            return null;
        }
        Matcher matcher = JSON_DATE.matcher(strDate.trim());
        if (!matcher.matches()) {
            return null;
        }
        return new Date(Long.parseLong(matcher.group(1)));
    }

    // The strings of a JSON array; an empty list when the key is missing or not an array.
    public static List<String> getJSONStringArray(JSONObject obj, String name) {
        List<String> result = new ArrayList<String>();
        JSONArray arr = obj.optJSONArray(name);
        if (arr != null) {
            for (int i = 0, count = arr.length(); i < count; i++) {
                result.add(arr.optString(i));
            }
        }
        return result;
    }
}

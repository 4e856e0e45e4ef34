/*
 * Converts between strings of the form '/Date(millis±hhmm)/' and Date or Calendar values, and
 * formats dates for display or for requests. Most methods that take a String first call
 * parseDateFromMSDateTime, then format the resulting Date with a new SimpleDateFormat. That
 * formatter uses the device's default zone and locale, so the offset in the string has no effect
 * on the date shown. getMSDateTimeFromCalendar builds the same string form in the other direction,
 * and the parse methods can read its output back.
 */
package com.tellaza.lighthouse.util;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class DateTools {
    /**
     * Turns dates that look like '/Date(1300937126417-0800)/' into dates that are easy to work with.
     *
     * The digits after '/Date(' are the milliseconds since the epoch. The minus or plus sign after
     * them starts the offset from GMT, which is dropped here. Returns null if no digits are found.
     */
    public static Date parseDateFromMSDateTime(String dateString) {
        Long millis;
        // Splitting at the first '+' or '-' keeps only what comes before the offset. For
        // '/Date(1300937126417-0800)/' that is '/Date(1300937126417', and stripping the non-digits
        // leaves '1300937126417'.
        Pattern timeZoneStart = Pattern.compile("[\\+\\-]");
        String dateNoZone = timeZoneStart.split(dateString)[0].replaceAll("[^0-9]", "");

        // An empty digit string gives null here, because Long.parseLong would throw on it.
        millis = !TextUtils.isEmpty(dateNoZone) ? Long.parseLong(dateNoZone) : null;

        return millis != null ? new Date(millis) : null;
    }
    /**
     * Extracts the digits the same way as parseDateFromMSDateTime but returns the raw
     * milliseconds, with Long.MIN_VALUE where that method would return null.
     */
    public static long getMillisecondsFromMSDate(String dateString) {
        Pattern timeZoneStart = Pattern.compile("[\\+\\-]");
        String dateNoZone = timeZoneStart.split(dateString)[0].replaceAll("[^0-9]", "");

        return !TextUtils.isEmpty(dateNoZone) ? Long.parseLong(dateNoZone) : Long.MIN_VALUE;
    }

    public static String getPrettyDateFromMSDateTime(String dateString) {
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
        Date date = parseDateFromMSDateTime(dateString);
        return df.format(date);
    }
    /**
     * Returns year * 100 + month (202612 for December 2026), so later months sort after earlier ones.
     */
    public static Integer getMonthIndexFromMSDateTime(String dateString){
        // For '/Date(1300937126417-0800)/' the date is in March 2011 in zones a few hours either
        // side of GMT, so "yyyyMM" formats to "201103" and parseInt gives 201103.
        DateFormat df = new SimpleDateFormat("yyyyMM");
        Date date = parseDateFromMSDateTime(dateString);
        return Integer.parseInt(df.format(date));
    }
    public static String getDayFromMSDateTime(String dateString) {
        // The "d" pattern has no zero padding, so the 5th of a month gives "5", not "05".
        DateFormat df = new SimpleDateFormat("d");
        Date date = parseDateFromMSDateTime(dateString);
        return df.format(date);
    }
    public static String getMonthAndDateFromMSDateTime(String dateString) {
        // Gives something like "March 24", with the month name in the default locale.
        DateFormat df = new SimpleDateFormat("MMMM d");
        Date date = parseDateFromMSDateTime(dateString);
        return df.format(date);
    }
    /**
     * Same output as getDayFromMSDateTime, for a Date that has already been parsed.
     */
    public static String getDayFromDate(Date date) {
        DateFormat df = new SimpleDateFormat("d");
        return df.format(date);
    }
    public static String getMonthNameFromMSDateTime(String dateString) {
        DateFormat df = new SimpleDateFormat("MMMM");
        Date date = parseDateFromMSDateTime(dateString);
        return df.format(date);
    }
    public static String getPrettyDateAndTimeFromMSDateTime(String dateString) {
        // "hh" is the 12-hour clock and "a" adds the AM/PM marker, as in 03/24/2011 03:25 AM.
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
        Date date = parseDateFromMSDateTime(dateString);
        return df.format(date);
    }

    /**
     * Both strings are compared by calendar day rather than by instant. The same day gives one
     * "Thursday, March 24 03:25 AM"-style string built from start alone, while different days give
     * "Thursday, March 24 to Friday, March 25", with no times.
     */
    public static String getPrettyStringFromDates(String start, String end) {
        Date startDate = parseDateFromMSDateTime(start);
        Date endDate = parseDateFromMSDateTime(end);

        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        String startDateString = dateFormat.format(startDate);
        String endDateString = dateFormat.format(endDate);

        String rtn;

        // The comparison is on the formatted MM/dd/yyyy strings, so two different times on one day
        // take this branch, and the end time is not shown.
        if(startDateString.equals(endDateString)) {
            DateFormat longDateTimeFormat = new SimpleDateFormat("EEEE, MMMM d hh:mm a");
            rtn = longDateTimeFormat.format(startDate);
        }
        else {
            DateFormat longDateFormat = new SimpleDateFormat("EEEE, MMMM d");
            rtn = longDateFormat.format(startDate) + " to " + longDateFormat.format(endDate);
        }
        return rtn;
    }

    public static String getRequestReadyDate(Date date) {
        // Formats the date as yyyy-MM-dd, for example 2011-03-24.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(date);
    }
    public static String getMonthNameFromNumber(Integer month){
        String[] months = {"January", "February", "March", "April",
                "May", "June", "July", "August", "September", "October",
                "November", "December"};

        // Months are 1-based: 1 maps to January and 12 to December. Any value outside 1 to 12
        // throws ArrayIndexOutOfBoundsException.
        return months[month - 1];
    }
    public static String getMonthNameFromDate(Date date) {
        DateFormat dateFormat = new SimpleDateFormat("MMMM");
        return dateFormat.format(date);
    }

    public static String getPrettyStringFromCalendar(Calendar calendar) {
        // "E" is the short weekday name, giving something like "Thu, March 24 2011".
        DateFormat longDateFormat = new SimpleDateFormat("E, MMMM d yyyy");
        return longDateFormat.format(calendar.getTime());
    }

    public static String getDateStringFromCalendar(Calendar calendar) {
        DateFormat longDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        return longDateFormat.format(calendar.getTime());
    }

    public static String getTimeStringFromCalendar(Calendar calendar) {
        DateFormat longDateFormat = new SimpleDateFormat("hh:mm a");
        return longDateFormat.format(calendar.getTime());
    }

    /**
     * The suffix is the calendar's offset at its time, daylight saving time included.
     */
    public static String getMSDateTimeFromCalendar(Calendar calendar) {
        // ZONE_OFFSET is the standard offset and DST_OFFSET is the extra daylight saving shift.
        // Their sum is the offset actually in force at the calendar's time.
        int timezoneOffset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        timezoneOffset /= 1000; //get seconds instead of milliseconds
        timezoneOffset /= 60; //get minutes
        // Hours and leftover minutes: -28800000 ms gives '-0800', and 19800000 ms gives '+0530'.

        String offset = String.format("%+03d%02d", timezoneOffset / 60, Math.abs(timezoneOffset % 60)); //converts it to a string that looks like +0400 or -0800

        // getTimeInMillis is the UTC instant and is not shifted by the offset, which matches the
        // parse side ignoring the offset. The result looks like "/Date(1300937126417-0800)/".
        String time = calendar.getTimeInMillis() + offset;
        return "/Date(" + time + ")/";
    }
}

/*
 * Supplies the cells of a one-month grid: refreshDays turns the shared Calendar into an array of
 * day labels, with blank strings padding the week before day 1, and getView inflates one cell per
 * label. Each real cell stores its zero-padded MM/dd/yyyy date in a hidden text view and shows an
 * event icon when any item's "Date" falls on that day. The Calendar is held by reference and
 * refreshDays moves it to day 1 of its month, so the fragment's month navigation and this adapter
 * read the same object.
 */
package com.tellaza.lighthouse.calendarselect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.util.DateTools;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarAdapter extends BaseAdapter {
	private static final int FIRST_DAY_OF_WEEK = 0; // Sunday = 0, Monday = 1

	private final Calendar selectedDay;
	
	/**
	 * Day of the month to highlight, or -1 before the first refreshDays, which then replaces it
	 * with the Calendar's current day.
	 */
	private int highlighted = -1;
	
	/**
	 * One label per grid cell: "" for padding before day 1, then "1" up to the month's last day.
	 */
	private String[] days;
    private final Context context;
    private ArrayList<JSONObject> items;
	
    public CalendarAdapter(Calendar selectedDay, Context context) {
        this.selectedDay = selectedDay;
        this.context = context;
        this.items = new ArrayList<JSONObject>();
        
        refreshDays();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

       // A fresh cell is inflated for every position and convertView is not reused, so no state
       // from an earlier cell carries over.
       final View dayCellView = inflater.inflate(R.layout.gridview_item_calendar_date,null);
        assert dayCellView != null;

        if (days[position].equals("")) {
        	((TextView) dayCellView.findViewById(R.id.calendar_day_text)).setText("");
            // Padding cells stay in the grid to keep the weekday columns aligned but draw nothing.
            dayCellView.setVisibility(View.INVISIBLE);
        } else if (Integer.parseInt(days[position]) == highlighted) {
            // Highlight the selected date
        	dayCellView.setBackgroundResource(R.color.light_gray);
			 populateDayView(dayCellView, position);
        } else {
        	populateDayView(dayCellView, position);
        }
        
        return dayCellView;
    }
    
	private void populateDayView(View view, int position){
	    try {
			TextView dayView = (TextView) view.findViewById(R.id.calendar_day_text);
	
			TextView hiddenDataView = (TextView) view.findViewById(R.id.hiddenData);
			
			dayView.setText(days[position]);
	
	        DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
	        
	        // Builds an unpadded M/d/yyyy string from the 0-based month (hence + 1) and this
	        // cell's day; parsing and formatting it again zero-pads it, so "3/5/" becomes
	        // "03/05/", the form dayContainsEvents compares against.
	        String dateString = (selectedDay.get(Calendar.MONTH) + 1) + "/" + days[position] + "/" + selectedDay.get(Calendar.YEAR);
	        
	        Date dateToCheckFor = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).parse(dateString);
	        
	        dateString = df.format(dateToCheckFor);
	        
	        hiddenDataView.setText(dateString);
	        
	
			if (dayContainsEvents(dateString)) {
				// View as having events
				ImageView dateIcon = (ImageView) view
						.findViewById(R.id.date_icon);
				dateIcon.setVisibility(View.VISIBLE);
			}
	    } catch (ParseException e) {
	        e.printStackTrace();
	    }
	}

    public void refreshDays() {
        int lastDay = selectedDay.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Must run before the Calendar is moved to day 1 below, since the first call takes today's
        // day from it; a later switch to a shorter month clamps, e.g. 31 becomes 30.
        if (highlighted < 1) {
            setHighlighted(selectedDay.get(Calendar.DAY_OF_MONTH));
        } else if (highlighted > lastDay) {
            setHighlighted(lastDay);
        }

        selectedDay.set(Calendar.DAY_OF_MONTH, 1);
        int firstDay = selectedDay.get(Calendar.DAY_OF_WEEK);

        // figure size of the array
		if (firstDay == Calendar.SUNDAY) {
			days = new String[lastDay + (FIRST_DAY_OF_WEEK * 6)];
		}
		else {
			// Cells = blanks + days, one blank per weekday before day 1: a month starting on
			// Wednesday (DAY_OF_WEEK 4) gets 3 blanks and lastDay + 3 cells, a Sunday start gets
			// none.
			days = new String[lastDay + firstDay - 1];
		}

        int j = FIRST_DAY_OF_WEEK;

        // populate empty days before first real day
        if (firstDay > Calendar.SUNDAY) {
            // Fills firstDay entries, one more than the padding; the slot at firstDay - 1 is then
            // overwritten with "1" by the day loop, which starts at j - 1.
            for (j = 0; j < firstDay - FIRST_DAY_OF_WEEK; j++) {
                days[j] = "";
            }
        } else {
            for (j = 0; j < FIRST_DAY_OF_WEEK * 6; j++) {
                days[j] = "";
            }
            j = FIRST_DAY_OF_WEEK * 6 + 1; // sunday => 1, monday => 7
        }

        // populate days
        int dayNumber = 1;
        for (int i = j - 1; i < days.length; i++) {
            days[i] = "" + dayNumber;
            dayNumber++;
        }

        notifyDataSetChanged();
    }
    
    public void setHighlighted(int date) {
    	this.highlighted = date;
    	notifyDataSetChanged();
    }
    
    public void setItems(ArrayList<JSONObject> items) {
    	this.items = items;
    	notifyDataSetChanged();
    }
    
    public String getHighlightedDayString() {
        String result = null;
        try {
            DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
            // Same padding round trip as populateDayView but for the highlighted day; the result
            // is null if the string fails to parse.
            String dateString = (selectedDay.get(Calendar.MONTH) + 1) + "/" + highlighted + "/" + selectedDay.get(Calendar.YEAR);
            Date date = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).parse(dateString);
            dateString = df.format(date);
            result = dateString;
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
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
	
	/**
	 * Returns true if any item has a "Date" falling on the given MM/dd/yyyy date string.
	 */
	private boolean dayContainsEvents(String dateString) {
		try {
		    DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
			Date dateToCheckAgainst;
			String itemDateString;
			Iterator<JSONObject> iterator = items.iterator();
							
			while (iterator.hasNext()) {
			    JSONObject jsonObj = iterator.next();
			    
			    // An item without a string "Date" raises JSONException, which ends the scan and
			    // returns false even if a later item would match.
			    dateToCheckAgainst = DateTools.parseDateFromMSDateTime(jsonObj.getString("Date"));
			    
			    itemDateString = df.format(dateToCheckAgainst);
			    				
				if(dateString.equals(itemDateString)) {
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
}

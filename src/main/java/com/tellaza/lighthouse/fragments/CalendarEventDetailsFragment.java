/*
 * Shows one calendar event, passed as JSON under "dataItem": its message, date range and
 * description. When the device configuration reports a calendar, an "add" link appears. After a
 * confirmation dialog it inserts the event into the device calendar through an ACTION_INSERT
 * intent with begin time, end time and title. The title set at the start is replaced by
 * updateActionBar at the end.
 */
package com.tellaza.lighthouse.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellaza.lighthouse.LighthouseApp;
import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.util.DateTools;
import com.tellaza.lighthouse.util.LighthouseUI;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEventDetailsFragment extends TitledFragment
{
	private JSONObject data;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Overwritten by updateActionBar below, so the calendar title is the one that remains.
		setTitle(getString(R.string.buzz_details_title));
		view = inflater.inflate(R.layout.fragments_calendar_event_detail, container, false);
		
		String jsonString = getArguments().getString("dataItem");
		try 
		{
			// On a parse or key failure the rest of the try is skipped, leaving fields and the add
			// link in their layout defaults.
			data = new JSONObject(jsonString);
			
			TextView titleTextView = (TextView) view.findViewById(R.id.event_detail_title);
			titleTextView.setText(data.getString("Message"));
			
			TextView dateTextView = (TextView) view.findViewById(R.id.event_detail_date);
			// Date and EndDate are combined into a single display string.
			dateTextView.setText(DateTools.getPrettyStringFromDates(data.getString("Date"), data.getString("EndDate")));
			
			TextView descriptionTV = (TextView) view.findViewById(R.id.event_detail_description);
			descriptionTV.setText(data.getString("Description"));
		
			
			LighthouseApp lighthouseApp = (LighthouseApp)getActivity().getApplication();
			TextView addTextView = (TextView) view.findViewById(R.id.event_detail_add);
			// Visibility is set in both branches, so the layout's default never decides it.
			if(lighthouseApp.getDeviceConfiguration().isCalendarAvailable())
			{
				addTextView.setOnClickListener(new OnAddClickListener());
				addTextView.setVisibility(View.VISIBLE);
			}				
			else
			{
				addTextView.setVisibility(View.GONE);
			}
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		// Outside the try, so the titles are updated even when the JSON could not be read.
		updateActionBar();
		
		return view;
	}

	private void updateActionBar()
	{
		// Sets both the activity's action bar title and this fragment's own title to the calendar
		// label.
		getTabsActivity().setActionBarTitle(getString(R.string.calendar_title_text));
		setTitle(getString(R.string.calendar_title_text));
	}
	
	private class OnAddClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View clickedView)
		{
			LighthouseUI.getCallbackDialog(R.string.external_calendar_dialog_title, 
					R.string.external_calendar_dialog_question, R.string.yes, R.string.no, 
					new calendarYesClickListener(), getActivity());
		}
	}
	
	private class calendarYesClickListener implements DialogInterface.OnClickListener
	{
		/**
		 * InlinedApi lint flags constants such as CalendarContract extras that come from newer API
		 * levels; it is suppressed here.
		 */
		@SuppressLint("InlinedApi")
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			try
			{
				Intent calendarIntent = new Intent(Intent.ACTION_INSERT);
				// The MIME type of a single calendar event item, so the intent resolves to
				// calendar apps.
				calendarIntent.setType("vnd.android.cursor.item/event");
				// Both dates are converted to epoch milliseconds, the long values the calendar
				// begin and end extras take.
				long beginTime = DateTools.getMillisecondsFromMSDate(data.getString("Date"));
				long endTime = DateTools.getMillisecondsFromMSDate(data.getString("EndDate"));
				calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,  beginTime);
				calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
				calendarIntent.putExtra(CalendarContract.Events.TITLE, data.getString("Message"));
				startActivity(calendarIntent);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
}

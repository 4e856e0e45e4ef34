/*
 * Shows a date picker (a child CalendarSelectFragment) above a list of the events for the chosen
 * day. On the first view creation, a background task fetches the active events for the parent
 * tab's current location. The results are cached in data and passed to the picker, and later view
 * creations reuse that cache. When the picker reports a date, displayEventListForDate filters the
 * cache to that day and shows the matches or a no-items message. Tapping an event opens
 * CalendarEventDetailsFragment with that event's JSON.
 */
package com.tellaza.lighthouse.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.calendarselect.CalendarSelectFragment;
import com.tellaza.lighthouse.calendarselect.IDateChangeHandler;
import com.tellaza.lighthouse.custom.listviews.refreshablelist.JSONArrayListAdapter;
import com.tellaza.lighthouse.tabs.TabFragment;
import com.tellaza.lighthouse.tabs.TabsActivity;
import com.tellaza.lighthouse.util.DateTools;
import com.tellaza.lighthouse.util.RestClient;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarFragment extends TitledFragment
{
	/**
	 * Root of the current view; handleCalendarToggle finds the picker frame through it.
	 */
	private View view;
	private ListView listView;
	private TextView noItemsView;
	/**
	 * Created once and kept across view creations, so its date handler and items survive.
	 */
	private CalendarSelectFragment calendarSelectFragment;
	/**
	 * Cached events; null until the first fetch completes, and that null is what triggers
	 * fetching.
	 */
	private ArrayList<JSONObject> data;
	private boolean showingCalendar = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.fragments_calendar, container, false);
		assert view != null;
		showingCalendar = true;
		
		listView = (ListView)view.findViewById(R.id.event_list);
		listView.setOnItemClickListener(new EventListItemClickHandler());
		noItemsView = (TextView)view.findViewById(R.id.calendar_no_items);
		
		if(calendarSelectFragment == null)
		{
			calendarSelectFragment = new CalendarSelectFragment();
			calendarSelectFragment.setDateChangeHandler(new DateChangeHandler());
		}
		
		// Replaced into the frame on every view creation, because each newly inflated layout has
		// an empty frame.
		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.calendar_frame, calendarSelectFragment);
		fragmentTransaction.commit();
		
		// Fetch only once; after that the cached list goes straight to the picker.
		if(data == null)
		{
			// Shown here and hidden in FetchEvents.onPostExecute.
			getTabsActivity().showProgressBar();
			new FetchEvents().execute();
		}
		else
		{
			calendarSelectFragment.setItems(data);
		}
		
		updateActionBar();
		
		return view;
	}
	
	@Override
	public void handleCalendarToggle()
	{
		// showingCalendar is set true with each new view, which matches the frame being visible
		// when inflated. It flips after every toggle.
		FrameLayout calendarFrame  = (FrameLayout) view.findViewById(R.id.calendar_frame);
		if(showingCalendar)
		{
			calendarFrame.setVisibility(View.GONE);
		}
		else
		{
			calendarFrame.setVisibility(View.VISIBLE);
		}
		
		showingCalendar = !showingCalendar;
	}

	@Override
	public void handleRegainsVisibility()
	{
		updateActionBar();
	}
	
	private void updateActionBar()
	{
		TabsActivity tabsActivity = getTabsActivity();
		
		if(tabsActivity != null)
		{			
			tabsActivity.setActionBarTitle(getString(R.string.calendar_title_text));
			this.setTitle(getString(R.string.calendar_title_text));
			tabsActivity.setActionBarCalendarToggleVisible(true);
			tabsActivity.refreshMenu();
			
		}
	}
	
	private class DateChangeHandler implements IDateChangeHandler
	{
		@Override
		public void onDateChange(String dateString)
		{
			displayEventListForDate(dateString);
		}
	}
	
	private void displayEventListForDate(String dateString)
	{
		try
		{
			ArrayList<JSONObject> currentDayItems = new ArrayList<JSONObject>();
				
			// Event dates are formatted as MM/dd/yyyy and compared as strings, so a match needs
			// the picker's dateString in exactly that format.
			DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
			for(JSONObject event : data)
			{		
				Date dateToCheckAgainst = DateTools.parseDateFromMSDateTime(event.getString("Date"));
				String itemDateString = df.format(dateToCheckAgainst);
				if(dateString.equals(itemDateString))
				{
					currentDayItems.add(event);
				}
			}
			
			if(currentDayItems.size() > 0)
			{
				// A new adapter is built for each selected date instead of updating an existing
				// one.
				EventListAdapter adapter = new EventListAdapter();
				adapter.setData(currentDayItems);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.VISIBLE);
				noItemsView.setVisibility(View.GONE);
			}
			else
			{
				// No events that day: hide the list and show the no-items text.
				listView.setVisibility(View.GONE);
				noItemsView.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	private class FetchEvents extends AsyncTask<String, Integer, JSONArray>
	{
		// Kept from the start: Back may detach this fragment before the fetch runs or ends.
		private final TabsActivity tabsActivity = getTabsActivity();
		
		@Override
		protected JSONArray doInBackground(String... params)
		{
			// The location is read when the fetch runs, from the parent TabFragment.
			TabFragment parent = (TabFragment)getParentFragment();
			String locationId = parent.getCurrentLocation();
			// Strings come from tabsActivity rather than the fragment, in line with the comment on
			// the field above.
			String url = tabsActivity.getString(R.string.api_base_url) + "/calendars/client/"
					+ tabsActivity.getString(R.string.client_id) + "/location/" + locationId + "/active/year/";
			
			return RestClient.get(url, tabsActivity);
		}
		
	    @Override
		protected void onPostExecute(JSONArray result)
		{
			// Hidden before parsing, so the bar goes away even if parsing throws.
			tabsActivity.hideProgressBar();
			try
			{
				// A JSONException partway leaves data holding the events read so far, and setItems
				// is then skipped.
				data = new ArrayList<JSONObject>();
				for(int index = 0; index < result.length(); index++)
				{
					data.add(result.getJSONObject(index));
				}
				
				calendarSelectFragment.setItems(data);
				updateActionBar();
			} 
			catch (JSONException ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	private class EventListAdapter extends JSONArrayListAdapter
	{
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{	
			if(convertView == null)
			{
				assert(parent.getContext() != null);
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.listview_item_calendar_event, parent, false);
			}
			try
			{
				JSONObject item = data.get(position);
	
				assert(convertView != null);
				TextView titleView = (TextView)convertView.findViewById(R.id.event_item_text);
				titleView.setText(item.getString("Message"));
				
				TextView timeView = (TextView)convertView.findViewById(R.id.event_list_item_date);
				timeView.setText(DateTools.getPrettyStringFromDates(item.getString("Date"), item.getString("EndDate")));
				
				// The whole item is serialized into a hidden TextView, so the click handler can
				// rebuild it from the clicked row alone.
				TextView hiddenData = (TextView)convertView.findViewById(R.id.hiddenData);
				hiddenData.setText(item.toString());
			}
			catch(JSONException ex)
			{
				ex.printStackTrace();
			}
			
			return convertView;
		}
	}
	
	private class EventListItemClickHandler implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Reads back the JSON that getView wrote into this row.
			TextView hiddenData = (TextView)view.findViewById(R.id.hiddenData);
			
			assert(hiddenData.getText() != null);
			String dataText = hiddenData.getText().toString();
			Bundle bundle = new Bundle();
			bundle.putString("dataItem", dataText);
			
			TitledFragment detailsFragment = new CalendarEventDetailsFragment();
			detailsFragment.setArguments(bundle);
			
			// Opens the details within the current tab's navigation, passing the event under
			// "dataItem".
			getTabsActivity().getCurrentTab().navigateTo(detailsFragment);
		}
	}
}

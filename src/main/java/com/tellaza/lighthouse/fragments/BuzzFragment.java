/*
 * Lists active news ("buzz") items for the parent TabFragment's current location as a refreshable
 * list, ordered by a date comparator. The adapter GETs the items for that location, hides those
 * whose NewsId is in dismissedItems, and renders each row. Rows whose NewsId is in the read list
 * get a dimmed icon. BuzzDetailsFragment writes that read list when an item is opened. Each
 * dismissal is appended and the whole list is written back to "buzzDismissedItems" at once.
 */
package com.tellaza.lighthouse.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.custom.listviews.refreshablelist.RefreshableListBaseAdapter;
import com.tellaza.lighthouse.custom.listviews.refreshablelist.RefreshableListView;
import com.tellaza.lighthouse.tabs.TabFragment;
import com.tellaza.lighthouse.util.DateTools;
import com.tellaza.lighthouse.util.LighthouseUI;
import com.tellaza.lighthouse.util.RestClient;
import com.tellaza.lighthouse.util.StringArraySerializer;
import com.tellaza.lighthouse.util.comparators.DateComparator;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuzzFragment extends RefreshableListView
{
	/**
	 * Read from the parent only in onCreateView and used to build the fetch URL, so a location
	 * change takes effect only when the view is created again.
	 */
	private String locationId;
	private ArrayList<String> dismissedItems;
	private ArrayList<String> readItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		dismissedItems = StringArraySerializer.readStringArrayFromFile(
				"buzzDismissedItems", getActivity().getBaseContext());
		readItems = StringArraySerializer.readStringArrayFromFile(
				"buzzReadItems", getActivity().getBaseContext());
		
		// Requires the fragment to be a child of a TabFragment; any other parent fails this cast.
		TabFragment parent = (TabFragment)getParentFragment();
		locationId = parent.getCurrentLocation();
		setTitle(getString(R.string.district_buzz_label));
		
		Comparator<JSONObject> comparator = new DateComparator();
		RefreshableListBaseAdapter listAdapter = new BuzzListAdapter();
		view = super.onCreateView(inflater, container, comparator, listAdapter);
		useDefaultEmptyFooter = true;
		
		return view;	
	}
	
	
	private class BuzzListAdapter extends RefreshableListBaseAdapter
	{
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{	
			if(convertView == null)
			{
				assert(parent.getContext() != null);
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.listview_item_feed, parent, false);
			}
			try
			{
				// Re-read on every row binding, so IDs written by BuzzDetailsFragment take effect
				// without recreating the view, at the cost of one file read per row.
				readItems = StringArraySerializer.readStringArrayFromFile(
						"buzzReadItems", getActivity().getBaseContext());
				JSONObject item = data.get(position);
	
				assert(convertView != null);
				TextView dateView = (TextView)convertView.findViewById(R.id.feed_list_item_date);
				TextView titleView = (TextView)convertView.findViewById(R.id.feed_list_item_headline);
				TextView summaryView = (TextView)convertView.findViewById(R.id.feed_list_item_text);
				ImageView icon = (ImageView)convertView.findViewById(R.id.icon_list_item_icon);
				
				
				// Alpha is set in both branches to reset recycled rows that were dimmed for
				// another item.
				if(readItems.contains(item.getString("NewsId")))
				{
					LighthouseUI.setAlpha(icon, 0.5f);
				}
				else
				{
					LighthouseUI.setAlpha(icon, 1f);
				}
				
				// A missing key throws JSONException, which is logged; the row keeps whatever was
				// set before the failure.
				dateView.setText(DateTools.getPrettyDateFromMSDateTime(item.getString("Date")));
				
				String txt = Html.fromHtml(item.getString("Title")).toString();
				titleView.setText(txt);
	
				String summaryText = Html.fromHtml(item.getString("SummaryText")).toString();
				summaryView.setText(summaryText);
			}
			catch(JSONException ex)
			{
				ex.printStackTrace();
			}
			
			return convertView;
		}
		
		@Override
		public JSONArray getData()
		{
			// With locationId "7" the URL ends in "/news/client/<client id>/locations/7/active".
			String dataURL = getString(R.string.api_base_url) + "/news/client/"
					+ getString(R.string.client_id) + "/locations/" + locationId + "/active";
			return RestClient.get(dataURL, getTabsActivity());
		}
	
		@Override
		public boolean isNotDismissed(JSONObject item)
		{
			// Starts false, so an item without NewsId counts as dismissed and is filtered out.
			boolean notDismissed = false;
			try
			{
				if(!dismissedItems.contains(item.getString("NewsId")))
				{
					notDismissed = true;
				}
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			return notDismissed;
		}
	
		@Override
		public void dismissItem(JSONObject item)
		{
			try
			{
				// No duplicate check: dismissing an ID already in the list appends it again.
				dismissedItems.add(item.getString("NewsId"));
				StringArraySerializer.writeStringArrayToFile(dismissedItems, "buzzDismissedItems", 
						BuzzFragment.this.getActivity().getBaseContext());
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
	
		@Override
		public String getDetailsFragmentName(JSONObject item)
		{
			return "com.tellaza.lighthouse.fragments.BuzzDetailsFragment";
		}
		
		@Override
		public void onItemClickFinished(View view, JSONObject item)
		{
			// The clicked row is dimmed at once only in the "tablet" configuration with tablet
			// mode enabled.
			if(getString(R.string.configuration).compareTo("tablet") == 0 && !disableTabletMode)
			{
				ImageView icon = (ImageView)view.findViewById(R.id.icon_list_item_icon);
				LighthouseUI.setAlpha(icon, 0.5f);
			}
		}
	}
}

/*
 * Shows blog entries from the user's subscribed blogs as a refreshable list, ordered by a date
 * comparator. onCreateView loads the saved dismissed and read ID lists, then passes the comparator
 * and the inner adapter to the base list view. The adapter fetches entries by posting the
 * subscribed blog IDs. It hides entries whose FeederInfoId was dismissed and renders each row,
 * dimming the icon of entries already read. Each dismissal is appended to dismissedItems and the
 * whole list is written back to its file at once.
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

public class BlogsFragment extends RefreshableListView
{
	/**
	 * FeederInfoId values the user has dismissed, loaded from the "blogsDismissedItems" file and
	 * rewritten in full on each dismissal.
	 */
	private ArrayList<String> dismissedItems;
	/**
	 * FeederInfoId values already read, loaded only when the view is created, so rows show the
	 * file as it stood then.
	 */
	private ArrayList<String> readItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Both lists must be loaded before super.onCreateView, since the adapter's filtering and
		// row rendering read them.
		dismissedItems = StringArraySerializer.readStringArrayFromFile(
				"blogsDismissedItems", getActivity().getBaseContext());
		readItems = StringArraySerializer.readStringArrayFromFile(
				"blogsReadItems", getActivity().getBaseContext());
		setTitle(getString(R.string.district_blogs_label));
		
		Comparator<JSONObject> comparator = new DateComparator();
		view = super.onCreateView(inflater, container, comparator, new BlogsRefreshableListAdapter());
		useDefaultEmptyFooter = true;
		
		return view;	
	}
	
	private class BlogsRefreshableListAdapter extends RefreshableListBaseAdapter
	{
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{	
			try
			{
				JSONObject item = data.get(position);
				
				// Inflate only when there is no recycled row; a reused row's views are overwritten
				// below.
				if(convertView == null)
				{
					assert(parent.getContext() != null);
					LayoutInflater inflater = LayoutInflater.from(parent.getContext());
					convertView = inflater.inflate(R.layout.listview_item_feed, parent, false);
				}
	
				assert(convertView != null);
				TextView dateView = (TextView)convertView.findViewById(R.id.feed_list_item_date);
				TextView titleView = (TextView)convertView.findViewById(R.id.feed_list_item_headline);
				TextView summaryView = (TextView)convertView.findViewById(R.id.feed_list_item_text);
				ImageView icon = (ImageView)convertView.findViewById(R.id.icon_list_item_icon);
				
				// Alpha is set in both branches because convertView may be a recycled row that was
				// dimmed for another entry.
				if(readItems.contains(item.getString("FeederInfoId")))
				{
					LighthouseUI.setAlpha(icon, 0.5f);
				}
				else
				{
					LighthouseUI.setAlpha(icon, 1f);
				}
				
				// A missing key throws JSONException, which is logged; the row is still returned
				// with whatever fields were set before the failure.
				dateView.setText(DateTools.getPrettyDateFromMSDateTime(item.getString("DisplayDate")));
				
				// Html.fromHtml strips markup and decodes entities so the title shows as plain
				// text.
				String txt = Html.fromHtml(item.getString("DisplayTitle")).toString();
				titleView.setText(txt);
	
				String summaryText = Html.fromHtml(item.getString("FeederInfoLink")).toString();
				summaryView.setText(summaryText);
				
				icon.setImageResource(R.drawable.iconlist_blog);
			}
			catch(JSONException ex)
			{
				ex.printStackTrace();
			}
			
			return convertView;
		}
		
		@Override
		public  JSONArray getData()
		{
			// Endpoint built from string resources: base URL, then "/feederinfos/client/", the
			// client id and "/entries/ids".
			String dataURL = getString(R.string.api_base_url) + "/feederinfos/client/"
					+ getString(R.string.client_id) + "/entries/ids";
			ArrayList<String> savedBlogs = StringArraySerializer.readStringArrayFromFile(
					"subscribedBlogs", BlogsFragment.this.getActivity().getBaseContext());
			// The subscribed IDs go in the request body as a JSON array, e.g. two saved blogs give
			// ["12","40"].
			JSONArray arguments = new JSONArray(savedBlogs);
			return RestClient.post(dataURL, arguments.toString(), BlogsFragment.this.getActivity());
		}
		
		@Override
		public boolean isNotDismissed(JSONObject item)
		{
			// Starts false, so an item without FeederInfoId is treated as dismissed and filtered
			// out.
			boolean notDismissed = false;
			try
			{
				if(!dismissedItems.contains(item.getString("FeederInfoId")))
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
				dismissedItems.add(item.getString("FeederInfoId"));
				StringArraySerializer.writeStringArrayToFile(dismissedItems, "blogsDismissedItems", 
						BlogsFragment.this.getActivity().getBaseContext());
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		@Override
		public String getDetailsFragmentName(JSONObject item)
		{
			// Returned as a fully qualified class name string, not a class reference.
			return "com.tellaza.lighthouse.fragments.BlogDetailsFragment";
		}
		
		@Override
		public void onItemClickFinished(View view, JSONObject item)
		{
			// The clicked row's icon is dimmed here only when the configuration resource equals
			// "tablet" and disableTabletMode is false; otherwise this does nothing.
			if(getString(R.string.configuration).compareTo("tablet") == 0 && !disableTabletMode)
			{
				ImageView icon = (ImageView)view.findViewById(R.id.icon_list_item_icon);
				LighthouseUI.setAlpha(icon, 0.5f);
			}
		}
	}
}

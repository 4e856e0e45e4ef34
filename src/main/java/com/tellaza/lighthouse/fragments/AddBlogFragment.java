package com.tellaza.lighthouse.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.custom.listviews.refreshablelist.JSONArrayListAdapter;
import com.tellaza.lighthouse.tabs.TabsActivity;
import com.tellaza.lighthouse.util.RestClient;
import com.tellaza.lighthouse.util.StringArraySerializer;
import com.tellaza.lighthouse.util.comparators.JSONComparator;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists blog feeders the user has not yet subscribed to. dataItems outlives the view, so the API
 * is fetched only once per fragment instance.
 */
public class AddBlogFragment extends TitledFragment {

	private ArrayList<JSONObject> dataItems;
	private View view;

	/**
	 * Update the list view with data.
	 */
	private void setAdapter() {
		// A new adapter is built on every call, so rows always reflect the current contents of
		// dataItems.
		JSONArrayListAdapter listAdapter = new BlogsListAdapter();

		listAdapter.setData(dataItems);
		listAdapter.notifyDataSetChanged();
		ListView listView = (ListView) view.findViewById(R.id.listView);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new itemClickHandler());

		View noItemsView = view.findViewById(R.id.no_items);
		// An empty list shows the "no items" view in place of the list.
		if (dataItems.size() < 1) {
			noItemsView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			noItemsView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * This uses the same layout as the school list, so both rely on the same view ids: listView,
	 * no_items, details_pane and please_select_text.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		//Load the layout
		view = inflater.inflate(R.layout.fragments_add_school, container, false);		

		//Populate the list with the blog items
		if (dataItems == null) {
			//Show a "loading" dialog while getting the data
			getTabsActivity().showProgressBar();

			//Fetch data from the API
			new UpdateBlogInfo().execute(getActivity());
		} else {
			// When the view is recreated, the cached items are filtered again against the
			// subscription file, which is read fresh each time. Items subscribed since the fetch
			// therefore drop out.
			filterSavedItems();
			setAdapter();
		}

		return view;
	}

	/**
	 * Filter out items that have already been subscribed to.
	 */
	private void filterSavedItems () {
		ArrayList<String> savedItems = StringArraySerializer.readStringArrayFromFile("subscribedBlogs", getActivity().getBaseContext());

		@SuppressWarnings("unchecked")
		ArrayList<JSONObject> dataItemsClone = (ArrayList<JSONObject>)dataItems.clone();
		// An item without FeederId ends the loop. Items removed before it stay removed; the rest
		// are kept unfiltered.
		try {
			for (JSONObject item : dataItemsClone) {
				if (savedItems.contains(item.getString("FeederId"))) {
					dataItems.remove(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * An onItemClickListener for when an item in a list is clicked.
	 *
	 */
	private class itemClickHandler implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
			// The row id is used as the index into dataItems, so it must match the item's position
			// in that list.
			JSONObject dataItem = dataItems.get((int)id);

			//Set up a bundle to pass data to the details fragment
			Bundle bundle = new Bundle();
			bundle.putString("dataItem", dataItem.toString());

			//Instantiate a details fragment		
			TitledFragment detailsFragment = new ManageBlogFragment();

			//Show the details page of the selected item
			//Add any information provided in the bundle.
			detailsFragment.setArguments(bundle);
			// On the tablet configuration the details open in this fragment's own pane. Otherwise
			// the current tab navigates to them.
			if (getString(R.string.configuration).compareTo("tablet") == 0) {
				FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.details_pane, detailsFragment);
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				fragmentTransaction.commit();
				// Once a detail is shown, the placeholder text is hidden.
				view.findViewById(R.id.please_select_text).setVisibility(View.GONE);
			} else {
				getTabsActivity().getCurrentTab().navigateTo(detailsFragment);
			}
		}
	}

	/**
	 * An asynchronous task for retrieving blog entries from the API
	 *
	 */
	private class UpdateBlogInfo extends AsyncTask<Activity, Integer, JSONArray> {

		// Kept from the start: Back may detach this fragment before the fetch runs or ends.
		private final TabsActivity tabsActivity = getTabsActivity();

		@Override
		protected JSONArray doInBackground(Activity... params) {
			String clientID = params[0].getString(R.string.client_id);
			String dataURL = params[0].getString(R.string.api_base_url) + "/feeders/client/" + clientID + "/entries";

			// params[0] is the activity passed to execute() in onCreateView.
			return RestClient.get(dataURL, params[0]);
		}

		@Override
		protected void onPostExecute(JSONArray jsonArray) {
			try {
				// Any exception in this block is only logged. The steps after it, including hiding
				// the progress bar, then do not run.
				ArrayList<String> savedItems = StringArraySerializer.readStringArrayFromFile("subscribedBlogs", tabsActivity.getBaseContext());

				// Each fetch replaces the list, so the filter below always starts from the full
				// API result.
				dataItems = new ArrayList<JSONObject>();
				
				for (int index = 0; index < jsonArray.length(); index++) {
					JSONObject item = jsonArray.getJSONObject(index);
					boolean isSaved = savedItems.contains(item.getString("FeederId"));
					//Only add items that have not already been subscribed to.
					if (!isSaved) {
						dataItems.add(item);
					}
				}

				//Sort the items by name
				Collections.sort(dataItems, new JSONComparator("Name"));

				// setAdapter must run after filtering and sorting, because it reads dataItems as
				// it stands.
				setAdapter();

				//Hide the progress bar
				tabsActivity.hideProgressBar();


			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

	}

	/**
	 * Each row shows only the item's Name.
	 */
	private class BlogsListAdapter extends JSONArrayListAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused; a new one is inflated only when none is offered.
			if (convertView == null) {
				assert parent.getContext() != null;
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_simple_item, parent, false);
			}

			try {
				//Obtain data for the current row
				JSONObject item = data.get(position);

				assert convertView != null;
				TextView titleView = (TextView) convertView.findViewById(R.id.item_text);

				//Set the information
				titleView.setText(item.getString("Name"));

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}
}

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
 * Lists locations the user has not subscribed to, leaving out location types named in a resource
 * array. dataItems outlives the view, so the API is fetched only once per fragment instance.
 */
public class AddSchoolFragment extends TitledFragment {

	private ArrayList<JSONObject> dataItems;
	private View view;

	/**
	 * Update the list view with data.
	 */
	private void setAdapter() {
		JSONArrayListAdapter listAdapter = new SchoolListAdapter();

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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		//Load the layout
		view = inflater.inflate(R.layout.fragments_add_school, container, false);		

		//Populate the list with the location items
		if (dataItems == null) {
			//Show a "loading" dialog while getting the data
			getTabsActivity().showProgressBar();

			//Fetch data from the API
			new UpdateLocationInfo().execute(getActivity());
		} else {
			// When the view is recreated, the cached items are checked again against a fresh read
			// of "subscribedSchools", so newly subscribed locations drop out. Hidden types were
			// already removed at fetch time.
			filterSavedItems();
			setAdapter();
		}

		return view;
	}

	/**
	 * Filter out items that have already been subscribed to.
	 */
	private void filterSavedItems () {
		ArrayList<String> savedItems = StringArraySerializer.readStringArrayFromFile("subscribedSchools", getActivity().getBaseContext());

		@SuppressWarnings("unchecked")
		ArrayList<JSONObject> dataItemsClone = (ArrayList<JSONObject>)dataItems.clone();
		try {
			for (JSONObject item : dataItemsClone) {
				// Subscriptions are matched on LocationId as a string.
				if (savedItems.contains(item.getString("LocationId"))) {
					dataItems.remove(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Check if a given item's location type is one explicitly hidden in the add list.
	 * @param hiddenTypes A list of location type IDs.
	 * @param item The location that needs to be checked for inclusion in the list of hidden types.
	 * @return boolean true if the item's type is explicitly hidden.
	 * @throws JSONException If the item doesn't contain a 'LocationTypeId' parameter, this may be thrown.
	 */
	private boolean isHiddenType(int[] hiddenTypes, JSONObject item) throws JSONException {
		// This is a linear scan. An empty hiddenTypes array always gives false. For example, with
		// types {3, 7}, an item of type 7 matches and one of type 5 does not.
		boolean match = false;

		// A missing or non-integer LocationTypeId throws here. onPostExecute then leaves that item
		// out of the list.
		int locationType = item.getInt("LocationTypeId");
		for (int i : hiddenTypes) {
			if (locationType == i) {
				match = true;
				break;
			}
		}

		return match;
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
			TitledFragment detailsFragment = new ManageSchoolFragment();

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
				view.findViewById(R.id.please_select_text).setVisibility(View.GONE);
			} else {
				getTabsActivity().getCurrentTab().navigateTo(detailsFragment);
			}
		}
	}

	/**
	 * An asynchronous task for retrieving location info from the API
	 *
	 */
	private class UpdateLocationInfo extends AsyncTask<Activity, Integer, JSONArray> {

		// Kept from the start: Back may detach this fragment before the fetch runs or ends.
		private final TabsActivity tabsActivity = getTabsActivity();

		@Override
		protected JSONArray doInBackground(Activity... params) {
			String clientID = params[0].getString(R.string.client_id);
			String dataURL = params[0].getString(R.string.api_base_url) + "/locations/client/" + clientID + "/entries";

			// params[0] is the activity passed to execute() in onCreateView.
			return RestClient.get(dataURL, params[0]);
		}

		@Override
		protected void onPostExecute(JSONArray jsonArray) {
			try {
				// Any exception in this block is only logged. The steps after it, including hiding
				// the progress bar, then do not run.
				int[] hiddenLocationTypes = tabsActivity.getResources().getIntArray(R.array.location_types_hidden_from_school_list);

				ArrayList<String> savedItems = StringArraySerializer.readStringArrayFromFile("subscribedSchools", tabsActivity.getBaseContext());

				dataItems = new ArrayList<JSONObject>();

				for (int index = 0; index < jsonArray.length(); index++) {
					// An item that throws, one without a LocationTypeId for example, is left out
					// and the rest are still listed.
					try {
						JSONObject item = jsonArray.getJSONObject(index);
						//Don't add location items to the list that are explicitly hidden.
						boolean isHiddenType = isHiddenType(hiddenLocationTypes, item);
						boolean isSaved = savedItems.contains(item.getString("LocationId"));
						// An item is kept only when its type is not hidden and it is not already
						// subscribed.
						if (!isHiddenType && !isSaved) {
							dataItems.add(item);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				//Sort the items by school name
				Collections.sort(dataItems, new JSONComparator("Name"));

				setAdapter();

				//Hide the progress bar
				tabsActivity.hideProgressBar();


			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

	}

	/**
	 * Each row shows only the location's Name.
	 */
	private class SchoolListAdapter extends JSONArrayListAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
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

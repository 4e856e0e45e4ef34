/*
 * Shows the user's subscribed schools as a sorted list, with an add button that opens
 * AddSchoolFragment and row taps that open ManageSchoolFragment. onCreateView reads from files the
 * subscribed location IDs and the IDs that have saved push settings. It then either fetches all
 * client locations in the background with UpdateLocationInfo or, when locations was filled during
 * an earlier view, rebuilds the rows at once. updateSavedItems keeps only the subscribed locations
 * and writes each one's full JSON into a hidden text view on its row. The item click handler reads
 * that JSON back to build the detail fragment's arguments and title.
 */
package com.tellaza.lighthouse.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.util.RestClient;
import com.tellaza.lighthouse.util.StringArraySerializer;
import com.tellaza.lighthouse.util.comparators.JSONComparator;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySchoolsFragment extends TitledFragment {

    /**
     * Every location returned for the client, in server order; it stays set while this fragment
     * instance lives, so a recreated view skips the network fetch.
     */
    private ArrayList<JSONObject> locations;
    /**
     * LocationId strings the user subscribed to, read again from file on every onCreateView.
     */
    private ArrayList<String> savedSchools;
    /**
     * LocationId strings whose rows show the sub-text line, also read again from file on every
     * onCreateView.
     */
    private ArrayList<String> savedLocationPushes;
    /**
     * Optional replacement for the default row click handler; it is read only while rows are being
     * built, so it must be set before the rows are drawn to take effect.
     */
    private View.OnClickListener itemClickListener;
    private View view;

    public void setClickListener(View.OnClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragments_my_schools,
                                 container, false);
        assert view != null;

        // add school handler
        ImageView imageView = (ImageView) view
                                          .findViewById(R.id.add_school_button);

        imageView.setOnClickListener(new addClickHandler());

        // Both lists are read before any row is built, because updateSavedItems calls contains on
        // them whether it runs directly below or from the background task's completion.
        savedSchools = StringArraySerializer.readStringArrayFromFile("subscribedSchools",
                                                                     getActivity().getBaseContext());

        savedLocationPushes = StringArraySerializer.readStringArrayFromFile("savedLocationPushes",
                                                                            getActivity().getBaseContext());

        // On the first view of this instance, show the progress bar and fetch; onPostExecute fills
        // locations, draws the rows and hides the bar.
        if (locations == null) {
            getTabsActivity().showProgressBar();

            new UpdateLocationInfo().execute(getActivity());
        } else {
            this.updateSavedItems();
        }

        return view;
    }

    /**
     * Filters locations down to the subscribed ones, sorts them with a JSONComparator on the Name
     * key and rebuilds the schools_list rows, or shows the no_items view when none match. For
     * example, three locations of which two are subscribed yield two rows, and the third is
     * dropped.
     */
    private void updateSavedItems() {
        try {
            ArrayList<JSONObject> dataItems = new ArrayList<>();

            for (JSONObject item : locations) {
                boolean isSaved = savedSchools.contains(item.getString("LocationId"));

                if (isSaved) {
                    dataItems.add(item);
                }
            }

            Collections.sort(dataItems, new JSONComparator("Name"));

            View noItemsView = view.findViewById(R.id.no_items);

            if (dataItems.size() < 1) {
                noItemsView.setVisibility(View.VISIBLE);
            } else {
                noItemsView.setVisibility(View.GONE);

                // find the LinearLayout "list" in the View
                LinearLayout list = (LinearLayout) view
                                                  .findViewById(R.id.schools_list);

                // The list is cleared first so that a second call does not stack new rows under
                // the old ones.
                list.removeAllViews();

                // get a LayoutInflator
                LayoutInflater inflater = (LayoutInflater) getActivity()
                                                              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // iterate through all the JSON objects in the list
                for (JSONObject item : dataItems) {
                    // create a simple list view item from the custom XML file
                    View convertView = inflater.inflate(R.layout.listview_item_simple_item,
                                                        null, true);

                    assert convertView != null;

                    // grab the text view in the custom XML item view
                    TextView itemText = (TextView) convertView
                                                   .findViewById(R.id.item_text);

                    // set the text view to the data item name
                    itemText.setText(item.getString("Name"));

                    // Locations with a saved push setting show the sub-text line and all others
                    // hide it, so a reused layout default never decides.
                    if (savedLocationPushes.contains(item.getString("LocationId"))) {
                        TextView itemSubText = (TextView) convertView
                                                          .findViewById(R.id.item_subtext);
                        itemSubText.setVisibility(View.VISIBLE);
                    } else {
                        TextView itemSubText = (TextView) convertView
                                                          .findViewById(R.id.item_subtext);
                        itemSubText.setVisibility(View.GONE);
                    }

                    TextView hiddenJSON = (TextView) convertView
                                                     .findViewById(R.id.hiddenJSON);

                    // The whole location JSON is stored on the row so a click handler can rebuild
                    // it from the tapped view alone, with no index into dataItems.
                    hiddenJSON.setText(item.toString());

                    // set the click handler for this item view
                    if (itemClickListener != null) {
                        convertView.setOnClickListener(itemClickListener);
                    } else {
                        convertView.setOnClickListener(new itemClickHandler());
                    }

                    // add the new view to the list
                    list.addView(convertView);
                }
            }
        } catch (JSONException ex) {
            // A missing LocationId or Name ends the loop here; any rows already added stay on
            // screen.
            ex.printStackTrace();
        }
    }

    /**
     * onClick event handler for the add button
     *
     * This will launch the AddSchoolFragment
     */
    private class addClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            getTabsActivity().getCurrentTab()
                             .navigateTo(new AddSchoolFragment());
        }
    }

    /**
     * onClick event handler for a list item
     *
     * This will launch the ManageSchoolFragment for the list item that was
     * selected
     */
    private class itemClickHandler implements View.OnClickListener {
        /**
         * Passes the row's JSON as the dataItem argument, and its Name as the title, to a new
         * ManageSchoolFragment.
         */
        @Override
        public void onClick(View v) {
            // find the hidden JSON data for the selected row
            TextView hidden = (TextView) v.findViewById(R.id.hiddenJSON);

            // populate the arguments bundle with the hidden data
            Bundle bundle = new Bundle();

            bundle.putString("dataItem", (String) hidden.getText());

            // instantiate a new fragment for the details
            TitledFragment detailsFragment = new ManageSchoolFragment();

            detailsFragment.setArguments(bundle);

            // If the JSON cannot be parsed the fragment still opens, but without a title.
            try {
                detailsFragment.setTitle(new JSONObject((String) hidden
                                                         .getText()).getString("Name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The configuration string resource selects the layout: on "tablet" the details go
            // into the parent fragment's side pane and the placeholder text is hidden, otherwise
            // the current tab pushes the fragment.
            if (getString(R.string.configuration).compareTo("tablet") == 0) {
                FragmentTransaction fragmentTransaction = getParentFragment()
                              .getChildFragmentManager().beginTransaction();

                fragmentTransaction
                .replace(R.id.settings_details_pane, detailsFragment);

                fragmentTransaction
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();

                // remove the please select text
                getTabsActivity().findViewById(R.id.please_select_text)
                .setVisibility(View.GONE);
            } else {
                // move to the fragment selected
                getTabsActivity().getCurrentTab().navigateTo(detailsFragment);
            }
        }
    }

    /**
     * Fetches every location entry for the configured client from the REST API, off the UI thread.
     */
    private class UpdateLocationInfo extends AsyncTask<Activity, Integer, JSONArray> {

        @Override
        protected JSONArray doInBackground(Activity... params) {
            String dataURL = getString(R.string.api_base_url) +
                             "/locations/client/" +
                             getString(R.string.client_id) +
                             "/entries";
            // params[0] is the activity passed to execute in onCreateView, which is handed on to
            // RestClient.
            return RestClient.get(dataURL, params[0]);
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            try {
                // A fresh list replaces any earlier one, so entries never pile up across fetches.
                locations = new ArrayList<>();

                for (int i = 0; i < result.length(); i++) {
                    locations.add(result.getJSONObject(i));
                }

                updateSavedItems();

                getTabsActivity().hideProgressBar();
            } catch (Exception ex) {
                // Any failure, such as an entry that is not an object, is printed and skips the
                // rest of this block, including hiding the progress bar.
                ex.printStackTrace();
            }
        }
    }
}

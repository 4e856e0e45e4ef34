/*
 * Shows the school board members as a list fetched from the web API. onCreateView starts a GetData
 * task while data is still null. That task's onPostExecute decodes each profile's picture into
 * images, removes it from the JSON, stores the rest in data and calls updateViews, which binds
 * ProfilesListAdapter. data and images are filled in the same loop, so index i of each belongs to
 * the same profile. A row click reads the profile id that getView stored in a hidden TextView and
 * opens ProfileDetailsFragment, either in the tablet detail pane or in the current tab.
 */
package com.tellaza.lighthouse.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.custom.listviews.refreshablelist.JSONArrayListAdapter;
import com.tellaza.lighthouse.util.ImageTools;
import com.tellaza.lighthouse.util.LighthouseUI;
import com.tellaza.lighthouse.util.RestClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to display a list of the schoolboard members.
 */
public class SchoolboardFragment extends TitledFragment {

    /**
     * Root of the current layout, replaced on every onCreateView, so updateViews and the click
     * handler look up widgets in the latest inflation.
     */
    private View view;

    private ProfilesListAdapter adapter;

    /**
     * Profiles without their Image field; it stays null until the first fetch is parsed, and
     * onCreateView uses that to choose between fetching and reusing.
     */
    private ArrayList<JSONObject> data;

    /**
     * Decoded pictures, one for each entry in data at the same index; getView reads both lists
     * with the same position.
     */
    private ArrayList<Drawable> images;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragments_schoolboard, container, false);
        assert view != null;

        // The fields outlive the view, so when the view is created again the cached profiles are
        // shown without another request.
        if (data == null) {
            getTabsActivity().showProgressBar();
            new GetData().execute(getTabsActivity());
        }
        else {
            updateViews();
        }

        return view;
    }

    private void updateViews() {
        getTabsActivity().setActionBarTitle(getString(R.string.schoolboard_title));
        setTitle(getString(R.string.schoolboard_title));
        ListView listView = (ListView)view.findViewById(R.id.schoolboard_listview);
        TextView noItemsTV = (TextView)view.findViewById(R.id.no_items);

        // An empty response shows the no_items text instead of the list.
        if (data.size() > 0) {
            adapter = new ProfilesListAdapter();
            adapter.setData(data);
            listView.setVisibility(View.VISIBLE);
            noItemsTV.setVisibility(View.GONE);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new itemClickHandler());
        }
        else {
            listView.setVisibility(View.GONE);
            noItemsTV.setVisibility(View.VISIBLE);
        }
    }

    /** Handles the user clicking on one of the list items. */
    private class itemClickHandler implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            // getView stored the row's ProfileID in this hidden view, so the clicked row itself
            // carries the id passed on below.
            TextView hidden = (TextView)v.findViewById(R.id.hiddenJSON);

                // package the profile id for the next fragment
                Bundle bundle = new Bundle();
                bundle.putString("dataItem", (String)hidden.getText());

                // Examine where the fragment will be displayed, in pane or full screen
                TitledFragment theFragment = new ProfileDetailsFragment();
                theFragment.setArguments(bundle);

                // Only the exact configuration value "tablet" puts the details in the side pane;
                // any other value navigates within the current tab.
                if (getString(R.string.configuration).compareTo("tablet") == 0) {
                    view.findViewById(R.id.please_select_text).setVisibility(View.GONE);
                    // The details pane belongs to the parent fragment, so the parent's child
                    // fragment manager does the replace, not this fragment's own.
                    FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.details_pane, theFragment);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.commit();
                }
                else {
                    getTabsActivity().getCurrentTab().navigateTo(theFragment);
                }
            }
        }

    /** Controls the process of retrieving list values from the web API and
     * parsing the schoolboard profiles.
     */
    private class GetData extends AsyncTask<Activity, Integer, JSONArray> {
        @Override
        protected JSONArray doInBackground(Activity... activity) {
            String dataURL = getString(R.string.api_base_url) +
                    "/profiles/client/" + getString(R.string.client_id) +
                    "/schoolboard/summaries";

            // Runs off the UI thread; the returned array is handed to onPostExecute on the UI
            // thread.
            return RestClient.get(dataURL, activity[0]);
        }

        /** Builds the list data and images after the list values get retrieved.
         * @param jsonArray
         * list of profile list item configured as a JSON array.
         */
        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            try {
                // Fresh lists on each run, so a repeated fetch replaces the earlier profiles
                // instead of appending to them.
                data = new ArrayList<JSONObject>();
                images = new ArrayList<Drawable>();
                for (int ii = 0; ii < jsonArray.length(); ii++) {
                    JSONObject dataObject = jsonArray.getJSONObject(ii);

                    String imgString = dataObject.getString("Image");
                    // A missing or empty picture falls back to the ic_landing_student drawable, so
                    // images gains exactly one entry for each profile added to data.
                    if (LighthouseUI.isNotNullOrEmptyString(imgString)) {
                        Bitmap bmp = ImageTools.parseBitmapFromAPI(imgString);
                        BitmapDrawable bmpd = new BitmapDrawable(getTabsActivity().getResources(), bmp);
                        images.add(bmpd);
                    }
                    else {
                        images.add(getTabsActivity().getResources().getDrawable(R.drawable.ic_landing_student));
                    }
                    // the picture is kept in the images list, so drop it from the item
                    dataObject.remove("Image");
                    data.add(dataObject);
                }

                // A JSONException thrown partway through the loop skips this call; data then holds
                // the profiles parsed so far and is shown on the next onCreateView.
                updateViews();

            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached both after success and after a caught JSONException, so the progress bar
            // shown in onCreateView is hidden either way.
            getTabsActivity().hideProgressBar();
        }
    }

    /** Used to convert a collection of JSON defined web values into the
     * list of profile items that need to be displayed on the screen.
     */
    private class ProfilesListAdapter extends JSONArrayListAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is offered; a recycled row has each of
            // its fields overwritten below.
            if (convertView == null) {
                assert parent.getContext() != null;
                LayoutInflater inflater =
                        LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.listview_item_profile, parent, false);
            }

            try {
                JSONObject item = data.get(position);
                assert convertView != null;
                TextView nameView = (TextView) convertView.findViewById(R.id.list_item_headline);
                nameView.setText(LighthouseUI.getDisplayableString(item.getString("Name")));
                TextView titleView = (TextView) convertView.findViewById(R.id.list_item_text);
                titleView.setText(LighthouseUI.getDisplayableString(item.getString("Title")));
                ImageView imageView = (ImageView)convertView.findViewById(R.id.icon_list_item_icon);
                // The same position indexes images and data, which relies on onPostExecute filling
                // both lists together.
                imageView.setImageDrawable(images.get(position));
                // hide the profile id
                TextView hiddenData = (TextView)convertView.findViewById(R.id.hiddenJSON);
                hiddenData.setText(item.getString("ProfileID"));

            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }
}

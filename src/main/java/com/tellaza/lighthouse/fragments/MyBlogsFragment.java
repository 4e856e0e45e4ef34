/*
 * Lists the blogs the user subscribed to and opens a management screen for any of them.
 * UpdateBlogInfo fetches every feeder with entries once, and updateSavedItems keeps only those
 * whose FeederId is in the "subscribedBlogs" file, sorts them by Name and inflates one row each
 * into a LinearLayout. Each row carries its blog JSON in a hidden TextView, which the click
 * handler passes on to ManageBlogFragment. That fragment opens in the settings details pane when
 * the configuration resource says "tablet", and through the tab's navigation otherwise. The saved
 * list is reread on every onCreateView, so changes made in ManageBlogFragment appear when this
 * screen is rebuilt.
 */
package com.tellaza.lighthouse.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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

public class MyBlogsFragment extends TitledFragment {
    private View view;
    private ArrayList<String> savedBlogs;
    private ArrayList<JSONObject> blogs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragments_my_blogs, null, false);

        assert view != null;
        ImageView imageView = (ImageView) view.findViewById(R.id.add_blog_button);
        imageView.setOnClickListener(new addClickHandler());

        // Reread each time the view is created, so returning from ManageBlogFragment reflects the
        // latest subscriptions.
        savedBlogs = StringArraySerializer.readStringArrayFromFile("subscribedBlogs", getActivity().getBaseContext());

        // The feeder list is fetched only the first time. Later view creations filter the cached
        // blogs with the freshly read saved list.
        if (blogs == null) {
            new UpdateBlogInfo().execute(getActivity());
        } else {
            updateSavedItems();
        }

        return view;
    }

    private void updateSavedItems() {
        try {
            ArrayList<JSONObject> dataItems = new ArrayList<JSONObject>();
            for (JSONObject item : blogs) {
                // A blog is shown only when its FeederId appears in the saved list. The list's
                // order does not matter because rows are sorted by Name.
                boolean isSaved = savedBlogs.contains(item.getString("FeederId"));

                if (isSaved) {
                    dataItems.add(item);
                }
            }

            Collections.sort(dataItems, new JSONComparator("Name"));

            View noItemsView = view.findViewById(R.id.no_items);

            // With no saved blogs only the placeholder is made visible.
            if (dataItems.size() < 1) {
                noItemsView.setVisibility(View.VISIBLE);
            } else {
                noItemsView.setVisibility(View.GONE);
                LinearLayout list = (LinearLayout) view.findViewById(R.id.blogs_list);
                // Clearing first keeps repeated calls from stacking duplicate rows.
                list.removeAllViews();
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                for (JSONObject item : dataItems) {
                    View itemView = inflater.inflate(R.layout.listview_item_simple_item, null, true);
                    assert itemView != null;
                    TextView titleView = (TextView) itemView.findViewById(R.id.item_text);

                    titleView.setText(item.getString("Name"));

                    TextView hiddenJSON = (TextView) itemView.findViewById(R.id.hiddenJSON);
                    // The full JSON rides along in an invisible view so the click handler can
                    // build the "dataItem" argument without any index lookup.
                    hiddenJSON.setText(item.toString());
                    itemView.setOnClickListener(new itemClickHandler());

                    list.addView(itemView);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private class addClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            getTabsActivity().getCurrentTab().navigateTo(new AddBlogFragment());
        }
    }

    private class itemClickHandler implements View.OnClickListener {
        public void onClick(View view) {
            TextView hidden = (TextView) view.findViewById(R.id.hiddenJSON);
            Bundle bundle = new Bundle();
            bundle.putString("dataItem", (String) hidden.getText());
            TitledFragment detailsFragment = new ManageBlogFragment();
            detailsFragment.setArguments(bundle);

            // The configuration string resource chooses the layout. "tablet" replaces the details
            // pane inside the parent fragment, and anything else navigates within the current tab.
            if (getString(R.string.configuration).compareTo("tablet") == 0) {

                FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.settings_details_pane, detailsFragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
                // Hides the placeholder text in the details pane once a blog's details are shown.
                getTabsActivity().findViewById(R.id.please_select_text).setVisibility(View.GONE);
            } else {
                getTabsActivity().getCurrentTab().navigateTo(detailsFragment);
            }
        }
    }

    private class UpdateBlogInfo extends AsyncTask<Activity, Integer, JSONArray> {
        @Override
        protected JSONArray doInBackground(Activity... params) {
            // Requests base/feeders/client/{client id}/entries, which returns every feeder before
            // filtering by subscription.
            String dataURL = getString(R.string.api_base_url) + "/feeders/client/" + getString(R.string.client_id) + "/entries";

            return RestClient.get(dataURL, params[0]);
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            try {
                // blogs is non-null from here on even if reading result throws, so onCreateView won't
                // fetch again.
                blogs = new ArrayList<JSONObject>();
                for (int i = 0; i < result.length(); i++) {
                    blogs.add(result.getJSONObject(i));
                }

                // Runs only after blogs is filled, because updateSavedItems iterates it. Any
                // exception, including a null result, is caught and leaves the list empty.
                updateSavedItems();
                getTabsActivity().hideProgressBar();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}

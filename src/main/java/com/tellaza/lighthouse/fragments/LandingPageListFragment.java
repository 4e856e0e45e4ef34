/*
 * Builds the home screen's feed list, which mixes location notifications, news items and blog
 * entries from several endpoints, and adds a footer of buttons that switch to the district, school
 * and student tabs. The adapter's getData gathers the items in the background, and isNotDismissed
 * filters them against id lists kept in local files. getView draws each row according to the kind
 * of id it carries, and dismissItem writes newly dismissed ids back to those files. An item's kind
 * is decided by which key it has, checked in the order FeederInfoId, NotificationId, NewsId. After
 * a refresh or an item tap, the home tab's badge is set from the number of rows in the list.
 */
package com.tellaza.lighthouse.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellaza.lighthouse.LighthouseApp;
import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.custom.listviews.refreshablelist.RefreshableListBaseAdapter;
import com.tellaza.lighthouse.custom.listviews.refreshablelist.RefreshableListView;
import com.tellaza.lighthouse.tabs.TabIcon;
import com.tellaza.lighthouse.tabs.TabsActivity;
import com.tellaza.lighthouse.util.DateTools;
import com.tellaza.lighthouse.util.RestClient;
import com.tellaza.lighthouse.util.StringArraySerializer;
import com.tellaza.lighthouse.util.comparators.DateComparator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LandingPageListFragment extends RefreshableListView {

    /**
     * Set only when the view is first built. UpdateHomeIconBadge reads it and allows for the
     * footer added to it.
     */
    private ListView listView;

    /**
     * Ids the user dismissed, one list per feed kind. They are loaded from files on each
     * onCreateView and saved again by dismissItem.
     */
    private ArrayList<String> dismissedBuzz;
    private ArrayList<String> dismissedBlogs;
    private ArrayList<String> dismissedNotifications;

    /**
     * Ids already read, loaded here only; isNotDismissed hides blog and news items found in them.
     * Notifications have no read list.
     */
    private ArrayList<String> readBuzz;
    private ArrayList<String> readBlogs;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The lists are read again every time the view is created, not only when the fragment is
        // first made, so they match the files as they stand at that moment.
        dismissedBuzz = StringArraySerializer.readStringArrayFromFile("buzzDismissedItems", getActivity().getBaseContext());
        readBuzz = StringArraySerializer.readStringArrayFromFile("buzzReadItems", getActivity().getBaseContext());

        dismissedBlogs = StringArraySerializer.readStringArrayFromFile("blogsDismissedItems", getActivity().getBaseContext());
        readBlogs = StringArraySerializer.readStringArrayFromFile("blogsReadItems", getActivity().getBaseContext());

        dismissedNotifications = StringArraySerializer.readStringArrayFromFile("notificationsDismissedItems", getActivity().getBaseContext());

        disableTabletMode = true;

        setTitle(getString(R.string.app_name));

        RefreshableListBaseAdapter listAdapter = new refreshableListAdapter();

        // A view kept from an earlier creation is still attached to its old parent. A view can
        // have only one parent, so it is removed before being returned for the new container. Its
        // footer, list and adapter are kept as they were.
        if(view != null) {
            ViewGroup vg = (ViewGroup)(view.getParent());
            assert vg != null;
            vg.removeView(view);
        } else {
            // The base class builds the list view from this adapter and a DateComparator.
            view = super.onCreateView(inflater, container, new DateComparator(), listAdapter);

            View footer = inflater.inflate(R.layout.listview_footer_landing, null);
            assert footer != null;

            LinearLayout district = (LinearLayout) footer.findViewById(R.id.landing_district_button);
            // The footer buttons switch the activity to tabs 1, 2 and 3. The student button is
            // shown and wired only when the StudentTab module is enabled, and is hidden otherwise.
            district.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((TabsActivity)getActivity()).setCurrentTab(1);
                }
            });

            LinearLayout school = (LinearLayout) footer.findViewById(R.id.landing_school_button);
            school.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((TabsActivity)getActivity()).setCurrentTab(2);
                }
            });

            LighthouseApp lighthouseApp = (LighthouseApp) getActivity().getApplication();
            LinearLayout student = (LinearLayout) footer.findViewById(R.id.landing_student_button);
            if(lighthouseApp.getModuleConfigurations().isEnabled("StudentTab")) {
                student.setVisibility(View.VISIBLE);
                student.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((TabsActivity) getActivity()).setCurrentTab(3);
                    }
                });
            } else {
                student.setVisibility(View.GONE);
            }

            listView = (ListView) view.findViewById(R.id.list_view);
            // The footer sits after the feed rows and counts as one row in the list's item count.
            listView.addFooterView(footer);
        }
        return view;
    }

    /**
     * Returns a new array holding arr1's items followed by arr2's. If either input is null the
     * result is empty, so the other array's items are dropped too; for example, 3 notifications
     * and a null news result give 0 items.
     */
    private JSONArray concatArray(JSONArray arr1, JSONArray arr2) throws JSONException {
        JSONArray result;
        if(arr1 != null && arr2 != null) {
            result = new JSONArray();
            for (int i = 0; i < arr1.length(); i++) {
                result.put(arr1.get(i));
            }
            for (int i = 0; i < arr2.length(); i++) {
                result.put(arr2.get(i));
            }
        } else {
           result = new JSONArray();
        }

        return result;
    }

    /**
     * Sets the home tab's badge to the list's row count minus one for the footer. For example, 4
     * feed rows plus the footer give a count of 5 and the badge "4". Does nothing when there is no
     * TabsActivity.
     */
    public void UpdateHomeIconBadge(){
        TabsActivity tabsAct = getTabsActivity();
        if(tabsAct != null) {
            String unreadItemCount = String.valueOf(listView.getCount() - 1);
            TabIcon tabIcon = tabsAct.getTabIconAt(0);
            tabIcon.setBadge(unreadItemCount);
        }
    }

    /**
     * Supplies, filters, draws and dismisses the landing page items on behalf of the refreshable
     * list base class.
     */
    private class refreshableListAdapter extends RefreshableListBaseAdapter {

        // Kept from the start: getData runs in the background, where the app may have been left
        // and this fragment detached by the time it reads its strings and files.
        private final TabsActivity tabsActivity = getTabsActivity();

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                // data is the base adapter's item list. A convertView passed in by the list is
                // reused, so only its child views are refilled.
                JSONObject item = data.get(position);
                if(convertView == null) {
                    assert parent.getContext() != null;
                    convertView = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.listview_item_feed, parent, false);
                }
                assert convertView != null;
                TextView dateView = (TextView) convertView.findViewById(R.id.feed_list_item_date);
                TextView titleView = (TextView) convertView.findViewById(R.id.feed_list_item_headline);
                TextView summaryView = (TextView) convertView.findViewById(R.id.feed_list_item_text);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.icon_list_item_icon);

                // Blog rows show the entry's link as their summary text. Html.fromHtml turns
                // markup and entities in each string into plain text.
                if(item.has("FeederInfoId")) {
                    dateView.setText(DateTools.getPrettyDateFromMSDateTime(item.getString("DisplayDate")));
                    String txt = Html.fromHtml(item.getString("DisplayTitle")).toString();
                    titleView.setText(txt);
                    String summaryText = Html.fromHtml(item.getString("FeederInfoLink")).toString();
                    summaryView.setText(summaryText);
                    imageView.setImageResource(R.drawable.iconlist_blog);
                } else if(item.has("NotificationId")) {
                    dateView.setText(DateTools.getPrettyDateFromMSDateTime(item.getString("Date")));
                    String txt = Html.fromHtml(item.getString("Title")).toString();
                    titleView.setText(txt);
                    String summaryText = Html.fromHtml(item.getString("Summary")).toString();
                    summaryView.setText(summaryText);
                    imageView.setImageResource(R.drawable.iconlist_notifications);
                } else if(item.has("NewsId")) {
                    dateView.setText(DateTools.getPrettyDateFromMSDateTime(item.getString("Date")));
                    String txt = Html.fromHtml(item.getString("Title")).toString();
                    titleView.setText(txt);
                    String summaryText = Html.fromHtml(item.getString("SummaryText")).toString();
                    summaryView.setText(summaryText);
                    imageView.setImageResource(R.drawable.iconlist_buzz);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        @Override
        public JSONArray getData() {
            LighthouseApp lighthouseApp = (LighthouseApp) tabsActivity.getApplication();

            // Load location pushes
            String url = tabsActivity.getString(R.string.api_base_url) + "/notifications/client/" +
                    tabsActivity.getString(R.string.client_id) + "/active/";

            ArrayList<String> subscribedLocationPushes = StringArraySerializer.readStringArrayFromFile(
                    "savedLocationPushes", tabsActivity.getBaseContext());


            // Saved location push ids are sent as a JSON array body. With none saved, no request
            // is made and the notification part stays empty.
            JSONArray subscribedLocationPushArgs = new JSONArray(subscribedLocationPushes);

            JSONArray items = new JSONArray();
            if(subscribedLocationPushArgs.length() > 0)
                items = RestClient.post(url, subscribedLocationPushArgs.toString(), tabsActivity);

            // News and blogs are requested only when the combined feed module is enabled;
            // otherwise only the notifications are returned.
            if(lighthouseApp.getModuleConfigurations().isEnabled("LandingPageCombinedFeed")) {
                ArrayList<String> subscribedLocations = StringArraySerializer.readStringArrayFromFile("subscribedSchools", tabsActivity.getBaseContext());
                // The client's own location is added to the saved schools, so the news request is
                // made even when no school is saved.
                subscribedLocations.add(lighthouseApp.getClientLocationId());

                url = tabsActivity.getString(R.string.api_base_url) + "/combinedfeeds/news/client/" + tabsActivity.getString(R.string.client_id) + "/active/";
                JSONArray subscribedLocationArgs = new JSONArray(subscribedLocations);
                JSONArray buzzItems = RestClient.post(url, subscribedLocationArgs.toString(), tabsActivity);

                try {
                    items = concatArray(items, buzzItems);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Blogs also need their own module enabled and at least one saved blog id.
                if(lighthouseApp.getModuleConfigurations().isEnabled("Blogs")) {
                    url = tabsActivity.getString(R.string.api_base_url) + "/combinedfeeds/feederinfos/client/" + tabsActivity.getString(R.string.client_id) + "/entries/ids";
                    ArrayList<String> savedBlogs = StringArraySerializer.readStringArrayFromFile("subscribedBlogs",tabsActivity.getBaseContext());
                    JSONArray blogsArgs = new JSONArray(savedBlogs);
                    if(blogsArgs.length() > 0) {
                        JSONArray blogItems = RestClient.post(url, blogsArgs.toString(), tabsActivity);
                        try {
                            items = concatArray(items, blogItems);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return items;
        }

        @Override
        public String getDetailsFragmentName(JSONObject item) {
            String fragmentName = null;
            if(item.has("FeederInfoId")) {
                try {
                    String url = getString(R.string.api_base_url) + "/combinedfeeds/feederinfos/client/" +
                            getString(R.string.client_id) + "/entries/" + item.getString("FeederInfoId");
                    new PostAnalytics().execute(url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                fragmentName = "com.tellaza.lighthouse.fragments.BlogDetailsFragment";
            } else if(item.has("NotificationId")) {
                fragmentName = null; // Notifications open no details fragment
            } else if(item.has("NewsId")) {
                try {
                    String url = getString(R.string.api_base_url) + "/combinedfeeds/news/client/" +
                            getString(R.string.client_id) + "/entries/" + item.getString("NewsId");
                    new PostAnalytics().execute(url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                fragmentName = "com.tellaza.lighthouse.fragments.BuzzDetailsFragment";
            }

            return fragmentName;
        }

        @Override
        public boolean isNotDismissed(JSONObject item) {
            try {
                if (item.has("FeederInfoId")) {
                    return !(dismissedBlogs.contains(item.getString("FeederInfoId")) ||
                            readBlogs.contains(item.getString("FeederInfoId")));
                } else if (item.has("NotificationId")) {
                    return !dismissedNotifications.contains(item.getString("NotificationId"));
                } else if (item.has("NewsId")) {
                    return !(dismissedBuzz.contains(item.getString("NewsId")) ||
                            readBuzz.contains(item.getString("NewsId")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public void dismissItem(JSONObject item) {
            try {
                if (item.has("FeederInfoId")) {
                    dismissedBlogs.add(item.getString("FeederInfoId"));
                    StringArraySerializer.writeStringArrayToFile(dismissedBlogs, "blogsDismissedItems", getActivity().getBaseContext());
                } else if (item.has("NotificationId")) {
                    dismissedNotifications.add(item.getString("NotificationId"));
                    StringArraySerializer.writeStringArrayToFile(dismissedNotifications, "notificationsDismissedItems", getActivity().getBaseContext());
                } else if (item.has("NewsId")) {
                    dismissedBuzz.add(item.getString("NewsId"));
                    StringArraySerializer.writeStringArrayToFile(dismissedBuzz, "buzzDismissedItems", getActivity().getBaseContext());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRefreshFinish(){
            UpdateHomeIconBadge();
        }

        /**
         * Removes the tapped item from the list, then recounts the badge so it matches the
         * remaining rows.
         */
        @Override
        public void onItemClickFinished(View view, JSONObject item){
            removeItem(item);
            UpdateHomeIconBadge();
        }
    }

    /**
     * Sends an empty POST to the URL given as the first execute argument. No onPostExecute is
     * defined, so the returned array is not used.
     */
    private class PostAnalytics extends AsyncTask<String, Integer, JSONArray> {
        @Override
        protected JSONArray doInBackground(String... params) {
            String url = params[0];
            return RestClient.post(url, "", getActivity());
        }
    }
}

/*
 * Loads the upcoming lunch menu for the current student's location, groups it by month and shows
 * one month at a time in an indexed list with previous and next buttons. GetDetails fetches the
 * JSON array in the background, then its onPostExecute fills lunchData and availableMonths, adds a
 * date-only divider entry for each distinct day and calls updateViews. updateViews reads
 * selectedMonth to choose the month to show, and the two click listeners move that index and call
 * updateViews again. A fetch starts from onCreateView when no data is loaded and this tab is
 * current, and again each time handleRegainsVisibility runs.
 */
package com.tellaza.lighthouse.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.custom.listviews.indexedlist.IJSONItemIndexBuilder;
import com.tellaza.lighthouse.custom.listviews.indexedlist.JSONIndexedAdapter;
import com.tellaza.lighthouse.tabs.StudentFragment;
import com.tellaza.lighthouse.util.DateTools;
import com.tellaza.lighthouse.util.RestClient;
import com.tellaza.lighthouse.util.comparators.MenuItemComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LunchMenuFragment extends TitledFragment {

    /**
     * Month keys of lunchData in ascending order. selectedMonth indexes this list; it is not
     * itself a month key.
     */
    private ArrayList<Integer> availableMonths;
    /**
     * Month key to that month's entries, meaning menu items plus the divider objects added in
     * onPostExecute. It stays null until a fetch returns a non-empty array.
     */
    private HashMap<Integer, ArrayList<JSONObject>> lunchData;
    private int selectedMonth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(getString(R.string.lunch_menu_title));
        view = inflater.inflate(R.layout.fragments_lunch_menu, container, false);
        // The fetch runs only when nothing is cached and this fragment's parent is the visible
        // tab. Otherwise the inflated view is returned without a request.
        if (lunchData == null && getTabsActivity().getCurrentTab() == getParentFragment()) {
            getTabsActivity().showProgressBar();
            new GetDetails().execute(getTabsActivity());
        }
        return view;
    }

    private class GetDetails extends AsyncTask<Activity, Integer, JSONArray> {

        @Override
        protected JSONArray doInBackground(Activity... params) {
            // Student data comes from the current tab cast to StudentFragment. If LocationId is
            // missing, locationId stays "" and the URL gets an empty location segment.
            StudentFragment studentFragment = (StudentFragment) LunchMenuFragment.this.getTabsActivity().getCurrentTab();
            JSONObject student = studentFragment.getStudentData();
            String locationId = "";
            try {
                locationId = student.getString("LocationId");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            String today = DateTools.getRequestReadyDate(new Date());

            // Builds base/lunchmenus/client/{client id}/location/{locationId}/date/{today}/future,
            // so only today's and later menus are requested.
            String dataURL = getString(R.string.api_base_url) + "/lunchmenus/client/" + getString(R.string.client_id) + "/location/" + locationId +
                    "/date/" + today + "/future";

            return RestClient.get(dataURL, params[0]);
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            try {

                // An empty array leaves lunchData as it was, either null or the previous data. A
                // null result throws NullPointerException, which is caught below, and the view
                // still updates.
                if (result.length() > 0) {
                    lunchData = new HashMap<Integer, ArrayList<JSONObject>>();

                    for (int i = 0; i < result.length(); i++) {
                        JSONObject item = result.getJSONObject(i);

                        // Items are grouped under the month key that DateTools derives from each
                        // MenuDate.
                        Integer monthIndex = DateTools.getMonthIndexFromMSDateTime(item.getString("MenuDate"));
                        ArrayList<JSONObject> menuItems;
                        if (lunchData.containsKey(monthIndex)) {
                            menuItems = lunchData.get(monthIndex);
                        } else {
                            menuItems = new ArrayList<JSONObject>();
                        }
                        menuItems.add(item);
                        // The put is needed only for a new list; for an existing key it stores the
                        // same list again.
                        lunchData.put(monthIndex, menuItems);
                    }

                    availableMonths = new ArrayList<Integer>(lunchData.keySet());
                    // Months are sorted ascending and selection resets to index 0, the earliest
                    // month, on every successful fetch.
                    Collections.sort(availableMonths);
                    selectedMonth = 0;

                    for (Integer availableMonth : availableMonths) {
                        ArrayList<JSONObject> dataItems = lunchData.get(availableMonth);
                        // Keyed by day string, so several items on the same day give one divider,
                        // which carries the MenuDate of the first item seen that day.
                        HashMap<String, JSONObject> uniqueDaysInMonth = new HashMap<>();

                        // One divider entry (date only, no "MenuItem") per distinct day
                        for (JSONObject object : dataItems) {
                            try {
                                String msdateString = object.getString("MenuDate");
                                String dayString = DateTools.getDayFromMSDateTime(msdateString);
                                if (!uniqueDaysInMonth.containsKey(dayString)) {
                                    JSONObject dividerObject = new JSONObject();
                                    dividerObject.put("MenuDate", msdateString);
                                    uniqueDaysInMonth.put(dayString, dividerObject);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Dividers go into the same list as the items, and MenuItemComparator then
                        // decides where each divider sits among its day's items.
                        dataItems.addAll(uniqueDaysInMonth.values());
                        Collections.sort(dataItems, new MenuItemComparator());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // Runs even after a caught exception, so the no-items view shows when lunchData is
            // still null.
            updateViews();
            getTabsActivity().hideProgressBar();
        }
    }

    private void updateViews() {
        ListView listView = (ListView) view.findViewById(R.id.listview);
        TextView monthNameView = (TextView) view.findViewById(R.id.month_text);
        View prevMonthButton = view.findViewById(R.id.prev_month);
        View nextMonthButton = view.findViewById(R.id.next_month);
        // Both buttons are hidden first, then shown again only when a neighbouring month exists.
        prevMonthButton.setVisibility(View.GONE);
        nextMonthButton.setVisibility(View.GONE);

        View noItemsView = view.findViewById(R.id.no_items);

        if (lunchData != null && lunchData.size() >= 1) {
            noItemsView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            monthNameView.setVisibility(View.VISIBLE);

            // Only the key modulo 100 is passed to getMonthNameFromNumber. For example, a key of
            // 1203 passes 3.
            String selectedMonthName = DateTools.getMonthNameFromNumber(availableMonths.get(selectedMonth) % 100);
            monthNameView.setText(selectedMonthName);

            prevMonthButton.setOnClickListener(new OnPrevMonthClick());
            // With three months, index 0 shows only next, index 1 shows both and index 2 shows
            // only prev.
            if (selectedMonth > 0) {
                prevMonthButton.setVisibility(View.VISIBLE);
            }

            nextMonthButton.setOnClickListener(new OnNextMonthClick());
            if (selectedMonth < availableMonths.size() - 1) {
                nextMonthButton.setVisibility(View.VISIBLE);
            }

            ArrayList<JSONObject> dataItems = lunchData.get(availableMonths.get(selectedMonth));
            // A new adapter is built on every month change. IndexBuilder gives each entry its day
            // string as the index.
            MenuListAdapter adapter = new MenuListAdapter(dataItems, new LunchMenuFragment.IndexBuilder());

            listView.setAdapter(adapter);

            // Only the first month scrolls to today. It selects the first entry whose day string
            // compares greater than or equal to today's day string, or entry 0 if none does.
            if (selectedMonth == 0) {
                try {
                    String todaysDate = DateTools.getDayFromDate(new Date());
                    int selectionIndex = 0;
                    for (int index = 0; index < dataItems.size(); index++) {
                        String current = dataItems.get(index).getString("MenuDate");
                        String currentDateString = DateTools.getDayFromMSDateTime(current);
                        if (todaysDate.compareTo(currentDateString) <= 0) {
                            selectionIndex = index;
                            break;
                        }
                    }

                    listView.setSelection(selectionIndex);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            noItemsView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            monthNameView.setVisibility(View.GONE);
        }

    }

    private class OnPrevMonthClick implements View.OnClickListener {

        public void onClick(View view) {
            // Guard against moving before the first month, even if the button is clicked while it
            // is hidden.
            if (selectedMonth != 0) {
                selectedMonth--;
                updateViews();
            }
        }
    }

    private class OnNextMonthClick implements View.OnClickListener {
        public void onClick(View view) {
            // Guard against moving past the last month in availableMonths.
            if (selectedMonth != availableMonths.size() - 1) {
                selectedMonth++;
                updateViews();
            }
        }
    }

    @Override
    public void handleRegainsVisibility() {
        super.handleRegainsVisibility();
        // Refetches every time the tab becomes visible again, which resets selectedMonth to 0.
        // onPostExecute hides the progress bar even though this path does not show it.
        new GetDetails().execute(getTabsActivity());
    }

    public class MenuListAdapter extends JSONIndexedAdapter {

        public MenuListAdapter(ArrayList<JSONObject> itemList, IJSONItemIndexBuilder ib) {
            super(itemList, ib);
        }

        public View getView(int index, View convertView, ViewGroup parent) {
            // Entries that have MenuItem render as rows. Entries without it are the dividers and
            // show the month and date of MenuDate.
            JSONObject item = getItem(index);
            View menuItem = convertView;
            // One layout holds both the row text and the divider text, and each call switches
            // which one is visible, so recycled views of either kind can be reused.
            if (menuItem == null) {
                assert (parent.getContext() != null);
                menuItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_or_divider, parent, false);
            }
            assert (menuItem != null);
            TextView textView = (TextView) menuItem.findViewById(R.id.item_text);
            TextView dividerTextView = (TextView) menuItem.findViewById(R.id.divider_text);
            try {
                if (item.has("MenuItem")) {
                    textView.setText(item.getString("MenuItem"));
                    textView.setVisibility(View.VISIBLE);
                    dividerTextView.setVisibility(View.GONE);
                } else {
                    dividerTextView.setText(DateTools.getMonthAndDateFromMSDateTime(item.getString("MenuDate")));
                    textView.setVisibility(View.GONE);
                    dividerTextView.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return menuItem;
        }
    }

    private class IndexBuilder implements IJSONItemIndexBuilder {

        /**
         * The index key is the day of MenuDate, so items and their divider share one key. It
         * returns null if MenuDate is missing.
         */
        public String buildIndex(JSONObject item) {
            String cIndex = null;

            try {
                cIndex = DateTools.getDayFromMSDateTime(item.getString("MenuDate"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return cIndex;
        }
    }

}

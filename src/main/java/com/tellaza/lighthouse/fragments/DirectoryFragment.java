/*
 * Shows a searchable, letter-indexed list of directory entries for the location chosen in the
 * parent tab, and opens an entry's details when it is tapped. On first display, onCreateView
 * starts GetDirectorySummaries. Its onPostExecute fills data, sorts it by Name and calls
 * updateDirectoryList, which binds a DirectoryListAdapter, wires the search box to the adapter's
 * filter and switches between the list and the empty view whenever the data changes. Each row
 * carries its whole JSON object in a hidden text view. The click listener passes that JSON to
 * DirectoryInfoFragment, shown in the details pane on a tablet configuration or reached by
 * navigating the current tab otherwise. The handle* action-bar callbacks are forwarded to the
 * details fragment last shown in the pane, if there is one.
 */
package com.tellaza.lighthouse.fragments;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.custom.fonts.EditTextPlus;
import com.tellaza.lighthouse.custom.listviews.indexedlist.FastSearchListView;
import com.tellaza.lighthouse.custom.listviews.indexedlist.IJSONItemIndexBuilder;
import com.tellaza.lighthouse.custom.listviews.indexedlist.JSONIndexedAdapter;
import com.tellaza.lighthouse.tabs.TabFragment;
import com.tellaza.lighthouse.tabs.TabsActivity;
import com.tellaza.lighthouse.util.RestClient;
import com.tellaza.lighthouse.util.comparators.JSONComparator;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryFragment extends TitledFragment
{
    /**
     * Root view inflated in onCreateView. updateDirectoryList, the data observer and the click
     * listener all look up children in it, so it must be set before any of them runs.
     */
    private View view;
    /**
     * Set only on the tablet path of the click listener. It stays null on phones, so the
     * forwarding handle* methods below do nothing there.
     */
    private TitledFragment fragmentInSubView;

    /**
     * Null until the first fetch completes. If onCreateView runs again on the same instance, a
     * non-null list is rebound without a new request.
     */
    private ArrayList<JSONObject> data;
    private DirectoryListAdapter adapter;

    /**
     * Casts the parent fragment to TabFragment, so this fragment must be hosted as a child of a
     * TabFragment. It is called from doInBackground, off the main thread.
     */
    String getLocationId()
    {
        TabFragment parent = (TabFragment) getParentFragment();
        return parent.getCurrentLocation();
    }

    private void updateDirectoryList()
    {
        // A new adapter is built over the current data on each call, with IndexBuilder supplying
        // the index string for each item.
        adapter = new DirectoryListAdapter(data, new IndexBuilder());
        // Runs on every data-set change, including filter results. Because the count is read from
        // the list view, a search with no matches also shows the no_items view.
        adapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                super.onChanged();

                FastSearchListView listView = (FastSearchListView) view.findViewById(R.id.listview);
                View noItemsView = view.findViewById(R.id.no_items);

                if (listView.getCount() < 1)
                {
                    noItemsView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
                else
                {
                    noItemsView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }
        });

        // The same list view the observer looks up; setting the adapter here is what makes its
        // changes reach that observer.
        FastSearchListView listView = (FastSearchListView) view.findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new DirectoryItemClickListener());

        EditTextPlus inputSearch = (EditTextPlus) view.findViewById(R.id.inputSearch);
        // Each keystroke hands the whole current text of the box to the adapter's filter; the
        // filtered result then reaches the observer above.
        inputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3)
            {
                // The adapter is read from the field on each change, so filtering always goes to
                // the adapter bound most recently.
                adapter.getFilter().filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3)
            {
            }

            @Override
            public void afterTextChanged(Editable arg0)
            {
            }
        });

    }

    /**
     * Loads the active directory summaries for the current location. The single Activity argument
     * is passed on to RestClient.
     */
    private class GetDirectorySummaries extends AsyncTask<Activity, Integer, JSONArray>
    {
        // Kept from the start: Back may close this screen before the answer comes.
        private final TabsActivity tabsActivity = getTabsActivity();

        protected JSONArray doInBackground(Activity... activities)
        {
            // Built from string resources and the parent tab's location, in the form base +
            // "/directories/client/" + client id + "/location/" + location id +
            // "/active/summaries/".
            final String dataURL = getString(R.string.api_base_url) + "/directories/client/" +
                    getString(R.string.client_id) + "/location/" + getLocationId() + "/active/summaries/";

            return RestClient.get(dataURL, activities[0]);
        }

        protected void onPostExecute(JSONArray summaries)
        {
            // Nothing is updated once the screen has been closed, but its progress bar is hidden.
            if (getTabsActivity() == null)
            {
                tabsActivity.hideProgressBar();
                return;
            }
            // A fresh list replaces any earlier data. An element that is not a JSON object is
            // logged and skipped, so the list can be shorter than the array.
            data = new ArrayList<JSONObject>();

            for (int i = 0; i < summaries.length(); i++)
            {
                try
                {
                    data.add(summaries.getJSONObject(i));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // Sorting before binding keeps the rows, and therefore their index letters, in Name
            // order.
            Collections.sort(data, new JSONComparator("Name"));
            updateDirectoryList();
            // Hidden only after the list is bound, so the bar covers the whole load.
            getTabsActivity().hideProgressBar();
        }
    }

    /**
     * Renders each item as its Name and stores the serialized item in the row for the click
     * listener.
     */
    private class DirectoryListAdapter extends JSONIndexedAdapter
    {
        public DirectoryListAdapter(ArrayList<JSONObject> items, IJSONItemIndexBuilder jsonItemIndexBuilder)
        {
            super(items, jsonItemIndexBuilder);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                assert parent.getContext() != null;
                // A row is inflated only when there is no recycled view to reuse.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_simple_item, parent, false);
            }

            assert convertView != null;
            TextView text = (TextView) convertView.findViewById(R.id.item_text);
            TextView hiddenData = (TextView) convertView.findViewById(R.id.hiddenJSON);

            try
            {
                // If Name is missing, the exception skips both setText calls, so a recycled row
                // keeps the text it already showed.
                JSONObject item = getItem(position);
                text.setText(item.getString("Name"));
                // The click listener reads this text back instead of looking the item up by
                // position.
                hiddenData.setText(item.toString());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Builds the index string that JSONIndexedAdapter requests for each item.
     */
    private class IndexBuilder implements IJSONItemIndexBuilder
    {
        @Override
        public String buildIndex(JSONObject jsonArrayItem)
        {
            // Gives the upper-cased first letter, e.g. "smith" gives "S". A missing Name returns
            // null. An empty Name gives the empty index.
            String index = null;
            try
            {
                index = jsonArrayItem.getString("Name");
                index = index.isEmpty() ? index : index.substring(0, 1).toUpperCase();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return index;
        }
    }

    private class DirectoryItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Here view is the tapped row, not the fragment's root, which is reached through
            // DirectoryFragment.this.view further down.
            TextView hiddenData = (TextView) view.findViewById(R.id.hiddenJSON);
            Bundle bundle = new Bundle();
            assert hiddenData.getText() != null;
            // Stored under "dataItem", the key DirectoryInfoFragment.onCreateView reads.
            bundle.putString("dataItem", hiddenData.getText().toString());

            DirectoryInfoFragment detailsFragment = new DirectoryInfoFragment();
            detailsFragment.setArguments(bundle);
            // Uses getModuleTitle, so a subclass that overrides the title passes it on to the
            // details screen too.
            detailsFragment.setTitle(getModuleTitle());

            // The "configuration" string resource selects the two-pane layout only when it equals
            // "tablet"; any other value navigates within the tab.
            if (getString(R.string.configuration).compareTo("tablet") == 0)
            {
                // Remembered so the forwarded handle* calls reach the fragment now in the pane.
                fragmentInSubView = detailsFragment;
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                // Replace swaps out any details fragment already in the pane. Using the child
                // fragment manager ties the pane's content to this fragment.
                fragmentTransaction.replace(R.id.details_pane, detailsFragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();

                // The selection prompt is hidden once a details fragment fills the pane.
                DirectoryFragment.this.view.findViewById(R.id.please_select_text).setVisibility(View.GONE);
            }
            else
            {
                getTabsActivity().getCurrentTab().navigateTo(detailsFragment);
            }
        }
    }

    /**
     * Used both for this screen's title and for the title handed to the details fragment.
     */
    protected String getModuleTitle()
    {
        return getString(R.string.district_directory_label);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        setTitle(getModuleTitle());

        view = inflater.inflate(R.layout.fragments_directory, container, false);

        if (data == null)
        {
            // Shown here and hidden by GetDirectorySummaries.onPostExecute. When data is already
            // loaded, the list is rebuilt directly and the bar is not shown.
            getTabsActivity().showProgressBar();

            new GetDirectorySummaries().execute(getActivity());
        }
        else
        {
            updateDirectoryList();
        }


        return view;
    }

    @Override
    public void handleRegainsVisibility()
    {
        // Lets the details fragment in the pane restore its own action-bar buttons when this
        // screen is shown again.
        if (fragmentInSubView != null)
        {
            fragmentInSubView.handleRegainsVisibility();
        }
    }

    @Override
    public void handlePhone()
    {
        // Phone action forwarded to the pane's details fragment, which asks before calling.
        if (fragmentInSubView != null)
        {
            fragmentInSubView.handlePhone();
        }
    }

    @Override
    public void handleBrowse()
    {
        if (fragmentInSubView != null)
        {
            fragmentInSubView.handleBrowse();
        }
    }

    @Override
    public void handleContact()
    {
        if (fragmentInSubView != null)
        {
            fragmentInSubView.handleContact();
        }
    }

    @Override
    public void handleMail()
    {
        if (fragmentInSubView != null)
        {
            fragmentInSubView.handleMail();
        }
    }
}

/*
 * Shows the students passed in the "dataItem" argument, a JSON array string, and leads to a menu
 * of icons for one student. onCreateView parses the array into data and picks one of three
 * outcomes by its size. With no students it shows a message. With exactly one it opens that
 * student's icon menu at once. With more it shows a clickable list. LoadIconList is reached
 * directly or through a row click. It records the chosen student on the current tab and navigates
 * the tab to an IconListFragment with one entry for each enabled module.
 */
package com.tellaza.lighthouse.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellaza.lighthouse.LighthouseApp;
import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.custom.listviews.iconlist.IconListFragment;
import com.tellaza.lighthouse.custom.listviews.iconlist.IconListItem;
import com.tellaza.lighthouse.custom.listviews.refreshablelist.JSONArrayListAdapter;
import com.tellaza.lighthouse.tabs.StudentFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentListFragment extends TitledFragment {

    /**
     * Students parsed from the arguments, in array order; the click handler and the adapter both
     * index into this list.
     */
    private ArrayList<JSONObject> data;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragments_student_list, container, false);

        try {
            // A malformed argument string throws JSONException, which is printed and leaves the
            // view without any of the visibility changes below.
            JSONArray jsonArray = 
                    new JSONArray(getArguments().getString("dataItem"));
            data = new ArrayList<JSONObject>();
            for (int ii = 0; ii < jsonArray.length(); ii++) {
                data.add(jsonArray.getJSONObject(ii));
            }

            ListView listView = (ListView)view.findViewById(R.id.listView);
            View noItemsView = view.findViewById(R.id.no_items);

            if (data.size() < 1) {
                noItemsView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);

            }
            else if (data.size() == 1) {
                // With a single student the list step is skipped and the tab moves straight to
                // that student's icon menu; the list view's visibility is left as inflated.
                LoadIconList(data.get(0));
            }
            else {
                listView.setVisibility(View.VISIBLE);
                noItemsView.setVisibility(View.GONE);

                StudentListAdapter adapter = new StudentListAdapter();
                adapter.setData(data);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new itemClickHandler());
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    /** Loads the student detail icon list itself.  This is either called directly
     * because there is only one student, or because a student in the list is clicked
     * on and this method is called to open the detail icon list view.
     *
     * @param dataItem - JSONObject containing student info.
     */
    private void LoadIconList(JSONObject dataItem) {

        LighthouseApp app = (LighthouseApp) getActivity().getApplication();

        try {

            // The current tab is cast to StudentFragment; a failed cast or a missing StudentID is
            // caught and printed, and the icon menu is still built.
            StudentFragment studentFragment = (StudentFragment) getTabsActivity().getCurrentTab();
            studentFragment.setStudentId(dataItem.getString("StudentID"));
            studentFragment.setStudentData(dataItem);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Items are added in a fixed order: grades, lunch account, lunch menu, assignments,
        // attendance, each only if its module is enabled. For example, with only Grades and
        // Attendance enabled the menu holds those two items in that order.
        ArrayList<IconListItem> iconListItems = new ArrayList<IconListItem>();

        if (app.getModuleConfigurations().isEnabled("Grades")) {
            // The target fragment is named by its fully qualified class name as a string, so
            // renaming one of these classes needs the matching string changed too.
            iconListItems.add(new IconListItem(getActivity().getBaseContext(),
                    R.string.student_grades_label,
                    R.drawable.iconlist_grades,
                    "com.tellaza.lighthouse.fragments.GradesFragment",
                    null));
        }

        if (app.getModuleConfigurations().isEnabled(
                "LunchAccount")) {
            iconListItems.add(new IconListItem(getActivity().getBaseContext(),
                    R.string.student_lunch_account_label,
                    R.drawable.iconlist_lunch_account,
                    "com.tellaza.lighthouse.fragments.LunchAccountFragment",
                    null));
        }

        if (app.getModuleConfigurations().isEnabled(
                "LunchMenu")) {
            iconListItems.add(new IconListItem(getActivity().getBaseContext(),
                    R.string.lunch_menu_title,
                    R.drawable.iconlist_lunch_menu,
                    "com.tellaza.lighthouse.fragments.LunchMenuFragment",
                    null));
        }

        if (app.getModuleConfigurations().isEnabled("Assignments")) {
            iconListItems.add(new IconListItem(getActivity().getBaseContext(),
                    R.string.assignments_title,
                    R.drawable.iconlist_assignments,
                    "com.tellaza.lighthouse.fragments.AssignmentsFragment",
                    null));
        }

        if (app.getModuleConfigurations().isEnabled("Attendance")) {
            iconListItems.add(new IconListItem(getActivity().getBaseContext(),
                    R.string.attendance_title,
                    R.drawable.iconlist_attendance,
                    "com.tellaza.lighthouse.fragments.AttendanceFragment",
                    null));
        }

        // initialize the icon list
        IconListFragment iconListFragment = new IconListFragment();
        iconListFragment.setIconListItems(iconListItems);
        // Gives the icon menu the same student tab title that the list rows set.
        iconListFragment.setTitle(getString(R.string.student_tab_title));

        // load the icon list fragment into the student fragment for handling
        // of the screen.
        getTabsActivity().getCurrentTab().navigateTo(iconListFragment);
    }

    /** Handles the user clicking on one of the list items. */
    private class itemClickHandler implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The row id, not the position, is used as the index into data, so the adapter's ids
            // must match indices in data.
            JSONObject dataItem = data.get((int) id);
            StudentListFragment.this.LoadIconList(dataItem);
        }
    }

    /** Used to convert a collection of JSON defined web values into the
     * list of list item objects that need to be displayed on the screen.
     * Each JSON object is expected to hold the student's first and last name.
     */
    private class StudentListAdapter extends JSONArrayListAdapter {

        /**
         * Sets the student tab title and shows the student's first and last
         * name in the list item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Sets the title whenever a row is drawn; this adapter is only attached when there are
            // two or more students, so that case gets the student tab title here.
            StudentListFragment.this.setTitle(
                    getString(R.string.student_tab_title));
            // A row is inflated only when no recycled view is offered; otherwise its text is
            // overwritten below.
            if (convertView == null) {
                assert parent.getContext() != null;
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.listview_item_simple_item, parent, false);
            }

            try {
                JSONObject item = data.get(position);

                // A first name A and a last name B give "A B". A missing key throws, is printed,
                // and the row keeps whatever text it had before.
                String name = item.getString("FirstName") + " " + item.getString("LastName");

                assert convertView != null;
                TextView nameTV = (TextView) convertView.findViewById(R.id.item_text);
                nameTV.setText(name);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }
}

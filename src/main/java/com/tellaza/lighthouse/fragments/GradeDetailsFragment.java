/*
 * Shows the assignments and scores behind one class grade in one term. onCreateView reads the JSON
 * passed under "termClassGrade", shows its class and term names and starts FetchGrades with its
 * TermClassGradeID. The result is sorted by AssignmentDate into data, and updateViews binds it to
 * the list and switches to the empty view when nothing came back. When the view is recreated with
 * data already loaded, updateViews redraws from the stored names and list without a new request.
 */
package com.tellaza.lighthouse.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.custom.listviews.refreshablelist.JSONArrayListAdapter;
import com.tellaza.lighthouse.util.RestClient;
import com.tellaza.lighthouse.util.comparators.JSONComparator;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GradeDetailsFragment extends TitledFragment
{
    /**
     * Kept from the arguments; FetchGrades builds its URL from this field.
     */
    private String termClassGradeId;
    /**
     * The class and term names are kept so updateViews can show them again after the view is
     * recreated.
     */
    private String className;
    private String termName;
    /**
     * Null until the first fetch has parsed every element.
     */
    private ArrayList<JSONObject> data;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setTitle(getString(R.string.student_grades_label));

        view = inflater.inflate(R.layout.fragments_grade_details, container, false);

        if (data == null)
        {
            try
            {
                Bundle bundle = this.getArguments();
                String classDataString = bundle.getString("termClassGrade");
                JSONObject classData = new JSONObject(classDataString);
                // All keys are read in one try. A missing one is logged and skips both the
                // progress bar and the fetch, so the screen stays without a list.
                termClassGradeId = classData.getString("TermClassGradeID");
                TextView nameView = (TextView) view.findViewById(R.id.grade_details_class_name);
                className = classData.getJSONObject("Class").getString("ClassName");
                nameView.setText(className);
                TextView termNameTV = (TextView) view.findViewById(R.id.grade_details_term_name);
                termName = classData.getJSONObject("Term").getString("Name");
                termNameTV.setText(termName);

                // get the assignment details
                getTabsActivity().showProgressBar();
                // The id is passed as a parameter, but doInBackground builds the URL from the
                // termClassGradeId field.
                new FetchGrades().execute(termClassGradeId);

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            updateViews();
        }

        return view;
    }

    private class FetchGrades extends AsyncTask<String, Integer, JSONArray>
    {
        protected JSONArray doInBackground(String... params)
        {
            final String url = getString(R.string.api_base_url) + "/assignments/client/" + getString(R.string.client_id) + "/termClassGrades/" + termClassGradeId + "/gradesmodule";

            return RestClient.get(url, getActivity());
        }

        protected void onPostExecute(JSONArray grades)
        {
            // Hidden before parsing, so the bar goes away even if parsing fails.
            getTabsActivity().hideProgressBar();

            try
            {
                // A non-object element stops the loop and skips updateViews, leaving data partly
                // filled and the list unbound.
                data = new ArrayList<JSONObject>();
                for (int i=0;i<grades.length();i++)
                {
                    data.add(grades.getJSONObject(i));
                }
                // Ordered by AssignmentDate using JSONComparator before binding.
                Collections.sort(data, new JSONComparator("AssignmentDate"));
                updateViews();
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private void updateViews()
    {
        AssignmentListAdapter adapter = new AssignmentListAdapter();
        // getView below reads the items through the adapter's own data, the list set here.
        adapter.setData(data);
        ListView gradeList = (ListView) view.findViewById(R.id.grade_details_list);
        gradeList.setAdapter(adapter);

        TextView nameView = (TextView) view.findViewById(R.id.grade_details_class_name);
        // Set again here because a recreated view skips the block in onCreateView that first set
        // them.
        nameView.setText(className);
        TextView termNameTV = (TextView) view.findViewById(R.id.grade_details_term_name);
        termNameTV.setText(termName);

        View noItemsView = view.findViewById(R.id.no_items);

        // An empty result shows the no_items view in place of the list.
        if (data.size() < 1)
        {
            noItemsView.setVisibility(View.VISIBLE);
            gradeList.setVisibility(View.GONE);
        }
        else
        {
            noItemsView.setVisibility(View.GONE);
            gradeList.setVisibility(View.VISIBLE);
        }
    }


    private class AssignmentListAdapter extends JSONArrayListAdapter
    {
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                assert parent.getContext() != null;
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_grade_detail, parent, false);
            }

            try
            {
                // Reads the fragment's data field directly by position.
                JSONObject item = data.get(position);
                assert convertView != null;
                TextView nameTV = (TextView)convertView.findViewById(R.id.class_name);
                nameTV.setText(item.getString("Name"));
                String grade = item.getString("GradeScore");
                // org.json's getString returns the text "null" for a JSON null, so a missing score
                // is shown as "N/A".
                if (grade.equals("null"))
                {
                    grade = "N/A";
                }
                TextView gradeTV = (TextView) convertView.findViewById(R.id.class_grade);
                gradeTV.setText(grade);
             }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return convertView;
        }
    }
}

/*
 * Shows a student's grades for the school year, one block per term, each block listing class names
 * with their scores. On first creation it shows the progress bar, takes the student id from the
 * current StudentFragment tab and starts FetchGrades. FetchGrades downloads the grade list in the
 * background, groups it by term into data, and then calls updateViews to build the rows. When the
 * view is rebuilt and data is already held, the rows are redrawn from data without a new request.
 * Tapping a class row opens the details fragment, in a side pane on tablets or as a new screen in
 * the current tab otherwise.
 */
package com.tellaza.lighthouse.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.tabs.StudentFragment;
import com.tellaza.lighthouse.tabs.TabFragment;
import com.tellaza.lighthouse.util.LighthouseUI;
import com.tellaza.lighthouse.util.RestClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GradesFragment extends TitledFragment {

    /**
     * Maps each term name to that term's class-grade objects. It stays null until the first
     * download completes, and onCreateView uses that to decide whether to fetch.
     */
    private HashMap<String, ArrayList<JSONObject>> data = null;
    private final String studentName = null;
    /**
     * Must be set before FetchGrades runs, because getURL reads it on the background thread.
     */
    String studentId;

    /**
     * Gives the fragment opened for a tapped class; the click handler supplies its arguments.
     */
    TitledFragment getDetailsFragment() {
        return new GradeDetailsFragment();
    }

    public String getFragmentTitle() {
        return getString(R.string.student_grades_label);
    }

    /**
     * The student id is placed just before /schoolyear. While studentId is still null, string
     * concatenation puts the text "null" in the path.
     */
    String getURL() {
        return getString(R.string.api_base_url) + "/termClassGrades/client/" + getString(R.string.client_id) + "/student/" + studentId + "/schoolyear";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preliminaries
        setTitle(getFragmentTitle());
        // Assumes this fragment is nested in a TabFragment, and refreshes the parent so it shows
        // the title just set.
        TabFragment parent = (TabFragment) getParentFragment();
        parent.updateTitle();

        view = inflater.inflate(R.layout.fragments_grades, container, false);

        if(data == null) {
            try {
                getTabsActivity().showProgressBar();

                StudentFragment studentFragment = (StudentFragment) getTabsActivity().getCurrentTab();
                studentId = studentFragment.getStudentId();

                // The result arrives in onPostExecute on the main thread, which fills data and
                // draws the rows.
                new FetchGrades().execute(studentId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Reuses the already grouped data, so returning to this screen makes no new request.
            updateViews();
        }

        return view;
    }

    /**
     * Rebuilds the whole term list from data, clearing it first so a second call does not double
     * the rows. Only call this once data is non-null.
     */
    private void updateViews() {
        LinearLayout termList = (LinearLayout) view.findViewById(R.id.grades_layout);
        termList.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        try {
            View noItemsView = view.findViewById(R.id.no_items);
            // An empty server response leaves data as an empty map, which shows the no-items
            // message instead of any terms.
            if(data.size() < 1) {
                noItemsView.setVisibility(View.VISIBLE);
            } else {
                noItemsView.setVisibility(View.GONE);
                for (Map.Entry<String, ArrayList<JSONObject>>entry : data.entrySet()) {

                    // studentName is never assigned, so this runs for every term and sets the
                    // header from the Student object in that term's first grade. Each list in data
                    // has at least one entry, because FetchGrades creates a list only to add an
                    // item to it.
                    if(studentName == null) {
                        TextView studentNameView = (TextView) view.findViewById(R.id.student_name);
                        JSONObject student = entry.getValue().get(0).getJSONObject("Student");
                        studentNameView.setText(student.getString("FirstName") + " " + student.getString("LastName"));
                    }

                    View termView = inflater.inflate(R.layout.fragments_term_grades, null, true);
                    assert termView != null;
                    TextView titleView = (TextView) termView.findViewById(R.id.term_name);
                    titleView.setText(entry.getKey());


                    LinearLayout gradeList = (LinearLayout) termView.findViewById(R.id.classes_layout);

                    for(JSONObject classGrade : entry.getValue()) {
                        View classGradeView = inflater.inflate(R.layout.listview_item_grade_detail, null, true);
                        assert classGradeView != null;
                        TextView nameView = (TextView) classGradeView.findViewById(R.id.class_name);
                        JSONObject classObject = classGrade.getJSONObject("Class");
                        nameView.setText(classObject.getString("ClassName"));

                        TextView gradeView = (TextView) classGradeView.findViewById(R.id.class_grade);
                        // A score that becomes an empty displayable string is shown as N/A.
                        String grade = LighthouseUI.getDisplayableString(classGrade.getString("GradeScore"));
                        if(grade.equals("")) {
                            gradeView.setText("N/A");
                        } else {
                            gradeView.setText(grade);
                        }

                        // The whole grade object is stored as text in a hidden view, so the click
                        // handler can recover it from the tapped row alone.
                        TextView hiddenData = (TextView) classGradeView.findViewById(R.id.hiddenData);
                        hiddenData.setText(classGrade.toString());

                        classGradeView.setOnClickListener(new OnClassClickHandler());

                        gradeList.addView(classGradeView);
                    }

                    termList.addView(termView);
                }
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Passes the tapped row's grade JSON to a new details fragment under the key termClassGrade.
     */
    private class OnClassClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View clickedView) {
            TextView hiddenData = (TextView) clickedView.findViewById(R.id.hiddenData);

            assert hiddenData.getText() != null;
            String termClassGrade = hiddenData.getText().toString();

            Bundle args = new Bundle();
            args.putString("termClassGrade", termClassGrade);
            TitledFragment detailsFragment = getDetailsFragment();
            detailsFragment.setArguments(args);

            // The configuration resource chooses the layout. In the tablet case the details go
            // into this fragment's own details_pane through the child fragment manager, and the
            // placeholder prompt is hidden.
            if(getString(R.string.configuration).compareTo("tablet") == 0) {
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
     * Downloads the year's grades. The execute argument is not read here, because getURL takes the
     * id from studentId.
     */
    private class FetchGrades extends AsyncTask<String, Integer, JSONArray> {
        @Override
        protected JSONArray doInBackground(String... params) {
            return RestClient.get(getURL(), getActivity());
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            getTabsActivity().hideProgressBar();
            try {
                // Grades are grouped by term name. Terms are drawn in the order the server first
                // names them.
                GradesFragment.this.data = new LinkedHashMap<>();
                // Example: items in terms Fall, Spring, Fall give Fall with two grades and then
                // Spring with one. An existing list is fetched, appended to and put back under the
                // same key.
                for (int index = 0; index < result.length(); index++) {
                    JSONObject item = result.getJSONObject(index);
                    String termName = item.getJSONObject("Term").getString("Name");
                    ArrayList<JSONObject> classGrades = null;
                    if (GradesFragment.this.data.containsKey(termName)) {
                        classGrades = GradesFragment.this.data.get(termName);
                    } else {
                        classGrades = new ArrayList<>();
                    }
                    classGrades.add(item);
                    GradesFragment.this.data.put(termName, classGrades);
                }

                updateViews();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }
}

/*
 * Shows the upcoming assignments for one class term. The class and term names come from a JSON
 * string passed in the "termClassGrade" argument, and the assignment rows are fetched from the API
 * in the background. On the first onCreateView the argument is parsed and FetchGrades is started;
 * once data is set, a recreated view is rebuilt from the stored fields through updateViews
 * instead. FetchGrades fills data sorted by AssignmentDate and then calls updateViews, which binds
 * AssignmentListAdapter and switches between the list and the no-items view.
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

public class AssignmentDetailsFragment extends TitledFragment {

	/**
	 * Set in onCreateView before the task starts, because doInBackground builds its URL from this
	 * field, not from its parameter.
	 */
	private String termClassGradeId;
	/**
	 * Null until FetchGrades finishes; a null value is what makes onCreateView parse the argument
	 * and fetch again instead of redrawing.
	 */
	private ArrayList<JSONObject> data;
	/**
	 * className and termName are kept so updateViews can refill both headers without parsing the
	 * argument again.
	 */
	private String className;
	private String termName;

	public AssignmentDetailsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		setTitle(getString(R.string.assignments_title));
		view = inflater.inflate(R.layout.fragments_grade_details, container, false);

		if (data == null) {
			try {
				//Fetch the JSON containing class info
				JSONObject classData = new JSONObject(getArguments().getString("termClassGrade"));

				termClassGradeId = classData.getString("TermClassGradeID");

				//Get the class name, etc.
				TextView nameView = (TextView) view.findViewById(R.id.grade_details_class_name);
				className = classData.getJSONObject("Class").getString("ClassName");
				nameView.setText(className);

				TextView termNameTV = (TextView) view.findViewById(R.id.grade_details_term_name);
				termName = classData.getJSONObject("Term").getString("Name");
				termNameTV.setText(termName);

				//Show the progress bar while fetching grades
				getTabsActivity().showProgressBar();

				//Get grades
				new FetchGrades().execute(termClassGradeId); 

			} catch (JSONException e) {
				// If the argument or its Class or Term keys cannot be read, the error is only
				// logged; the progress bar is never shown and no fetch starts.
				e.printStackTrace();
			}
		} else {
			updateViews();
		}

		return view;
	}

	/**
	 * This is a view refresh that can be run independently.
	 */
	private void updateViews() {
		//Set up the list of assignments
		AssignmentListAdapter adapter = new AssignmentListAdapter();

		adapter.setData(data);

		ListView gradeList = (ListView) view.findViewById(R.id.grade_details_list);
		gradeList.setAdapter(adapter);

		TextView nameView = (TextView) view.findViewById(R.id.grade_details_class_name);
		nameView.setText(className);

		TextView termNameTV = (TextView) view.findViewById(R.id.grade_details_term_name);
		termNameTV.setText(termName);

		View noItemsView = view.findViewById(R.id.no_items);
		// An empty result shows the no_items view in place of the list.
		if (data.size() < 1) {
			noItemsView.setVisibility(View.VISIBLE);
			gradeList.setVisibility(View.GONE);
		} else {
			noItemsView.setVisibility(View.GONE);
			gradeList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asynchronous task for fetching data from the API.
	 *
	 */
	private class FetchGrades extends AsyncTask<String, Integer, JSONArray> {

		@Override
		protected JSONArray doInBackground(String... params) {
			// The URL ends in "/future/", so only assignments the API treats as upcoming are
			// requested.
			String url = getString(R.string.api_base_url) + "/assignments/client/" + getString(R.string.client_id) + "/termClassGrades/" + termClassGradeId + "/future/";
			
			return RestClient.get(url, getActivity());
		}

		/**
		 * When the asynchronous task is complete, construct the data set and display it.
		 */
		@Override
		protected void onPostExecute(JSONArray jsonArray) {

			//Hide the progress bar now that the data has been fetched
			getTabsActivity().hideProgressBar();

			// The progress bar is hidden before parsing, so a JSONException here cannot leave it
			// showing. If an item throws, the rows read so far stay in data but are not shown; a
			// later onCreateView finds data non-null and shows them.
			try {
				data = new ArrayList<JSONObject>();

				for (int index = 0; index < jsonArray.length(); index++) {
					data.add(jsonArray.getJSONObject(index));
				}

				//Sort the grades by assignment date
				Collections.sort(data, new JSONComparator("AssignmentDate"));

				updateViews();

			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
	}

	private class AssignmentListAdapter extends JSONArrayListAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				assert parent.getContext() != null;
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_grade_detail, parent, false);
			}

			try {
				JSONObject item = data.get(position);

				assert convertView != null;
				TextView nameTV = (TextView) convertView.findViewById(R.id.class_name);
				nameTV.setText(item.getString("Name"));

				String grade = item.getString("GradeScore");

				// For a JSON null, getString returns the text "null", which is shown as "N/A".
				if (grade.equals("null")) {
					grade = "N/A";
				}

				TextView gradeTV = (TextView) convertView.findViewById(R.id.class_grade);
				gradeTV.setText(grade);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

}

/*
 * Lists attendance violations for the student in the current tab. On first use, onCreateView
 * caches the student JSON and numeric id from that tab's StudentFragment and shows the student's
 * name. It then either starts FetchAttendances or, when data is already set, redraws through
 * updateViews. FetchAttendances requests the student's attendances, sorts them by ViolationDate
 * and calls updateViews, which binds AttendanceListAdapter and chooses between the list and the
 * no-items view. Each row shows a formatted date, the attendance type name and a count.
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
import com.tellaza.lighthouse.tabs.StudentFragment;
import com.tellaza.lighthouse.util.DateTools;
import com.tellaza.lighthouse.util.RestClient;
import com.tellaza.lighthouse.util.comparators.JSONComparator;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceFragment extends TitledFragment {

	private ArrayList<JSONObject> data;
	String termClassGradeId;
	/**
	 * Once set, onCreateView stops reading the current tab, so studentJSON and studentId keep the
	 * values from that first call.
	 */
	JSONObject studentJSON;
	private int studentId;

	public AttendanceFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		setTitle(getString(R.string.attendance_title));

		//Fetch the student information
		if (studentJSON == null) {
			// The current tab must be a StudentFragment or this cast throws. The id string must be
			// numeric for parseInt: "42" gives 42, while "abc" throws NumberFormatException.
			StudentFragment studentFragment = (StudentFragment) getTabsActivity().getCurrentTab();
			studentJSON = studentFragment.getStudentData();
			studentId = Integer.parseInt(studentFragment.getStudentId());
		}

		// Stays empty if either name is missing. With a FirstName but no LastName, the
		// concatenation throws before assignment, so the header is blank rather than half filled.
		String studentName = "";
		try {
			studentName = studentJSON.getString("FirstName") + " " + studentJSON.getString("LastName");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		view = inflater.inflate(R.layout.fragments_attendance, container, false);

		assert view != null;
		TextView nameView = (TextView) view.findViewById(R.id.attendance_student_name);

		nameView.setText(studentName);

		if (data == null) {

			// The argument is ignored; doInBackground builds the URL from studentId.
			new FetchAttendances().execute("");

		} else {
			updateViews();
		}

		return view;
	}


	/**
	 * Refresh any view components, or perform refresh actions with this method.
	 */
	private void updateViews() {
		//Set up the list of attendances
		AttendanceListAdapter adapter = new AttendanceListAdapter();

		adapter.setData(data);

		ListView attendanceList = (ListView) view.findViewById(R.id.attendance_list);
		attendanceList.setAdapter(adapter);

		View noItemsView = view.findViewById(R.id.no_items);
		// An empty result shows the no_items view in place of the list.
		if (data.size() < 1) {
			noItemsView.setVisibility(View.VISIBLE);
			attendanceList.setVisibility(View.GONE);
		} else {
			noItemsView.setVisibility(View.GONE);
			attendanceList.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Asynchronous task for fetching data from the API.
	 *
	 */
	private class FetchAttendances extends AsyncTask<String, Integer, JSONArray> {

		@Override
		protected JSONArray doInBackground(String... params) {
			// studentId is read from the field set in onCreateView, so that must run before this
			// task executes.
			String url = getString(R.string.api_base_url) + "/attendances/client/" + getString(R.string.client_id) + "/student/" + studentId;

			return RestClient.get(url, getActivity());
		}

		/**
		 * When the asynchronous task is complete, construct the data set and display it.
		 */
		@Override
		protected void onPostExecute(JSONArray jsonArray) {

			//Hide the progress bar now that the data has been fetched
			getTabsActivity().hideProgressBar();

			try {
				// If an item throws, the rows read so far stay in data but updateViews is not
				// called. A later onCreateView finds data non-null and shows them.
				data = new ArrayList<JSONObject>();

				for (int index = 0; index < jsonArray.length(); index++) {
					data.add(jsonArray.getJSONObject(index));
				}

				//Sort the attendances by violation date
				Collections.sort(data, new JSONComparator("ViolationDate"));

				//Display the information
				updateViews();

			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
	}

	private class AttendanceListAdapter extends JSONArrayListAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				assert parent.getContext() != null;
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_attendance, parent, false);
			}

			JSONObject item = data.get(position);

			try {
				assert convertView != null;
				TextView date = (TextView) convertView.findViewById(R.id.attendance_date);
				String dateStr = item.getString("ViolationDate");
				
				date.setText(DateTools.getPrettyDateFromMSDateTime(dateStr));

				TextView type = (TextView) convertView.findViewById(R.id.attendance_type);
				type.setText(item.getJSONObject("AttendanceType").getString("AttendanceTypeName"));

				TextView count = (TextView) convertView.findViewById(R.id.attendance_violations);
				// getString returns a numeric AttendanceCount as text, so this call takes the
				// CharSequence overload of setText and not the int overload, which expects a
				// resource id.
				count.setText(item.getString("AttendanceCount"));

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}


}

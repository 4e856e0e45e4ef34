/*
 * Reuses GradesFragment's list for the assignments module, supplying its own title,
 * AssignmentDetailsFragment as the details page, and an API URL built from studentId.
 */
package com.tellaza.lighthouse.fragments;

import com.tellaza.lighthouse.R;

public class AssignmentsFragment extends GradesFragment {

	
	public AssignmentsFragment() {
	}
	
	@Override
	public String getFragmentTitle() {
		return getString(R.string.assignments_title);
	}
	
	@Override
	public TitledFragment getDetailsFragment() {
		return new AssignmentDetailsFragment();
	}

	@Override
	public String getURL() {
		return getString(R.string.api_base_url) + "/termClassGrades/client/" + getString(R.string.client_id) + "/student/" + studentId + "/assignmentsmodule";
	}
	
}

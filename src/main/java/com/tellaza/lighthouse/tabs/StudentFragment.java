/*
 * Hosts the student tab, whose first child is the parent login screen. It also holds a student id
 * and a JSON record, set and read through public accessors.
 */
package com.tellaza.lighthouse.tabs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.fragments.ParentLoginFragment;

import org.json.JSONObject;

public class StudentFragment extends TabFragment {
	
	/**
	 * Android re-creates fragments through a public no-argument constructor, so this one must
	 * stay.
	 */
	public StudentFragment() {
	}

	public String getStudentId() {
		return studentId;
	}

	public void setStudentId(String studentId) {
		this.studentId = studentId;
	}

	private String studentId;

	public JSONObject getStudentData() {
		return studentData;
	}

	public void setStudentData(JSONObject studentData) {
		this.studentData = studentData;
	}

	private JSONObject studentData;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tabs_student, container, false);		
		childContainer = R.id.student_container;
		// The login screen is attached only while no child is current. It goes into
		// student_container, the container assigned just above.
		if (current == null) {
			ParentLoginFragment fragment = new ParentLoginFragment();
			fragment.setTitle(getString(R.string.student_tab_title));
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(childContainer, fragment);
			fragmentTransaction.commit();
			current = fragment;
			updateTitle();
		}

		return v;
	}
}

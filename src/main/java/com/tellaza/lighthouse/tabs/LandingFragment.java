/*
 * Shows the landing page list as the tab's first child. On each tab selection it clears pending
 * Android notifications and refreshes the home icon badge through that list fragment.
 */
package com.tellaza.lighthouse.tabs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.fragments.LandingPageListFragment;

public class LandingFragment extends TabFragment {

	private LandingPageListFragment fragment;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Retaining the instance keeps fragment and current across configuration changes, so
		// recreated views skip the block below and the badge update still has a target.
		setRetainInstance(true);
		View view = inflater.inflate(R.layout.tabs_landing, null, false);
		
		childContainer = R.id.landing_frame;

		if (current == null) {
			fragment = new LandingPageListFragment();
			fragment.setTitle(getString(R.string.app_name));
			
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.replace(childContainer, fragment);
			fragmentTransaction.commit();
			current = fragment;
			updateTitle();
		}

		return view;
	}

	@Override
	public void handleTabSelected() {
		super.handleTabSelected();
		TabsActivity tabsActivity = (TabsActivity) getActivity();
		tabsActivity.clearPendingAndroidNotifications();
		// fragment is assigned only on the first onCreateView, so the view must be created before
		// the tab is selected.
		assert(fragment != null);
		fragment.UpdateHomeIconBadge();
	}
}

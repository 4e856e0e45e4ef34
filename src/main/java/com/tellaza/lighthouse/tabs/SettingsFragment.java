/*
 * Shows SettingsHomeFragment, titled with the settings tab title, as the first child in the
 * settings container.
 */
package com.tellaza.lighthouse.tabs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.fragments.SettingsHomeFragment;

public class SettingsFragment extends TabFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		childContainer = R.id.settings_container;
		View view = inflater.inflate(R.layout.tabs_settings, container, false);
		// Setting current marks the tab as having a child, so recreated views skip this block; no
		// updateTitle call follows here.
		if (current == null) {
			SettingsHomeFragment fragment = new SettingsHomeFragment();
			fragment.setTitle(getString(R.string.settings_tab_title));

			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.replace(R.id.settings_container, fragment);
			fragmentTransaction.commit();
			current = fragment;
		}
		return view;
	}
}

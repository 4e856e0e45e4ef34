/*
 * Runs the school tab: it first shows a SchoolSelectFragment, and a click on one of its rows
 * selects that school and opens an icon list of the school's modules. The click handler reads the
 * row's JSON from a hidden TextView and stores the location id and data through the inherited
 * setters. It then builds entries for the enabled modules and pushes an IconListFragment, titled
 * with the school name, onto the current tab. Unlike the district tab, the list is rebuilt from
 * scratch on every click.
 */
package com.tellaza.lighthouse.tabs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellaza.lighthouse.LighthouseApp;
import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.custom.listviews.iconlist.IconListFragment;
import com.tellaza.lighthouse.custom.listviews.iconlist.IconListItem;
import com.tellaza.lighthouse.fragments.SchoolSelectFragment;
import com.tellaza.lighthouse.util.LighthouseUI;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SchoolFragment extends TabFragment {

	private View view;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.tabs_school, container, false);
		childContainer = R.id.school_container;
		
		// Only a view creation with no current child attaches the selector; later creations attach
		// nothing.
		if (current == null) {
			SchoolSelectFragment fragment = new SchoolSelectFragment();
			fragment.setClickListener(new itemClickHandler());
			fragment.setTitle(getString(R.string.school_tab_title));
			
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
	
	/**
	 * The clicked view must contain a TextView with id hiddenJSON whose text is the location's
	 * JSON.
	 */
	private class itemClickHandler implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			try {
				TextView hidden = (TextView)v.findViewById(R.id.hiddenJSON);
				JSONObject locationDetails = new JSONObject((String) hidden.getText());
				// A missing LocationId throws into the outer catch before anything is stored, so
				// such a row leaves the selection and the screen unchanged.
				setCurrentLocation(locationDetails.getString("LocationId"));
				setCurrentLocationData(locationDetails);
				// A new list on each click, so choosing another school never carries over entries
				// from the previous one.
				ArrayList<IconListItem> iconListItems = new ArrayList<IconListItem>();
				final LighthouseApp lighthouseApp = (LighthouseApp) SchoolFragment.this.getActivity().getApplication();
				if (lighthouseApp.getModuleConfigurations().isEnabled("Info")) {
					iconListItems.add(new IconListItem(view.getContext(),
							R.string.school_info_label, R.drawable.iconlist_info,
							"com.tellaza.lighthouse.fragments.LocationInfoFragment", null));
				}
				if (lighthouseApp.getModuleConfigurations().isEnabled("Buzz")) {
					iconListItems.add(new IconListItem(view.getContext(),
							R.string.school_buzz_label, R.drawable.iconlist_buzz,
							"com.tellaza.lighthouse.fragments.BuzzFragment",
							new BuzzUnreadCounter()));
				}
				if (lighthouseApp.getModuleConfigurations().isEnabled("Calendar")) {
					iconListItems.add(new IconListItem(view.getContext(),
							R.string.school_calendar_label,
							R.drawable.iconlist_calendar,
							"com.tellaza.lighthouse.fragments.CalendarFragment", null));
				}
				if (lighthouseApp.getModuleConfigurations().isEnabled("Directory")) {
					iconListItems.add(new IconListItem(view.getContext(),
							R.string.school_directory_label,
							R.drawable.iconlist_directory,
							"com.tellaza.lighthouse.fragments.DirectoryFragment", null));
				}
				
				// Read back through the getter after the setter calls above. The social checks use
				// it, while the title below reads locationDetails directly.
				JSONObject locationInfo = getCurrentLocationData();
				
				// Only push these modules if facebook, twitter or youtube plugin installed
				try {
					// A missing key throws JSONException, caught here so only that service's entry
					// is dropped.
					boolean hasFacebook = LighthouseUI.isNotNullOrEmptyString(locationInfo.getString("Facebook"));
					if (lighthouseApp.getModuleConfigurations().isEnabled("Facebook")
							&& lighthouseApp.getDeviceConfiguration().isFacebookAvailable()
							&& hasFacebook) {
						iconListItems.add(new IconListItem(view.getContext(),
								R.string.school_facebook_label,
								R.drawable.iconlist_facebook, "facebook", null));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				try {
					boolean hasTwitter = LighthouseUI.isNotNullOrEmptyString(locationInfo.getString("Twitter"));
					if (lighthouseApp.getModuleConfigurations().isEnabled("Twitter")
							&& lighthouseApp.getDeviceConfiguration().isTwitterAvailable()
							&& hasTwitter) {
						iconListItems.add(new IconListItem(view.getContext(),
								R.string.school_twitter_label,
								R.drawable.iconlist_twitter, "twitter", null));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				try {
					boolean hasYoutube = LighthouseUI.isNotNullOrEmptyString(locationInfo.getString("YouTube"));
					if (lighthouseApp.getModuleConfigurations().isEnabled("YouTube")
							&& lighthouseApp.getDeviceConfiguration().isYoutubeAvailable()
							&& hasYoutube) {
						iconListItems.add(new IconListItem(view.getContext(),
								R.string.school_youtube_label,
								R.drawable.iconlist_youtube, "youtube", null));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				IconListFragment iconList = new IconListFragment();
				iconList.setIconListItems(iconListItems);
				// A missing Name also throws into the outer catch. By then the location id and
				// data are already stored, but no list is shown.
				iconList.setTitle(locationDetails.getString("Name"));
				
				((TabsActivity)getActivity()).getCurrentTab().navigateTo(iconList);
				updateTitle();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}

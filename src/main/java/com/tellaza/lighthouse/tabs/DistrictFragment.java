/*
 * Builds the district tab's menu: a list of icon entries, one for each module that the app's
 * module configuration enables, shown as an IconListFragment in the district container.
 * onCreateView inflates the layout, starts a fresh item list and, if the application already holds
 * location data, calls enableModules. handleTabSelected calls it again while the list is still
 * empty. enableModules appends entries in a fixed order, which is their order on screen. It
 * attaches the list only when no child is current and at least one entry exists.
 */
package com.tellaza.lighthouse.tabs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellaza.lighthouse.LighthouseApp;
import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.custom.listviews.iconlist.IconListFragment;
import com.tellaza.lighthouse.custom.listviews.iconlist.IconListItem;
import com.tellaza.lighthouse.util.LighthouseUI;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DistrictFragment extends TabFragment {

	/**
	 * Kept so enableModules can take a Context for each IconListItem; it is set only in
	 * onCreateView, so enableModules needs onCreateView to have run first.
	 */
	private View view;

	@Override
	public void handleTabSelected() {
		super.handleTabSelected();
		// The list stays empty when onCreateView had no location data or no module was enabled.
		// Each time the tab is selected it tries to build the list again, once that data exists.
		if ((iconListItems == null || iconListItems.size() < 1) && getCurrentLocationData() != null) {
			enableModules();
		}
	}

	/**
	 * Replaced by an empty list on each onCreateView and never cleared otherwise. The emptiness
	 * check in handleTabSelected is what keeps enableModules from appending a second copy of each
	 * entry.
	 */
	private ArrayList<IconListItem> iconListItems;

	@Override
	public String getCurrentLocation() {
		LighthouseApp app = (LighthouseApp) getActivity().getApplication();
		return app.getClientLocationId();
	}

	@Override
	public JSONObject getCurrentLocationData() {
		LighthouseApp app = (LighthouseApp) getActivity().getApplication();
		return app.getClientLocationData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		childContainer = R.id.district_container;

		view = inflater.inflate(R.layout.tabs_district, container, false);
		iconListItems = new ArrayList<IconListItem>();
		// With no location data yet, the tab shows only the inflated layout and waits for
		// handleTabSelected to retry.
		if (getCurrentLocationData() != null) {
			enableModules();
		}
		return view;
	}

	private void enableModules() {
		// Each check appends at most one entry, in the order written, so moving a block changes
		// the on-screen order; for example, with only Info and Calendar enabled the list holds two
		// entries, Info first.
		LighthouseApp lighthouseApp = (LighthouseApp) getActivity().getApplication();
		if (lighthouseApp.getModuleConfigurations().isEnabled("Info")) {
			iconListItems.add(new IconListItem(view.getContext(),
					R.string.district_info_label, R.drawable.iconlist_info,
					"com.tellaza.lighthouse.fragments.LocationInfoFragment", null));
		}
		if (lighthouseApp.getModuleConfigurations().isEnabled("Buzz")) {
			// Buzz and Blogs entries carry a counter object as the last argument; every other
			// entry passes null there.
			iconListItems.add(new IconListItem(view.getContext(),
					R.string.district_buzz_label, R.drawable.iconlist_buzz,
					"com.tellaza.lighthouse.fragments.BuzzFragment",
					new BuzzUnreadCounter()));
		}
		if (lighthouseApp.getModuleConfigurations().isEnabled("Blogs")) {
			iconListItems.add(new IconListItem(view.getContext(),
					R.string.district_blogs_label, R.drawable.iconlist_blog,
					"com.tellaza.lighthouse.fragments.BlogsFragment",
					new BlogsUnreadCounter()));
		}
		if (lighthouseApp.getModuleConfigurations().isEnabled("Calendar")) {
			iconListItems.add(new IconListItem(view.getContext(),
					R.string.district_calendar_label,
					R.drawable.iconlist_calendar,
					"com.tellaza.lighthouse.fragments.CalendarFragment", null));
		}
		if (lighthouseApp.getModuleConfigurations().isEnabled("Directory")) {
			iconListItems.add(new IconListItem(view.getContext(),
					R.string.district_directory_label,
					R.drawable.iconlist_directory,
					"com.tellaza.lighthouse.fragments.DirectoryFragment", null));
		}

		// Not null here, because both callers check getCurrentLocationData before calling
		// enableModules.
		JSONObject locationInfo = getCurrentLocationData();

		// A social entry needs the module enabled, the device configuration reporting the service,
		// and a non-empty value under that key. getString throws JSONException when the key is
		// absent, which skips only that entry. Each service has its own try block, so a missing
		// Facebook key does not drop Twitter or YouTube.
		try {
			final String fbString = locationInfo.getString("Facebook");
			final boolean hasFacebook = LighthouseUI.isNotNullOrEmptyString(fbString);
			if (lighthouseApp.getModuleConfigurations().isEnabled("Facebook")
					&& lighthouseApp.getDeviceConfiguration().isFacebookAvailable()
					&& hasFacebook) {
				iconListItems.add(new IconListItem(view.getContext(),
						R.string.district_facebook_label,
						R.drawable.iconlist_facebook, "facebook", null));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			final String twitterString = locationInfo.getString("Twitter");
			final boolean hasTwitter = LighthouseUI.isNotNullOrEmptyString(twitterString);
			if (lighthouseApp.getModuleConfigurations().isEnabled("Twitter")
					&& lighthouseApp.getDeviceConfiguration().isTwitterAvailable()
					&& hasTwitter) {
				iconListItems.add(new IconListItem(view.getContext(),
						R.string.district_twitter_label,
						R.drawable.iconlist_twitter, "twitter", null));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			final String youtubeString = locationInfo.getString("YouTube");
			final boolean hasYoutube = LighthouseUI.isNotNullOrEmptyString(youtubeString);
			if (lighthouseApp.getModuleConfigurations().isEnabled("YouTube")
					&& lighthouseApp.getDeviceConfiguration().isYoutubeAvailable()
					&& hasYoutube) {
				iconListItems.add(new IconListItem(view.getContext(),
						R.string.district_youtube_label,
						R.drawable.iconlist_youtube, "youtube", null));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}


		if (lighthouseApp.getModuleConfigurations().isEnabled("WhoToCall")) {
			iconListItems.add(new IconListItem(view.getContext(),
					R.string.district_who_to_call_label,
					R.drawable.iconlist_who_to_call,
					"com.tellaza.lighthouse.fragments.WhoToCallFragment", null));
		}

		// When this string resource is non-empty the entry targets it directly. With the module
		// enabled and an empty resource, the entry falls back to SchoolLocatorFragment. With the
		// module disabled, no entry is added.
		String schoolLocatorLink = getString(R.string.school_locator_url);
		if (lighthouseApp.getModuleConfigurations().isEnabled("SchoolLocator")
				&& LighthouseUI.isNotNullOrEmptyString(schoolLocatorLink)) {
			iconListItems.add(new IconListItem(view.getContext(),
					R.string.district_school_locator_label,
					R.drawable.iconlist_bus, schoolLocatorLink, null));
		} else if (lighthouseApp.getModuleConfigurations().isEnabled("SchoolLocator")) {
			iconListItems.add(new IconListItem(view.getContext(),
					R.string.district_school_locator_label,
					R.drawable.iconlist_bus,
					"com.tellaza.lighthouse.fragments.SchoolLocatorFragment", null));
		}

		if (lighthouseApp.getModuleConfigurations().isEnabled("Superintendent")) {
			iconListItems
			.add(new IconListItem(view.getContext(),
					R.string.district_superintendent_label,
					R.drawable.iconlist_superintendent,
					"com.tellaza.lighthouse.fragments.ProfileDetailsFragment", null));
		}

		if (lighthouseApp.getModuleConfigurations().isEnabled("SchoolBoard")) {
			iconListItems.add(new IconListItem(view.getContext(),
					R.string.schoolboard_title,
					R.drawable.iconlist_school_board,
					"com.tellaza.lighthouse.fragments.SchoolboardFragment", null));
		}

		if (lighthouseApp.getModuleConfigurations().isEnabled("IncidentReport")) {
			iconListItems.add(new IconListItem(view.getContext(),
					R.string.incident_report_title,
					R.drawable.iconlist_bully,
					"com.tellaza.lighthouse.fragments.IncidentReportFragment", null));
		}

		// district link 1
		String link1Title = getString(R.string.district_link_1_title);
		// The entry needs the module enabled and both resources non-empty; its label comes from
		// the title resource and its target is the URL text.
		String link1URL = getString(R.string.district_link_1_url);
		if (lighthouseApp.getModuleConfigurations().isEnabled("DistrictLink1")
				&& LighthouseUI.isNotNullOrEmptyString(link1Title) 
				&& LighthouseUI.isNotNullOrEmptyString(link1URL)) {
			iconListItems.add(new IconListItem(view.getContext(),
					R.string.district_link_1_title,
					R.drawable.iconlist_district_link_1, link1URL, null));
		}

		// With every module disabled nothing is attached and current stays null, so a later
		// handleTabSelected can still attach the list. Once a child is current, later calls only
		// refill iconListItems without replacing what is shown.
		if (current == null && iconListItems != null
				&& iconListItems.size() >= 1) {
			IconListFragment iconListFragment = new IconListFragment();
			iconListFragment.setIconListItems(iconListItems);
			iconListFragment.setTitle(getString(R.string.district_tab_title));

			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.replace(R.id.district_container,
					iconListFragment);
			fragmentTransaction.commit();
			// Its non-null value is what stops this block from attaching a second list.
			current = iconListFragment;
			updateTitle();
		}
	}
}

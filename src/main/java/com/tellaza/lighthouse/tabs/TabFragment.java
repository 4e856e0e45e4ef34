package com.tellaza.lighthouse.tabs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.custom.listviews.iconlist.IconListItem;
import com.tellaza.lighthouse.fragments.TitledFragment;
import com.tellaza.lighthouse.util.RestClient;
import com.tellaza.lighthouse.util.StringArraySerializer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One tab: a stack of screens in childContainer, kept in the tab's own child fragment manager so
 * that each screen's parent fragment is its tab. current is the screen on top.
 */
public class TabFragment extends Fragment {

	protected TitledFragment current;
	protected int childContainer;
	private String currentLocation;
	private JSONObject currentLocationData;
	private String title;

	public String getCurrentLocation() {
		return currentLocation;
	}

	public void setCurrentLocation(String currentLocation) {
		this.currentLocation = currentLocation;
	}

	public JSONObject getCurrentLocationData() {
		return currentLocationData;
	}

	public void setCurrentLocationData(JSONObject currentLocationData) {
		this.currentLocationData = currentLocationData;
	}

	/** A screen sets its title as it is built, so the title is shown again once it is on top. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				updateTitle();
			}
		});
	}

	public TitledFragment getCurrent() {
		return current;
	}

	/** Puts the screen on top of this tab's stack; Back returns to the one before. */
	public void navigateTo(TitledFragment fragment) {
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(childContainer, fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(null);
		transaction.commit();
		current = fragment;
		clearActionBar();
		updateTitle();
	}

	/**
	 * Pops this tab's stack. Returns false when the tab is on its first screen, so the activity
	 * leaves.
	 */
	public boolean handleBack() {
		FragmentManager fragmentManager = getChildFragmentManager();
		if (fragmentManager.getBackStackEntryCount() < 1) {
			return false;
		}
		fragmentManager.popBackStackImmediate();
		current = (TitledFragment) fragmentManager.findFragmentById(childContainer);
		showCurrent();
		return true;
	}

	/**
	 * Called when the user selects this tab. A tab's first screen reads the saved lists, which
	 * another tab may have changed, as its view is built, so that view is built again; Back builds
	 * it again when a deeper screen is on top.
	 */
	public void handleTabSelected() {
		FragmentManager fragmentManager = getChildFragmentManager();
		if (current != null && current.getView() != null && fragmentManager.getBackStackEntryCount() == 0) {
			fragmentManager.beginTransaction().detach(current).attach(current).commit();
			fragmentManager.executePendingTransactions();
		}
		showCurrent();
	}

	private void showCurrent() {
		clearActionBar();
		updateTitle();
		if (current != null && current.getView() != null) {
			current.handleRegainsVisibility();
		}
	}

	private void clearActionBar() {
		TabsActivity tabsActivity = (TabsActivity) getActivity();
		if (tabsActivity != null) {
			tabsActivity.hideActionBarItems();
		}
	}

	/**
	 * Shows the title of the screen on top in the action bar, when this is the selected tab. A
	 * screen without a title of its own leaves the tab's title as it is.
	 */
	public void updateTitle() {
		TabsActivity tabsActivity = (TabsActivity) getActivity();
		if (tabsActivity != null && current != null && tabsActivity.getCurrentTab() == this) {
			title = current.getTitle() != null ? current.getTitle() : title;
			tabsActivity.setActionBarTitle(title);
		}
	}

	/** Counts the news of the tab's location that is neither read nor dismissed. */
	public class BuzzUnreadCounter implements IconListItem.UnreadCounter {
		@Override
		public int countUnread(Activity activity) {
			String url = activity.getString(R.string.api_base_url) + "/news/client/"
					+ activity.getString(R.string.client_id) + "/locations/" + getCurrentLocation() + "/active";
			return countUnreadItems(RestClient.get(url, activity), "NewsId", "buzzReadItems", "buzzDismissedItems", activity);
		}
	}

	/** Counts the entries of the subscribed blogs that are neither read nor dismissed. */
	public class BlogsUnreadCounter implements IconListItem.UnreadCounter {
		@Override
		public int countUnread(Activity activity) {
			ArrayList<String> savedBlogs = StringArraySerializer.readStringArrayFromFile("subscribedBlogs", activity);
			if (savedBlogs.isEmpty()) {
				return 0;
			}
			String url = activity.getString(R.string.api_base_url) + "/feederinfos/client/"
					+ activity.getString(R.string.client_id) + "/entries/ids";
			JSONArray entries = RestClient.post(url, new JSONArray(savedBlogs).toString(), activity);
			return countUnreadItems(entries, "FeederInfoId", "blogsReadItems", "blogsDismissedItems", activity);
		}
	}

	private static int countUnreadItems(JSONArray items, String idKey, String readFile, String dismissedFile,
			Activity activity) {
		ArrayList<String> read = StringArraySerializer.readStringArrayFromFile(readFile, activity);
		ArrayList<String> dismissed = StringArraySerializer.readStringArrayFromFile(dismissedFile, activity);
		int count = 0;
		for (int i = 0; i < items.length(); i++) {
			String id = items.optJSONObject(i).optString(idKey);
			if (!read.contains(id) && !dismissed.contains(id)) {
				count++;
			}
		}
		return count;
	}
}

package com.tellaza.lighthouse.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

import com.tellaza.lighthouse.tabs.TabsActivity;

/**
 * A screen shown inside a tab. Its title goes to the action bar, and the action bar's items call
 * its handle methods, which do nothing unless a screen overrides them.
 */
public class TitledFragment extends Fragment {

	protected View view;
	private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The activity holding this screen, or null when the screen is detached.
	 */
	public TabsActivity getTabsActivity() {
		return (TabsActivity) getActivity();
	}

	/** Called when the screen comes back into view: its tab was selected or Back returned to it. */
	public void handleRegainsVisibility() {
	}

	public void handlePhone() {
	}

	public void handleBrowse() {
	}

	public void handleMail() {
	}

	public void handleContact() {
	}

	public void handleMap() {
	}

	public void handleSend() {
	}

	public void handleCalendarToggle() {
	}
}

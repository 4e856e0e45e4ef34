package com.tellaza.lighthouse.custom.listviews.iconlist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.fragments.TitledFragment;
import com.tellaza.lighthouse.tabs.TabFragment;
import com.tellaza.lighthouse.util.LighthouseUI;

import java.util.ArrayList;

/**
 * A tab's grid of modules. A tap opens the item's fragment in the tab, or, after asking, the
 * location's social page or the item's web address.
 */
public class IconListFragment extends TitledFragment {

	private ArrayList<IconListItem> iconListItems = new ArrayList<IconListItem>();
	private final ArrayList<Integer> unreadCounts = new ArrayList<Integer>();
	private IconListAdapter adapter;

	public void setIconListItems(ArrayList<IconListItem> iconListItems) {
		this.iconListItems = iconListItems;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.icon_list_gridview, container, false);
		GridView gridView = (GridView) view.findViewById(R.id.gridView1);
		adapter = new IconListAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new ItemClickHandler());
		countUnread();
		return view;
	}

	/** Back from a module: its items may have been read, so the badges are counted again. */
	@Override
	public void handleRegainsVisibility() {
		countUnread();
	}

	private void countUnread() {
		new CountUnread().execute(getActivity());
	}

	private class CountUnread extends AsyncTask<Activity, Integer, ArrayList<Integer>> {
		@Override
		protected ArrayList<Integer> doInBackground(Activity... params) {
			ArrayList<Integer> counts = new ArrayList<Integer>();
			for (IconListItem item : iconListItems) {
				IconListItem.UnreadCounter counter = item.getUnreadCounter();
				counts.add(counter == null ? 0 : counter.countUnread(params[0]));
			}
			return counts;
		}

		@Override
		protected void onPostExecute(ArrayList<Integer> counts) {
			unreadCounts.clear();
			unreadCounts.addAll(counts);
			adapter.notifyDataSetChanged();
		}
	}

	private class IconListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return iconListItems.size();
		}

		@Override
		public Object getItem(int position) {
			return iconListItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.icon_list_item, parent, false);
			}
			IconListItem item = iconListItems.get(position);
			((ImageView) convertView.findViewById(R.id.icon_list_item_icon)).setImageResource(item.getIconResource());
			((TextView) convertView.findViewById(R.id.icon_list_item_text)).setText(item.getLabel());
			int unread = position < unreadCounts.size() ? unreadCounts.get(position) : 0;
			((TextView) convertView.findViewById(R.id.badgeText)).setText(String.valueOf(unread));
			convertView.findViewById(R.id.badgeLayout).setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}

	private class ItemClickHandler implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			IconListItem item = iconListItems.get(position);
			String target = item.getTarget();
			if (target.equals("facebook")) {
				ask(R.string.external_facebook_dialog_title, R.string.external_facebook_dialog_question,
						"fb://profile/" + locationValue("Facebook").replace("www.", "")
								.replace("https://facebook.com/", "").replace("http://facebook.com/", ""));
			} else if (target.equals("twitter")) {
				ask(R.string.external_twitter_dialog_title, R.string.external_twitter_dialog_question,
						"twitter://user?screen_name=" + locationValue("Twitter").replace("www.", "")
								.replace("https://twitter.com/", "").replace("http://twitter.com/", ""));
			} else if (target.equals("youtube")) {
				ask(R.string.external_youtube_dialog_title, R.string.external_youtube_dialog_question,
						locationValue("YouTube"));
			} else if (target.contains("://")) {
				ask(R.string.external_web_dialog_title, R.string.external_web_dialog_question, target);
			} else {
				openFragment(item);
			}
		}
	}

	private String locationValue(String key) {
		TabFragment tab = (TabFragment) getParentFragment();
		return tab.getCurrentLocationData().optString(key);
	}

	private void ask(int title, int question, final String uri) {
		LighthouseUI.getCallbackDialog(title, question, R.string.yes, R.string.no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
					}
				}, getActivity());
	}

	private void openFragment(IconListItem item) {
		try {
			TitledFragment fragment = (TitledFragment) Class.forName(item.getTarget()).getConstructor().newInstance();
			fragment.setTitle(item.getLabel());
			getTabsActivity().getCurrentTab().navigateTo(fragment);
		} catch (Exception e) {
			Log.e("IconListFragment", "can't open " + item.getTarget(), e);
		}
	}
}

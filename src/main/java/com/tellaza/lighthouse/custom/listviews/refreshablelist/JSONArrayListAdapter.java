package com.tellaza.lighthouse.custom.listviews.refreshablelist;

import android.widget.BaseAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A list adapter over JSON items. A row's id is its position, which RefreshableListView uses as an
 * index into its items. setData keeps the list it is given, so removals reach the caller's list.
 */
public abstract class JSONArrayListAdapter extends BaseAdapter {

	protected ArrayList<JSONObject> data = new ArrayList<JSONObject>();

	public void setData(ArrayList<JSONObject> data) {
		this.data = data;
	}

	public void removeById(int id) {
		data.remove(id);
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public JSONObject getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}

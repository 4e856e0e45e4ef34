package com.tellaza.lighthouse.custom.listviews.refreshablelist;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data source for RefreshableListView. getData() is called from an AsyncTask background thread.
 * Its items are then kept only where isNotDismissed() returns true, sorted, and passed to
 * setData() on the UI thread.
 */
public abstract class RefreshableListBaseAdapter extends JSONArrayListAdapter {
	
	/**
	 * getDetailsFragmentName
	 * abstract method that must be implemented that should return a package name along with 
	 * the desired details fragment class name as a String
	 * @param clickedItem  The item that was clicked
	 * @return The package and class name of the fragment object
	 */
	public abstract String getDetailsFragmentName(JSONObject clickedItem);
	
	/**
	 * getData
	 * abstract method that must be implemented.  should simply return a JSONArray of 
	 * all available data items to send to the list view for display
	 * @return All data items available for display
	 */
	public abstract JSONArray getData();
			
	/**
	 * onRefreshFinish
	 * this method will be called when a refresh of the list view has finished
	 */
	public void onRefreshFinish() {}
 	
	/**
	 * getView
	 * Method that must be implemented.  Should return the individual list view
	 * @param position  The position of the item in the adapter 
	 * @param convertView View that is sent pre-inflated to prevent additional memory usage
	 * @param parent The parent view group
	 * @return View to be inserted at the given position
	 */
	
	abstract public View getView(int position, View convertView, ViewGroup parent);
	
	
	/**
	 * isNotDismissed
	 * Can be overridden to specify particular items that were dismissed and should not return.
	 * by default returns true for all items
	 * @param item  object to compare with dismissed list
	 * @return true if is visible, false if dismissed and should be hidden
	 */
	public boolean isNotDismissed(JSONObject item) {
		return true;
	}

	
	/**
	 * Called when item is clicked to allow client code to perform its own actions
	 * @param item  The item that was just clicked
	 */
	public void onItemClickFinished(View v, JSONObject item) {
			
	}
	
	/**
	 * Called when item is dismissed allowing for custom code to be executed
	 * @param item  The item that was just dismissed
	 */
	public void dismissItem(JSONObject item) {
		
	}
}

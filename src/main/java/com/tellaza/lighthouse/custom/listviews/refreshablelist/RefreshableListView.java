package com.tellaza.lighthouse.custom.listviews.refreshablelist;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.fragments.TitledFragment;
import com.tellaza.lighthouse.tabs.TabsActivity;
import com.tellaza.lighthouse.util.LighthouseUI;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * This class handles a JSONArrayListAdapter that has a pull-to-refresh listener.
 * Requires the adapter to extend RefreshableListBaseAdapter.
 * 
 * Objects that handle refreshable listviews must, at minimum, override onCreateView
 */

public class RefreshableListView extends TitledFragment {

	/**
	 * Loads items off the UI thread. onPostExecute then filters, sorts and installs them on the UI
	 * thread.
	 */
	private class GetDataItems extends AsyncTask<Activity, Integer, JSONArray> {
		
		// Kept from the start: Back may detach this fragment before the fetch ends.
		private final TabsActivity tabsActivity = getTabsActivity();
		
		@Override
		protected JSONArray doInBackground(Activity... parent) {
			//get all items asyncronously			
			return refreshableListAdapter.getData();
		}

		@Override        
		protected void onPostExecute(JSONArray result) {
			// Any exception, a null result included, is printed and the remaining steps are
			// skipped, hiding the progress bar among them.
			try {
				
				// A new list is built each time, so the previous list handed to the adapter is
				// replaced, not changed in place.
				dataItems = new ArrayList<JSONObject>();
				
				//Check to ensure that the item hasn't been removed from the array list
				for (int i = 0; i < result.length(); i++) {
					JSONObject temp = result.getJSONObject(i);
					if (refreshableListAdapter.isNotDismissed(temp)) {
						dataItems.add(temp);
					}
				}
								
				// Sorting happens before setData. Row ids used by the click and dismiss handlers
				// therefore index into this sorted order.
				Collections.sort(dataItems, comparator);
				refreshableListAdapter.setData(dataItems);
				endRefresh();
				setAdapter(refreshableListAdapter);
				tabsActivity.hideProgressBar();
			}
			catch (Exception ex) {
				//ignore
				ex.printStackTrace();
			}			
		}
	}

	private RefreshableListBaseAdapter refreshableListAdapter;
	private ArrayList<JSONObject>dataItems;
	private View defaultFooter;
	private LinearLayout pullToRefreshHeader;
	private Comparator comparator;
	/**
	 * Pull distance in pixels needed to arm a refresh. It stays 0 until endRefresh sets it.
	 */
	private int maxHeaderHeight = 0;
	private boolean pullingDown = false;
	private float touchStartY = 0;
	private boolean detailsFragmentOpen = false;
	private boolean triggerRefresh = false;
	private int positionBeingDismissed;
	protected View view;
	
	//optional tablet mode disable - this allows the details for this particular fragment to be used, 
	//even in tablet mode.
	protected boolean disableTabletMode = false;
	
	
	protected boolean useDefaultEmptyFooter = false;
	
	/**
	 * Subclasses call this from their own onCreateView. The comparator and the adapter are both
	 * required.
	 */
	protected View onCreateView (LayoutInflater inflater, ViewGroup container, 
			Comparator comparator, 
			RefreshableListBaseAdapter listAdapter) {
		if (	(listAdapter == null) ||			
				(comparator == null))
			throw new NullPointerException("comparator, listAdapter,  refreshableListAdapter, " +
					" and detailsFragment must be set for RefreshableListView.");
		
		this.refreshableListAdapter = listAdapter;
		this.comparator = comparator;
		// Inflated without a parent, because it is only attached later as a footer.
		defaultFooter = inflater.inflate(R.layout.listview_footer_no_items, null);
		view = inflater.inflate(R.layout.refreshable_list_listview, container, false);
		
		//Removes the detailspane from the layout on a tablet when tablet mode is disabled.
		if((getString(R.string.configuration).compareTo("tablet")==0) && disableTabletMode){
				((FrameLayout)view.findViewById(R.id.details_pane)).setVisibility(View.GONE);
				LinearLayout listSection=(LinearLayout)view.findViewById(R.id.pull_list_view);
				listSection.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT)); //FILL_PARENT is deprecated
		}
		//checks to see if there are DataItems to fill the adapter
		if (dataItems == null) {
			//start up progress spinner and refresh
			getTabsActivity().setActionBarTitle(getTitle());
			// A fetch starts only when no items were loaded yet. A rebuilt view reuses the
			// existing list.
			doRefresh();
		}
		//if details fragment open, dont refresh fragment
		if (detailsFragmentOpen) {
			//this signals that a details fragment is awaiting on top of us
			setAdapter(listAdapter);
			// endRefresh reads dataItems.size(), so dataItems must already be loaded on this path.
			endRefresh();
		}
		return view;
	}
	
	
	@Override
	public void handleRegainsVisibility(){
		setAdapter(refreshableListAdapter);
		View v=view.findViewById(R.id.please_select_text);
		if (v!=null) v.setVisibility(View.GONE);
	}
	
	/**
	 * Pushes the current items and replaces all three listeners on every call. view must already
	 * be inflated.
	 */
	void setAdapter(JSONArrayListAdapter adapter) {
		adapter.setData(dataItems);
		
		ListView lv = (ListView) view.findViewById(R.id.list_view);
		lv.setAdapter(adapter);
		lv.setOnItemLongClickListener(new LongClickHandler());
		lv.setOnTouchListener(new touchHandler());		
		lv.setOnItemClickListener(new itemClickHandler());
		//collapse the header
		endRefresh();
	}
	 
	void endRefresh() {
		//collapse the header again
		pullToRefreshHeader = (LinearLayout) view.findViewById(R.id.pull_to_refresh_header);
		// A header pulled to 100 px or more arms a refresh.
		maxHeaderHeight=100;
		setHeaderHeight(0);
		ListView lv = (ListView) view.findViewById(R.id.list_view);
		// The empty footer is added at most once, only when the list is empty and the subclass
		// opted in. It is not removed here. It is not selectable, so it gets no item clicks.
		if ((dataItems.size() < 1) && useDefaultEmptyFooter && (lv.getFooterViewsCount() < 1)) {				
			assert(defaultFooter != null);
			lv.addFooterView(defaultFooter, null, false);
		}
		
		refreshableListAdapter.onRefreshFinish();
	}
	
	void doRefresh() {
		//spin a progress spinner		
		getTabsActivity().showProgressBar();
		new GetDataItems().execute(getTabsActivity());
	}
	
	/**
	 * Negative drag values collapse the header to 0. The width is always set to 500 px.
	 */
	private void setHeaderHeight(int height) {
				
		//TODO: try to make header height relative to list view height?
			
		ViewGroup.LayoutParams lp = 
			pullToRefreshHeader.getLayoutParams();
		assert(lp != null);
		if (height > 0) {
			lp.height = height;
		}
		else {
			lp.height = 0;
		}
		lp.width = 500;
			
		pullToRefreshHeader.setLayoutParams(lp);		
	}
	
	private class touchHandler implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			//get the listview
			ListView lv = (ListView) v.findViewById(R.id.list_view);
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			    // detect when ACTION_DOWN with focus on the first item (used to detect pull down)
				if (lv.getFirstVisiblePosition() == 0) {
					pullingDown = true;					
					touchStartY = event.getY();					
					triggerRefresh = false;
					//set all the text back to its default
					TextView tv = (TextView) (pullToRefreshHeader).findViewById(R.id.pull_to_refresh_text_view);
					tv.setText(R.string.pull_to_refresh);
				}
				break;    
			case MotionEvent.ACTION_MOVE:
				//if still pulling down, continue with pull-to-sync
				//we also need to check if at bottom, if so, we are going the opposite way, and
				//do not use this code
				if (lv.getCount() == lv.getFooterViewsCount() && !pullingDown) {
					pullingDown = true;
				}
				else if (pullingDown) {					
					//experimenting with a slow Y value ...					
					int Y = (int) event.getY();					
					//halve for scroll effect					
					int headerHeight = Math.round((Y - touchStartY)/2);
					if (headerHeight < maxHeaderHeight) {
						TextView tv = (TextView) (pullToRefreshHeader).findViewById(R.id.pull_to_refresh_text_view);
						tv.setText(R.string.pull_to_refresh);
						setHeaderHeight(headerHeight);					
						triggerRefresh = false;
					}
					else {
						//text display change here						
						TextView tv = (TextView) (pullToRefreshHeader).findViewById(R.id.pull_to_refresh_text_view);
						tv.setText(R.string.release_to_refresh_text);
						setHeaderHeight(headerHeight);						
						triggerRefresh = true;
					}					
				}
				break;
			case MotionEvent.ACTION_UP:
				// detect ACTION_UP so we can uncover the spinner when the touch stops
				if (pullingDown) {
					pullingDown = false;
					//TODO: animate collapse instaed of this
					//trigger snap back action
					setHeaderHeight(0);
					if (triggerRefresh) {
						doRefresh();
					}					
				}
				break;
			}
			//ALWAYS return false so that the onItemClick still works
			return false;
		}
	}
	
	private class itemClickHandler implements AdapterView.OnItemClickListener {
		/**
		 * The item is looked up by row id, not position, so the adapter's ids must equal indexes
		 * into dataItems.
		 */
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			//get the JSONObject for this item
			JSONObject o = dataItems.get((int)id);
			//pass this as an argument
			Bundle bundle = new Bundle();
			//put the selected item in the bundle
			bundle.putString("dataItem", o.toString());
			
			//open details fragment if available
			TitledFragment detailsFragment = getInstanceOfDetailsFragment(o);
			// null when no fragment name is given or it can't be instantiated. The click then does
			// nothing and onItemClickFinished is not called.
			if (detailsFragment != null) {
				//put the data into the fragment
				detailsFragment.setArguments(bundle);
				
				//switch to open the details fragment
				if((getString(R.string.configuration).compareTo("tablet"))==0 && !disableTabletMode){
						// This flag is never cleared here. Once it is set, a rebuilt view
						// reinstalls the adapter instead of waiting for a fetch.
						detailsFragmentOpen = true;						
						//context fragment, open in details section (phone opens in context)
						FragmentTransaction ft=getChildFragmentManager().beginTransaction();
						ft.replace(R.id.details_pane, detailsFragment);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
						
						//unset the please select text
						view.findViewById(R.id.please_select_text).setVisibility(View.GONE);
				}
				else{
					//TODO: (Possible source of issues)
					//set flag to note that details fragment is open. 
					//this is used in "onCreateView" to determine whether or not to refresh
					detailsFragmentOpen = true;
					
					//cause a replacement with animation
					getTabsActivity().getCurrentTab().navigateTo(detailsFragment);
				}
				refreshableListAdapter.onItemClickFinished(v, o);
			}
		}
	}

	private class LongClickHandler implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Stored for the dialog callback. The same id-as-index rule applies as for clicks.
			positionBeingDismissed = (int)id;
			LighthouseUI.getCallbackDialog(R.string.dismiss_item_dialog_title, R.string.dismiss_item_dialog_question, R.string.yes, R.string.no, new dismissItemYesClickHandler(), getActivity());        	
			// Returning true consumes the long press, so no item click also fires.
			return true;
		}
		
	}

	private class dismissItemYesClickHandler implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Remove the item from the dataset
			JSONObject currentItem = dataItems.get(positionBeingDismissed);		
			
			// The subclass hook runs before the local removal, so the item is still present in the
			// list when it is called.
			refreshableListAdapter.dismissItem(currentItem);
			
			//dismiss this item locally as well
			refreshableListAdapter.removeById(positionBeingDismissed);
			
			//Updates the view
			refreshableListAdapter.notifyDataSetChanged();
			
		}		
	}
	
	/**
	 * The named class needs a public no-argument constructor and must be a TitledFragment. Any
	 * failure is printed and null is returned.
	 */
	private TitledFragment getInstanceOfDetailsFragment(JSONObject clickedItem) {
		//declare the fragment object to use
		TitledFragment df = null;
		//get the details fragment name that corresponds to the passed item
		String tf_name = refreshableListAdapter.getDetailsFragmentName(clickedItem);
		//make sure the class string is not empty for some reason
		if (tf_name != null && !tf_name.equals("")) {
			//create a class to use to create an instance of "tf_name"
	        Class tfc;
			try {
				//select class of fragment by name
				tfc = Class.forName(tf_name);
				//get constructor of selected class
				Constructor con = tfc.getConstructor();
				//instantiate the fragment
				df = (TitledFragment) con.newInstance();
			}  
			catch (Exception e) {				
				e.printStackTrace();
			}											
		}
		return df;
	}
	
	/**
	 * removeItem
	 * method that removes an item from the data items and updates the view adapter.
	 * Children of this class can override this to do more intricate work with the data item.
	 * @param item  The item to remove
	 */	
	protected void removeItem(JSONObject item) {
		dataItems.remove(item);
		refreshableListAdapter.notifyDataSetChanged();
	}
}

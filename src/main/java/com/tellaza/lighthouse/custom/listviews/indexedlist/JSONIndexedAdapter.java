package com.tellaza.lighthouse.custom.listviews.indexedlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.tellaza.lighthouse.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/*
* This class handles an indexed list of JSONObjects.  Section indices are built
* for each item by the given IJSONItemIndexBuilder, and items can be filtered by their Name field.
* 
* @see android.widget.BaseAdapter [Superclass]
* @see android.widget.SectionIndexer [Interface]
* @see android.widget.Filterable [Interface]
*/
public class JSONIndexedAdapter extends BaseAdapter implements SectionIndexer, Filterable {
	
	@Override
	public Filter getFilter() {
		Filter f = new Filter(){
	
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				
                FilterResults results = new FilterResults();
                
                // A full copy of the original items is filtered on every pass, so each constraint
                // narrows the complete set rather than the previous result. This runs on a worker
                // thread, so the shown itemList is replaced only in publishResults.
                ArrayList<JSONObject> allItems = new ArrayList<JSONObject>(originalItemList);
                
                if(constraint == null || constraint.length()==0){
                	//If there is no constraint, just use whatever the original list was.
	               	results.values = new ArrayList<JSONObject>(originalItemList);
	               	// The count is taken from the fresh copy, which holds the same items as the
	               	// values just set.
	               	results.count = allItems.size();
                }else{
                	
                	ArrayList<JSONObject> newValues = new ArrayList<JSONObject>();
                			                	
                	//Check to see if the searchText is contained in the Name field
                	for (JSONObject item : allItems){
                		
                		// Items that have no Name field are printed and left out of the results,
                		// so they never appear in a filtered list.
                		String name = null;
						try {
							//Get the name field, force to uppercase for searches.
							name = item.getString("Name").toUpperCase();
							
	                    	//Check if the constraint is contained in the fields.
	                    	if( 
	                    		(name.contains(constraint.toString().toUpperCase()))
	                    		
	                    	){
	                    		newValues.add(item);//Add member to list.
	                    	}
                    	
						} catch (JSONException e) {
							e.printStackTrace();
						}
                	}
                	
                	results.values = newValues;
            		results.count = newValues.size();
                }
                
                return results;		
			}
	
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// publishResults runs on the UI thread. Sections are rebuilt from the new list
				// before the notify, so the SectionIndexer and the rows stay in step.
				itemList = (ArrayList<JSONObject>)results.values;
				updateSectionIndices();
				notifyDataSetChanged();
			}
			
		};
		return f;
	}

	private final IJSONItemIndexBuilder indexBuilder;
	private ArrayList<String> sectionIndices;
	private final ArrayList<JSONObject> originalItemList;
	private ArrayList<JSONObject> itemList;
		
	public JSONIndexedAdapter(ArrayList<JSONObject> itemList, IJSONItemIndexBuilder ib) {
		super();
		// The full set is copied once and never changed afterwards. itemList starts as the
		// caller's own list and is only replaced by the first filter.
		originalItemList = new ArrayList<JSONObject>(itemList);
		this.itemList = itemList;
		this.indexBuilder = ib;
		this.updateSectionIndices();
	}
	
	/**
	 * Sections are listed in order of first appearance, each only once. For example, keys A, B, A,
	 * C give [A, B, C].
	 */
	private void updateSectionIndices() {
		
		sectionIndices = new ArrayList<String>();
		
		for (JSONObject item : itemList) {
			if (!sectionIndices.contains(this.indexBuilder.buildIndex(item)))
				sectionIndices.add(this.indexBuilder.buildIndex(item));
		}
		
		notifyDataSetChanged();
		
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return itemList.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public JSONObject getItem(int position) {
		return itemList.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return itemList.get(position).hashCode();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			Context c = parent.getContext();			
			assert(c != null);			
			convertView = LayoutInflater.from(c).inflate(R.layout.listview_item_simple_item, parent, false); //use the most basic of layouts
		}
		assert(convertView != null);
		TextView text_view = ((TextView)convertView.findViewById(R.id.item_text));
		text_view.setText("");
		return convertView;
	}	

	/* (non-Javadoc)
	 * @see android.widget.SectionIndexer#getPositionForSection(int)
	 */
	@Override
	public int getPositionForSection(int sectionIndex) {
		// Returns the first position whose key equals the section's name, or 0 if none does. For
		// example, with keys A, A, B, section 1 ("B") gives position 2. sectionIndex must be
		// within the current section list.
		for (int i = 0; i < this.getCount(); i++) 
		{			
			String indexName = this.indexBuilder.buildIndex(this.getItem(i));
			String sectionName = sectionIndices.get(sectionIndex);
			if (indexName.equals(sectionName))
				return i;
		}
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.widget.SectionIndexer#getSectionForPosition(int)
	 */
	@Override
	public int getSectionForPosition(int arg0) {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.widget.SectionIndexer#getSections()
	 */
	@Override
	public Object[] getSections() {
		// Copies the sections in list order, so array index i is the same section that
		// getPositionForSection(i) looks up.
		String[] sections = new String[sectionIndices.size()];
        for (int i = 0; i < sectionIndices.size(); i++)
        	sections[i] = sectionIndices.get(i);
        return sections;
	}

}

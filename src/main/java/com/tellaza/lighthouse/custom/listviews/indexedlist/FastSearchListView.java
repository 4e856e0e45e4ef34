package com.tellaza.lighthouse.custom.listviews.indexedlist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView whose fast-scroll thumb moves by the adapter's sections (the letter index of a
 * SectionIndexer adapter).
 */
public class FastSearchListView extends ListView {

	public FastSearchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFastScrollEnabled(true);
	}
}

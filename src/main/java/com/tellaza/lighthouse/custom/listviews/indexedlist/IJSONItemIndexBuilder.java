/*
 * Declares one callback that turns a JSON item into its section name.
 */
package com.tellaza.lighthouse.custom.listviews.indexedlist;

import org.json.JSONObject;

public interface IJSONItemIndexBuilder {
	/**
	 * Items returning equal strings share one section in the indexed adapter.
	 */
	public String buildIndex(JSONObject item);
}

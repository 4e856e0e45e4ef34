/*
 * Orders JSON records lexicographically by the string stored under a key fixed at construction.
 */
package com.tellaza.lighthouse.util.comparators;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONComparator implements Comparator<JSONObject> {
    private final String sortKey;

    public JSONComparator(String sortKey) {
        this.sortKey = sortKey;
    }

    @Override
    public int compare(JSONObject lhs, JSONObject rhs) {
        int c = 0;
        try {
            c = lhs.getString(sortKey).compareTo(rhs.getString(sortKey));
        } catch(JSONException ex) {
            // A missing key in either record prints the trace and returns 0, so that pair counts
            // as equal.
            ex.printStackTrace();
        }
        return c;
    }
}

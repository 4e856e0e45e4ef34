/*
 * Orders JSON records by a date string, reading DisplayDate when present and falling back to Date;
 * the strings are compared lexicographically, not parsed as dates.
 */
package com.tellaza.lighthouse.util.comparators;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class DateComparator implements Comparator<JSONObject> {
    @Override
    public int compare(JSONObject lhs, JSONObject rhs) {
        int c = 0;
        try {
            String lhsDate, rhsDate;
            if (lhs.has("DisplayDate"))
                lhsDate = lhs.getString("DisplayDate");
            else
                lhsDate = lhs.getString("Date");

            if (rhs.has("DisplayDate"))
                rhsDate = rhs.getString("DisplayDate");
            else
                rhsDate = rhs.getString("Date");

            c = lhsDate.compareTo(rhsDate);
        } catch(JSONException ex) {
            // If either record lacks both keys, getString throws and the pair counts as equal (0).
            ex.printStackTrace();
        }
        return c;
    }
}

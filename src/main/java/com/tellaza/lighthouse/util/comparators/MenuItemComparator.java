/*
 * Compares menu JSON records by their MenuDate string, using the presence of a MenuItem key only
 * to break ties.
 */
package com.tellaza.lighthouse.util.comparators;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuItemComparator implements Comparator<JSONObject> {

    // Sorts by MenuDate; on the same date, entries without a MenuItem come first.
    @Override
    public int compare(JSONObject lhs, JSONObject rhs) {
        try {
            // When both or neither record has MenuItem, only the dates decide, so same-date
            // records of the same kind compare as 0.
            if (lhs.has("MenuItem") && rhs.has("MenuItem")){
                return lhs.getString("MenuDate").compareTo(rhs.getString("MenuDate"));
            } else if (!lhs.has("MenuItem") && !rhs.has("MenuItem")) {
                return lhs.getString("MenuDate").compareTo(rhs.getString("MenuDate"));
            } else if (!lhs.has("MenuItem") && rhs.has("MenuItem")) {
                // Example: with equal MenuDate values and only rhs holding MenuItem, the result is
                // -1, so lhs sorts first.
                if (lhs.getString("MenuDate").equals(rhs.getString("MenuDate")))
                    return -1;
                else
                    return lhs.getString("MenuDate").compareTo(rhs.getString("MenuDate"));
            } else if (lhs.has("MenuItem") && !rhs.has("MenuItem")) {
                if (lhs.getString("MenuDate").equals(rhs.getString("MenuDate")))
                    return 1;
                else
                    return lhs.getString("MenuDate").compareTo(rhs.getString("MenuDate"));
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // This is reached only when a MenuDate is missing and the exception has been caught.
        return 0;
    }
}

/*
 * A directory screen titled with the who-to-call label. Its location id is the parent tab's
 * current location plus one, so "4" becomes "5", and a non-numeric location throws
 * NumberFormatException.
 */
package com.tellaza.lighthouse.fragments;

import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.tabs.TabFragment;

public class WhoToCallFragment extends DirectoryFragment {

    @Override
    protected String getLocationId() {
        TabFragment parent = (TabFragment)getParentFragment();
        Integer nextId = Integer.parseInt(parent.getCurrentLocation()) + 1;
        return nextId.toString();
    }

    @Override
    protected String getModuleTitle() {
        return getString(R.string.district_who_to_call_label);
    }


}

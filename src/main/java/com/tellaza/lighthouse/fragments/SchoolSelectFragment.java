/*
 * Hosts a MySchoolsFragment in the my_schools_frame container. The child is created once per
 * instance and reused each time the view is rebuilt, and it gets the click listener held at that
 * moment. setClickListener must therefore be called before the first onCreateView for the child to
 * receive it.
 */
package com.tellaza.lighthouse.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellaza.lighthouse.R;

/**
 * A {@link TitledFragment} that displays school selection options
 */
public class SchoolSelectFragment extends TitledFragment {

    private MySchoolsFragment mySchoolsFragment;
    private View.OnClickListener clickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragments_school_select,
                container, false);
        if (mySchoolsFragment == null) {
            mySchoolsFragment = new MySchoolsFragment();
            mySchoolsFragment.setClickListener(getClickListener());
        }

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.my_schools_frame, mySchoolsFragment);
        // The commit is carried out later by the child fragment manager, not before this method
        // returns.
        fragmentTransaction.commit();

        return view;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}

/*
 * Shows one blog, passed as JSON under the "dataItem" argument, with a toggle for subscribing to
 * it. The toggle starts checked when the blog's FeederId is in the "subscribedBlogs" list read
 * from file, and each click updates that list and writes it back to the same file.
 */
package com.tellaza.lighthouse.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.util.StringArraySerializer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageBlogFragment extends TitledFragment {
    private ArrayList<String> subscribedBlogs;
    private JSONObject data;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The list is reread from file on each creation, so changes made elsewhere show up when
        // this screen opens again.
        subscribedBlogs = StringArraySerializer.readStringArrayFromFile("subscribedBlogs", getActivity().getBaseContext());

        view = inflater.inflate(R.layout.fragments_manage_blog, container, false);

        try {
            data = new JSONObject(getArguments().getString("dataItem"));
            ToggleButton subscriptionButton = (ToggleButton) view.findViewById(R.id.subscriptionToggleButton);

            // FeederId is the key stored in the subscription list. If the JSON lacks it, the catch
            // below skips wiring the listener and setting the name.
            if (subscribedBlogs.contains(data.getString("FeederId"))) {
                subscriptionButton.setChecked(true);
            } else {
                subscriptionButton.setChecked(false);
            }

            subscriptionButton.setOnClickListener(new subscribeClickListener());
            TextView name = (TextView) view.findViewById(R.id.item_text);
            name.setText(data.getString("Name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    private class subscribeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            ToggleButton subscriptionButton = (ToggleButton) ManageBlogFragment.this.view.findViewById(R.id.subscriptionToggleButton);
            try {
                // The toggle has already flipped when onClick runs, so isChecked is the new state.
                // Unchecking writes the file only when the id was actually in the list.
                if (subscriptionButton.isChecked()) {
                    subscribedBlogs.add(data.getString("FeederId"));
                    StringArraySerializer.writeStringArrayToFile(subscribedBlogs, "subscribedBlogs", getActivity().getBaseContext());
                } else if (subscribedBlogs.contains(data.getString("FeederId"))) {
                    subscribedBlogs.remove(data.getString("FeederId"));
                    StringArraySerializer.writeStringArrayToFile(subscribedBlogs, "subscribedBlogs", getActivity().getBaseContext());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}

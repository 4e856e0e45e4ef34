/*
 * Shows one school, passed as JSON under "dataItem", with a subscribe toggle backed by the
 * "subscribedSchools" file and keyed by LocationId. When the school is subscribed and the device
 * reports GCM as available, a second toggle controls push notifications for that location, backed
 * by the "savedLocationPushes" list. Changing the push state goes through setPushToggle, which
 * updates the list in memory and starts UpdateLocationPush. That task sends a PUT to the
 * locationpushes endpoint and then calls updatePushSubscription to write the list to file. Both of
 * those steps change the list while holding the fragment's lock.
 */
package com.tellaza.lighthouse.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tellaza.lighthouse.LighthouseApp;
import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.util.RestClient;
import com.tellaza.lighthouse.util.StringArraySerializer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageSchoolFragment extends TitledFragment {
    /**
     * Read once per onCreateView and used only to decide whether the push section is shown.
     * UpdateLocationPush checks GCM again itself.
     */
    private boolean notificationsAvailable;
    private ArrayList<String> subscribedSchools;
    private ArrayList<String> savedLocationPushes;
    private JSONObject data;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LighthouseApp lighthouseApp = (LighthouseApp) getActivity().getApplication();
        notificationsAvailable = lighthouseApp.getDeviceConfiguration().isGCMAvailable();


        savedLocationPushes = StringArraySerializer.readStringArrayFromFile("savedLocationPushes", getActivity().getBaseContext());
        subscribedSchools = StringArraySerializer.readStringArrayFromFile("subscribedSchools", getActivity().getBaseContext());

        view = inflater.inflate(R.layout.fragments_manage_school, container, false);

        try {
            data = new JSONObject(getArguments().getString("dataItem"));
            ToggleButton subscriptionButton = (ToggleButton) view.findViewById(R.id.subscriptionToggleButton);
            RelativeLayout notificationLayout = (RelativeLayout) view.findViewById(R.id.notification_subscription_section);

            // The push section appears only for a subscribed school on a device with GCM. It is
            // hidden in every other case.
            if (subscribedSchools.contains(data.getString("LocationId"))) {
                subscriptionButton.setChecked(true);
                if (notificationsAvailable) {
                    notificationLayout.setVisibility(View.VISIBLE);
                    ToggleButton toggle = (ToggleButton) view.findViewById(R.id.pushToggleButton);
                    toggle.setOnClickListener(new onToggleClick());
                    // setChecked does not fire the OnClickListener, so restoring the saved state
                    // here sends no request.
                    toggle.setChecked(savedLocationPushes.contains(data.getString("LocationId")));
                } else {
                    notificationLayout.setVisibility(View.GONE);
                }
            } else {
                subscriptionButton.setChecked(false);
                notificationLayout.setVisibility(View.GONE);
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

            ToggleButton subscriptionButton = (ToggleButton) ManageSchoolFragment.this.view.findViewById(R.id.subscriptionToggleButton);
            RelativeLayout notificationLayout = (RelativeLayout) ManageSchoolFragment.this.view.findViewById(R.id.notification_subscription_section);

            try {
                // Subscribing turns push on by default through setPushToggle(true), which also
                // starts the server request.
                if (subscriptionButton.isChecked()) {
                    subscribedSchools.add(data.getString("LocationId"));
                    StringArraySerializer.writeStringArrayToFile(subscribedSchools, "subscribedSchools", getActivity().getBaseContext());
                    if (notificationsAvailable) {
                        notificationLayout.setVisibility(View.VISIBLE);
                        ToggleButton toggle = (ToggleButton) ManageSchoolFragment.this.view.findViewById(R.id.pushToggleButton);
                        toggle.setOnClickListener(new onToggleClick());
                        setPushToggle(true);
                    } else {
                        notificationLayout.setVisibility(View.GONE);
                    }
                } else {
                    // Unsubscribing always turns push off and starts a request, even when the id
                    // was not in the subscribed list.
                    if (subscribedSchools.contains(data.getString("LocationId"))) {
                        subscribedSchools.remove(data.getString("LocationId"));
                        StringArraySerializer.writeStringArrayToFile(subscribedSchools, "subscribedSchools", getActivity().getBaseContext());
                    }
                    notificationLayout.setVisibility(View.GONE);
                    setPushToggle(false);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class onToggleClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ToggleButton toggle = (ToggleButton) view;
            try {
                // The click has already flipped the toggle, so this passes the new state and
                // setPushToggle sets the same value again.
                setPushToggle(toggle.isChecked());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates the in-memory list right away. The file is written only by updatePushSubscription,
     * after the server request; both hold this fragment's lock while they change the list.
     */
    private void setPushToggle(boolean checked) throws JSONException {
        ToggleButton toggle = (ToggleButton) view.findViewById(R.id.pushToggleButton);
        toggle.setChecked(checked);
        synchronized (this) {
            // Reads the state back from the toggle just set, so it matches checked.
            if (toggle.isChecked()) {
                savedLocationPushes.add(data.getString("LocationId"));
            } else {
                savedLocationPushes.remove(data.getString("LocationId"));
            }
        }

        // The task works through the Activity passed here, as Back may detach this fragment
        // before the task runs or ends.
        new UpdateLocationPush().execute(getActivity());
    }

    private class UpdateLocationPush extends AsyncTask<Activity, Integer, JSONArray> {
        @Override
        protected JSONArray doInBackground(Activity... params) {
            LighthouseApp lighthouseApp = (LighthouseApp) params[0].getApplication();
            // Without GCM the task returns null and sends nothing. The in-memory change from
            // setPushToggle is then not written to file.
            if (lighthouseApp.getDeviceConfiguration().isGCMAvailable()) {
                try {
                    ToggleButton toggle = (ToggleButton) view.findViewById(R.id.pushToggleButton);
                    JSONObject jsonObject = new JSONObject();
                    // Active is read from the toggle when the task runs, not from the value passed
                    // to setPushToggle.
                    jsonObject.put("Active", toggle.isChecked());
                    jsonObject.put("LocationId", data.getString("LocationId"));
                    jsonObject.put("Platform", "android");
                    jsonObject.put("UDID", lighthouseApp.getDeviceConfiguration().getGCMRegistrationID());

                    String url = params[0].getString(R.string.api_base_url) + "/locationpushes/client/" + params[0].getString(R.string.client_id) + "/";
                    RestClient.put(url, jsonObject, params[0]);
                    // Persisting happens only after the PUT call returns, and RestClient.put's
                    // return value is not checked.
                    updatePushSubscription(toggle.isChecked(), data.getString("LocationId"), params[0]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    private synchronized void updatePushSubscription(boolean active, String location, Activity activity) {
        // Adds or removes only when needed, so repeated calls with the same state keep one entry
        // per location. The whole list is then written whether or not it changed.
        if (!active && savedLocationPushes.contains(location)) {
            savedLocationPushes.remove(location);
        } else if (active && !savedLocationPushes.contains(location)) {
            savedLocationPushes.add(location);
        }
        StringArraySerializer.writeStringArrayToFile(savedLocationPushes, "savedLocationPushes", activity.getBaseContext());
    }
}

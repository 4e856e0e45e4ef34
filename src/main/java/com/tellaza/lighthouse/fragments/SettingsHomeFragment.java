package com.tellaza.lighthouse.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.tellaza.lighthouse.LighthouseApp;
import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.util.RestClient;
import com.tellaza.lighthouse.util.StringArraySerializer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsHomeFragment extends TitledFragment {

    /**
     * Request code for the Play Services error dialog; the activity gets the result back under
     * this code.
     */
    private static final int
            PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Set once getChildFragments has run. Until then onCreateView does not set up the children;
     * handleRegainsVisibility does the first setup.
     */
    private boolean createdOnce = false;

    private MySchoolsFragment mySchoolsFragment;

    /**
     * Location ids with push turned on, mirrored in the file "savedLocationPushes".
     */
    private ArrayList<String> savedLocationPushes;

    /**
     * Handles the updating of the in memory string array list as well as
     * the string array list value stored on disk.
     * @param enabled
     * whether the current location should be subscribed.
     * @param activity
     * the activity the task was started with, as this fragment may be detached by now.
     */
    private void updatePushSubscription(boolean enabled, Activity activity) {
        // Keeps the list free of duplicates: it only adds a missing id and only removes a present
        // one. The file is rewritten even when nothing changed. Called from the background tasks.
        LighthouseApp app = (LighthouseApp)activity.getApplication();
        String locationId = app.getClientLocationId();

        // remove push subscription if not needed.
        if (!enabled &&
                savedLocationPushes.contains(locationId)) {
            savedLocationPushes.remove(locationId);
        }

        // add push subscription if enabled and not yet recorded
        else if (enabled && !savedLocationPushes.contains(locationId)) {
            savedLocationPushes.add(locationId);
        }

        // finally, save the updates back to disk.
        StringArraySerializer.writeStringArrayToFile(
                savedLocationPushes,
                "savedLocationPushes",
                activity.getBaseContext());
    }

    /** Runs each time the Fragment regains visibility.  This is especially
     * important when the Fragment is visible within a detail pane on a larger
     * device as the surrounding views may need to be hidden.
     */
    @Override
    public void handleRegainsVisibility() {
        super.handleRegainsVisibility();
        // A null mySchoolsFragment means getChildFragments has never run for this fragment.
        if (mySchoolsFragment == null) {
            // call this method to initialize data.
            getChildFragments();
        }

        // hide the large label indicating to select a tab from a list.
        View pleaseSelectText = view.findViewById(R.id.please_select_text);
        // This view does not exist in every layout, hence the null check.
        if (pleaseSelectText != null) {
            pleaseSelectText.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragments_settings_home,
                container,
                false);

        if (createdOnce) {

            // the child fragments were set up before, so set them up
            // again for the newly inflated view.
            getChildFragments();
        }

        return view;
    }

    /** Sets up the child fragments and the push subscription panel.
     */
    private void getChildFragments() {
        // Reads the file's existence before reading the list, because readStringArrayFromFile
        // gives an empty list either way. Only pushChanged tells "never saved" apart from "saved
        // empty".
        LighthouseApp app = (LighthouseApp)getActivity().getApplication();

        // record whether the saved location push list has been
        // written before
        boolean pushChanged = StringArraySerializer.fileExists(
                "savedLocationPushes",
                getActivity().getBaseContext());

        // retrieve the location push data from file, if it has
        // been created, or we just create an empty list.
        savedLocationPushes =
                StringArraySerializer.readStringArrayFromFile(
                        "savedLocationPushes",
                        getActivity().getBaseContext());

        // subscribed unless the saved list exists and lacks this location
        boolean alreadySubscribed = true;
        // No file yet: alreadySubscribed stays true and the toggle starts checked. File exists
        // without this location: false, so the toggle starts unchecked.
        if (!savedLocationPushes.contains(
                app.getClientLocationId()) && pushChanged) {
            alreadySubscribed = false;
        }

        // retrieve location data, if needed
        if (mySchoolsFragment == null) {
            // Kept across calls so the same instance is placed into the newly inflated frame.
            mySchoolsFragment =
                    new MySchoolsFragment();
        }

        FragmentTransaction ft;
        ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.my_schools_frame, mySchoolsFragment);
        ft.commit();
        
        // The blogs frame is filled only when the Blogs module is enabled, with a new instance
        // each time.
        if (app.getModuleConfigurations().isEnabled("Blogs")) {
	        MyBlogsFragment blogsFragment =
	                   new MyBlogsFragment();
	        
	            ft = getChildFragmentManager().beginTransaction();
	        ft.replace(R.id.my_blogs_frame, blogsFragment);
	        ft.commit();
        }

        // conditionally show the push subscription portion of this
        // fragment.
        RelativeLayout districtNotificationsPanel;
        districtNotificationsPanel =
                (RelativeLayout)view.findViewById(R.id.district_notification_panel);

        RelativeLayout noPlayPanel;
        noPlayPanel =
                (RelativeLayout)view.findViewById(R.id.no_play_services_panel);

        // Shows either the subscription toggle or the "no Play Services" panel, never both.
        if (app.getDeviceConfiguration().isGCMAvailable()) {

            districtNotificationsPanel.setVisibility(View.VISIBLE);
            noPlayPanel.setVisibility(View.GONE);

            ToggleButton theToggle;
            theToggle =
                    (ToggleButton) view.findViewById(R.id.subscriptionToggleButton);
            theToggle.setOnClickListener(new onToggleClick());
            // setChecked does not fire the OnClickListener, so setting the start state sends
            // nothing to the server.
            theToggle.setChecked(alreadySubscribed);

            // record default push subscription
            if (!pushChanged) {
                // Runs only while no saved file exists. DefaultLocationPush writes the file, so
                // later calls find pushChanged true and skip this.
                new DefaultLocationPush().execute(getActivity());
            }
        } else {
            districtNotificationsPanel.setVisibility(View.GONE);
            noPlayPanel.setVisibility(View.VISIBLE);
            noPlayPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int resultCode =
                            GooglePlayServicesUtil.isGooglePlayServicesAvailable(
                                    getActivity().getBaseContext());

                    // The dialog appears only for recoverable errors. Otherwise, or on success,
                    // the click does nothing and the panel stays until rebuilt.
                    if (resultCode != ConnectionResult.SUCCESS) {
                        if(GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                            GooglePlayServicesUtil.getErrorDialog(
                                    resultCode,
                                    getActivity(),
                                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
                        }
                    }
                }
            });
        }

        // set the "one-time" created boolean to true
        createdOnce = true;
    }

    private class onToggleClick implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            ToggleButton toggle = (ToggleButton)view;

            // update the in-memory and on-file string arrays.
            LighthouseApp app = (LighthouseApp)getActivity().getApplication();
            // Read again: a school page in another tab may have changed the file since.
            savedLocationPushes = StringArraySerializer.readStringArrayFromFile("savedLocationPushes", getActivity().getBaseContext());
            // The list and file are updated at once. UpdateLocationPush writes them again through
            // updatePushSubscription after the server call.
            if (toggle.isChecked()) {
                savedLocationPushes.add(app.getClientLocationId());
                StringArraySerializer.writeStringArrayToFile(savedLocationPushes,
                        "savedLocationPushes",
                        getActivity().getBaseContext());
            }
            else {
                savedLocationPushes.remove(app.getClientLocationId());
                StringArraySerializer.writeStringArrayToFile(savedLocationPushes,
                        "savedLocationPushes",
                        getActivity().getBaseContext());
            }
            
            // The task reads the toggle's state from the view when it runs, not at the moment of
            // this click.
            new UpdateLocationPush().execute(getActivity());
        }

    }
    
    /**
     * Used to set the default (initial) location push subscription when no
     * saved location push list exists yet.
     */
    private class DefaultLocationPush extends AsyncTask<Activity, Integer, JSONArray> {

    	@Override
    	protected JSONArray doInBackground(Activity... activities) {

    		try {
    			// Always registers the current location as active, matching the checked toggle set
    			// for a first run.
    			LighthouseApp app = (LighthouseApp)activities[0].getApplication();

    			JSONObject data = new JSONObject();
    			data.put("Active", true);
    			data.put("LocationId", app.getClientLocationId());
    			data.put("Platform", "android");
    			data.put("UDID", app.getDeviceConfiguration().getGCMRegistrationID());

    			String url = activities[0].getString(R.string.api_base_url) +
    			"/locationpushes/client/" + activities[0].getString(R.string.client_id) +
    			"/";
    			// PUT to api_base_url + "/locationpushes/client/" + client_id + "/". The result is
    			// unused and the task returns null.
    			RestClient.put(url, data, activities[0]);

    			// update the in-memory and on-file string arrays.
    			updatePushSubscription(true, activities[0]);
    		}
    		catch (JSONException e) {
    			e.printStackTrace();
    		}

    		return null;
    	}
    }
    
    /** Used to update the location's push subscription to the toggle on screen value.
     */
    private class UpdateLocationPush extends AsyncTask<Activity, Integer, JSONArray> {

        @Override
        protected JSONArray doInBackground(Activity... activity) {

            try {
                // Sends whatever state the on-screen toggle has when the task runs.
                ToggleButton toggle = (ToggleButton)view.findViewById(R.id.subscriptionToggleButton);

                LighthouseApp app = (LighthouseApp)activity[0].getApplication();

                JSONObject data = new JSONObject();
                data.put("Active", toggle.isChecked());
                data.put("LocationId", app.getClientLocationId());
                data.put("Platform", "android");
                data.put("UDID", app.getDeviceConfiguration().getGCMRegistrationID());

                String url = activity[0].getString(R.string.api_base_url) +
                        "/locationpushes/client/" + activity[0].getString(R.string.client_id) +
                        "/";
                RestClient.put(url, data, activity[0]);

                // update the in-memory and on-file string arrays.
                updatePushSubscription(toggle.isChecked(), activity[0]);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            
            return null;
        }
    }
}

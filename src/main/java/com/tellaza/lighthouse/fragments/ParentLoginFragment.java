/*
 * Signs a parent in and opens a StudentListFragment listing that parent's students. onCreateView
 * fills in the username from shared preferences when one was kept. It also wires the sign-in
 * button and two links that ask for confirmation before opening a web page. Pressing sign in
 * stores either the username or a "###" opt-out mark, shows the progress bar and runs DoLogin,
 * which posts the password, looks up the guardian's students and hands a single JSONArray to
 * onPostExecute. The shape of that array picks the outcome: [false] for rejected credentials,
 * empty for no students, and otherwise the student list.
 */
package com.tellaza.lighthouse.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.util.LighthouseUI;
import com.tellaza.lighthouse.util.RestClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentLoginFragment extends TitledFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragments_parent_login, container, false);
        assert view != null;

        final EditText usernameEdit = (EditText) view
                                                 .findViewById(R.id.username_text);
        final EditText passwordEdit = (EditText) view
                                                 .findViewById(R.id.password_text);
        // The stored value has three cases. An empty string means nothing was ever stored, so the
        // save toggle starts on. "###" means the user turned saving off, so the fields and toggle
        // keep their layout defaults. Anything else is a kept username: it is filled in, the
        // toggle is turned on and focus moves to the password.
        String savedUsername = getUserId();

        if (savedUsername.equals("")) {
            ToggleButton saveIdToggle = (ToggleButton) view
                                                       .findViewById(R.id.save_id_toggle);

            saveIdToggle.setChecked(true);
        } else if (!savedUsername.equals("###")) {
            usernameEdit.setText(getUserId());

            ToggleButton saveIdToggle = (ToggleButton) view
                                                       .findViewById(R.id.save_id_toggle);

            saveIdToggle.setChecked(true);

            passwordEdit.requestFocus();
        }

        Button signInButton = (Button) view.findViewById(R.id.login_button);

        signInButton.setOnClickListener(new signInListener());

        // The help link is made clickable only when login_help_link is a non-empty string, since
        // its dialog opens that string as a URL.
        if (!getString(R.string.login_help_link).equals("")) {
            View loginHelp = view.findViewById(R.id.login_help_message);

            loginHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Call the LighthouseUI.getCallbackDialog method to show
                    // popup
                    LighthouseUI.getCallbackDialog(
                        R.string.external_web_dialog_title,
                        R.string.external_web_dialog_question,
                        R.string.yes,
                        R.string.no,
                        new yesClickListener(), getActivity());
                }
            });
        }

        // Unlike the help link, the privacy link is wired unconditionally.
        View privacyButton = view.findViewById(R.id.login_privacy_message);

        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Call the LighthouseUI.getCallbackDialog method to show popup
                LighthouseUI.getCallbackDialog(
                    R.string.external_web_dialog_title,
                    R.string.external_web_dialog_question, R.string.yes,
                    R.string.no, new privacyYesClickListener(),
                    getActivity());
            }
        });

        return view;
    }

    /**
     * The tabs' pager moves the focus to the first field of the page it shows, so a remembered or
     * typed username moves it to the password again when this screen comes into view.
     */
    @Override
    public void handleRegainsVisibility() {
        super.handleRegainsVisibility();
        if (((EditText) view.findViewById(R.id.username_text)).length() > 0) {
            view.findViewById(R.id.password_text).requestFocus();
        }
    }

    /**
     * Writes the username under parent_user_id in the private LighthouseApp preferences; commit
     * writes synchronously, so the value is saved before the login request starts.
     */
    private void storeUserId(String userId) {
        // get the preferences
        SharedPreferences preferences = getActivity()
                                                         .getApplication().getSharedPreferences("LighthouseApp",
                                                                                                 Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("parent_user_id", userId);
        editor.commit();
    }

    /**
     * Returns an empty string when no value was ever stored, which onCreateView treats as the
     * first visit.
     */
    private String getUserId() {
        SharedPreferences prefs = getActivity()
                                                   .getApplication().getSharedPreferences("LighthouseApp",
                                                                                           Context.MODE_PRIVATE);

        return prefs.getString("parent_user_id", "");
    }

    /**
     * Runs after the user answers yes and opens login_help_link in whichever app handles
     * ACTION_VIEW for that URI.
     */
    private class yesClickListener implements
        DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            String arg = getString(R.string.login_help_link);
            Uri page = Uri.parse(arg);

            // Start a new Activity to show the webpage
            Intent intent = new Intent(Intent.ACTION_VIEW, page);

            startActivity(intent);
        }
    }

    /**
     * Same as the help listener, but opens login_privacy_url.
     */
    private class privacyYesClickListener implements
        DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            String arg = getString(R.string.login_privacy_url);
            Uri page = Uri.parse(arg);

            // Start a new Activity to show the webpage
            Intent intent = new Intent(Intent.ACTION_VIEW, page);

            startActivity(intent);
        }
    }

    /**
     * Sign in button event handler
     */
    private class signInListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // get the username and password EditText references
            EditText usernameEdit = (EditText) view
                                               .findViewById(R.id.username_text);
            String username = String.valueOf(usernameEdit.getText());
            EditText passwordEdit = (EditText) view
                                               .findViewById(R.id.password_text);
            String password = String.valueOf(passwordEdit.getText());
            ToggleButton saveIdToggle = (ToggleButton) view
                                                       .findViewById(R.id.save_id_toggle);

            // The choice is saved on every sign-in attempt, before the result is known, so an
            // unchecked toggle overwrites any kept username with the "###" mark.
            if (saveIdToggle.isChecked()) {
                storeUserId(username);
            } else {
                storeUserId("###");
            }

            getTabsActivity().showProgressBar();

            // params[0] is the username and params[1] is the password.
            new DoLogin().execute(username, password);
        }
    }

    /**
     * Runs the login and the student lookup in the background and maps their results onto the
     * three outcomes handled in onPostExecute.
     */
    private class DoLogin extends AsyncTask<String, Integer, JSONArray> {

        // Kept from the start: the fragment may be detached (the screen rotated or left) before
        // the requests run or end.
        private final Activity activity = getActivity();

        @Override
        protected JSONArray doInBackground(String... params) {
            // The username goes into the URL path through Uri.encode, so characters such as a
            // slash or a space stay inside one path segment; the password is sent as a quoted JSON
            // string in the request body.
            String dataURL = activity.getString(R.string.api_base_url) +
                             "/guardians/client/" +
                             activity.getString(R.string.client_id) +
                             "/login/" +
                             Uri.encode(params[0]);

            // add the password in JSON format in the body of the query
            String args = JSONObject.quote(params[1]);
            JSONArray guardian = RestClient.post(dataURL, args, activity);

            // An empty login answer means the credentials were rejected; the array becomes [false]
            // so that onPostExecute can tell it apart from a guardian who has no students.
            if (guardian.length() < 1) {
                guardian.put(false);
            } else { // determine if there are students assigned to this
                // guardian
                JSONArray students = new JSONArray();

                try {
                    // Only the first guardian record is used.
                    String guardianId = guardian.getJSONObject(0).getString("GuardianID");

                    dataURL = activity.getString(R.string.api_base_url) +
                              "/guardians/client/" +
                              activity.getString(R.string.client_id) +
                              "/entries/" +
                              guardianId +
                              "/students";

                    students = RestClient.get(dataURL, activity);
                } catch (JSONException e) {
                    // If GuardianID is missing, students stays an empty array and the user sees
                    // the no-students dialog.
                    e.printStackTrace();
                }

                // On success the guardian record is replaced by the student list, so the caller
                // receives only the students.
                guardian = students;
            }

            return guardian;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            try {
                getTabsActivity().hideProgressBar();

                // For example, [] shows the no-students message, [false] shows the failed-login
                // message, and an array of student objects opens the student list.
                if (result.length() < 1) {
                    // show error dialog
                    LighthouseUI.getMessageDialog(
                        R.string.login_failed_dialog_title,
                        R.string.login_failed_dialog_no_student_message,
                        R.string.login_failed_dialog_ok,
                        getActivity());
                } else { // check for authentication failure
                    try {
                        // A student list starts with a JSON object, on which getBoolean throws;
                        // the catch below lets that case fall through to navigation.
                        if (!result.getBoolean(0)) {
                            // show error dialog
                            LighthouseUI.getMessageDialog(
                                R.string.login_failed_dialog_title,
                                R.string.login_failed_dialog_message,
                                R.string.login_failed_dialog_ok,
                                getActivity());

                            // Returning here keeps the user on the login screen.
                            return;
                        }
                    } catch (JSONException e) {
                        // ignore - we got a good value
                        e.printStackTrace();
                    }

                    // create a new arguments bundle to pass as arguments
                    Bundle args = new Bundle();

                    // place the list of students in the arguments
                    // as a string
                    args.putString("dataItem", result.toString());

                    // create a new fragment and set its arguments
                    StudentListFragment studentListFragment = new StudentListFragment();

                    // The students are passed as JSON text under the dataItem key.
                    studentListFragment.setArguments(args);

                    // navigate to the StudentListFragment
                    getTabsActivity().getCurrentTab().navigateTo(
                        studentListFragment);
                }
            } catch (Exception ex) {
                // Any other failure is printed; the progress bar was already hidden at the start
                // of this block.
                ex.printStackTrace();
            }
        }
    }
}

/*
 * Shows one directory entry in detail and lets the user call it, open its website, write to it or
 * add it as a device contact. onCreateView reads the summary passed under "dataItem", shows its
 * Name and keeps its DirectoryId. GetDirectory then fetches the full entry, and updateViews fills
 * the position, department, phone, website and email fields, hiding the empty ones. The show*
 * flags recorded in updateViews, each combined with what the device supports, decide which
 * action-bar buttons updateActionbar shows. Each handle* method asks for confirmation in a dialog,
 * and the matching listener builds its intent from the fetched data.
 */
package com.tellaza.lighthouse.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellaza.lighthouse.LighthouseApp;
import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.tabs.TabsActivity;
import com.tellaza.lighthouse.util.LighthouseUI;
import com.tellaza.lighthouse.util.RestClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryInfoFragment extends TitledFragment
{
    /**
     * Full entry from GetDirectory. It stays null until that fetch returns a non-empty array, and
     * the Yes listeners read from it.
     */
    private JSONObject data;
    private View view;
    /**
     * Taken from the passed summary and used as the last segment of the fetch URL.
     */
    private String directoryId;

    /**
     * Written by updateViews and read by updateActionbar. They start false, so no action button is
     * offered before the entry is shown.
     */
    private Boolean showAddContact = false;
    private Boolean showCall = false;
    private Boolean showBrowse = false;
    private Boolean showEmail = false;

    @Override
    public void handlePhone()
    {
        // Only the Yes choice gets a listener here; the call itself is placed by
        // phoneYesClickListener.
        LighthouseUI.getCallbackDialog(R.string.external_phone_dialog_title,
                R.string.external_phone_dialog_question,
                R.string.yes,
                R.string.no,
                new phoneYesClickListener(),
                getActivity());
    }

    @Override
    public void handleBrowse()
    {
        LighthouseUI.getCallbackDialog(R.string.external_web_dialog_title,
                R.string.external_web_dialog_question,
                R.string.yes,
                R.string.no,
                new browseYesClickListener(),
                getActivity());
    }

    @Override
    public void handleContact()
    {
        LighthouseUI.getCallbackDialog(R.string.external_contact_dialog_title,
                R.string.external_contact_dialog_question,
                R.string.yes,
                R.string.no,
                new contactYesClickListener(),
                getActivity());
    }

    @Override
    public void handleMail()
    {
        LighthouseUI.getCallbackDialog(R.string.external_mail_dialog_title,
                R.string.external_mail_dialog_question,
                R.string.yes,
                R.string.no,
                new mailYesClickListener(),
                getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setTitle(getString(R.string.district_directory_label));

        view = inflater.inflate(R.layout.fragments_directory_info, container, false);

        Bundle bundle = this.getArguments();
        // The serialized JSON that the directory list keeps in each row's hidden text view.
        String jsonString = bundle.getString("dataItem");
        try
        {
            JSONObject data = new JSONObject(jsonString);
            // DirectoryId and Name are read in one try, so a missing DirectoryId also leaves the
            // title unset.
            directoryId = data.getString("DirectoryId");

            TextView titleTextView = (TextView) view.findViewById(R.id.title_text_view);
            titleTextView.setText(LighthouseUI.getDisplayableString(data.getString("Name")));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // With no cached entry, the full entry is fetched; GetDirectory hides the progress bar
        // again.
        if (data == null)
        {
            getTabsActivity().showProgressBar();
            new GetDirectory().execute(getActivity());
        }
        else
        {
            updateViews();
        }

        return view;
    }

    private void updateViews()
    {
        try
        {
            TextView positionTV = (TextView) view.findViewById(R.id.position_text_view);
            // Each field follows the same pattern: set the displayable text, then show the view
            // only if that text is non-empty.
            positionTV.setText(LighthouseUI.getDisplayableString(data.getString("Position")));
            if (positionTV.getText().length() > 0)
            {
                positionTV.setVisibility(View.VISIBLE);
            }
            else
            {
                positionTV.setVisibility(View.GONE);
            }

            TextView departmentTV = (TextView) view.findViewById(R.id.department_text_view);
            departmentTV.setText(LighthouseUI.getDisplayableString(data.getString("DepartmentName")));
            if (departmentTV.getText().length() > 0)
            {
                departmentTV.setVisibility(View.VISIBLE);
            }
            else
            {
                departmentTV.setVisibility(View.GONE);
            }

            TextView phoneTV = (TextView) view.findViewById(R.id.phone_text_view);
            // Both keys must exist. A missing one throws, and because the catch encloses the whole
            // method, the remaining fields and the action bar are left unchanged.
            String phone = data.getString("Phone");
            String extension = data.getString("Extension");
            if (LighthouseUI.isNotNullOrEmptyString(extension))
            {
                // For example, Phone "555-0100" with Extension "12" is shown as "555-0100 x12".
                phone += " x" + data.getString("Extension");
            }
            phoneTV.setText(LighthouseUI.getDisplayableString(phone));
            if (phoneTV.getText().length() > 0)
            {
                phoneTV.setVisibility(View.VISIBLE);
                // The flag follows what is displayed rather than the raw field, so the button
                // appears only when a phone number is visible.
                showCall = true;
            }
            else
            {
                phoneTV.setVisibility(View.GONE);
                showCall = false;
            }

            TextView webTV = (TextView) view.findViewById(R.id.website_text_view);
            webTV.setText(LighthouseUI.getDisplayableString(data.getString("URL")));
            if (webTV.getText().length() > 0)
            {
                webTV.setVisibility(View.VISIBLE);
                showBrowse = true;
            }
            else
            {
                webTV.setVisibility(View.GONE);
                showBrowse = false;
            }

            TextView emailTV = (TextView) view.findViewById(R.id.email_text_view);
            emailTV.setText(LighthouseUI.getDisplayableString(data.getString("Email")));
            if (emailTV.getText().length() > 0)
            {
                emailTV.setVisibility(View.VISIBLE);
                showEmail = true;
            }
            else
            {
                emailTV.setVisibility(View.GONE);
                showEmail = false;
            }

            TextView nameTV = (TextView) view.findViewById(R.id.title_text_view);
            assert nameTV.getText() != null;
            // Looks for an existing contact by the title text shown at the top of the screen. It
            // runs last, after the fields the action bar depends on have been set.
            showAddContact = contactDoesNotExist(nameTV.getText().toString());

            updateActionbar();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void updateActionbar()
    {
        // Each button appears only when the entry has the value and the app's device configuration
        // reports that capability.
        LighthouseApp lighthouseApp = (LighthouseApp) getActivity().getApplication();

        getTabsActivity().setActionBarPhoneVisible(showCall && lighthouseApp.getDeviceConfiguration().isPhoneAvailable());

        getTabsActivity().setActionBarBrowseVisible(showBrowse && lighthouseApp.getDeviceConfiguration().isBrowseAvailable());

        getTabsActivity().setActionBarMailVisible(showEmail && lighthouseApp.getDeviceConfiguration().isMailAvailable());

        getTabsActivity().setActionBarContactVisible(showAddContact && lighthouseApp.getDeviceConfiguration().isContactsAvailable());

        // This screen never offers the calendar or map buttons.
        getTabsActivity().setActionBarCalendarVisible(false);
        getTabsActivity().setActionBarMapVisible(false);

        // Called after all the setters, so the menu is rebuilt once with the final set of buttons.
        getTabsActivity().refreshMenu();
    }


    @Override
    public void handleRegainsVisibility()
    {
        // Restores the buttons from the stored flags when the screen is shown again, for example
        // through DirectoryFragment's forwarding.
        updateActionbar();
    }

    /**
     * Returns true when no row in the contacts data table has DATA1 equal to name. DATA1 is a
     * generic column, so rows of any data kind are matched. A null cursor also counts as no match,
     * so the add-contact button stays offered.
     */
    private boolean contactDoesNotExist(String name)
    {
        // check visibility based on existence of contact matching the name of the current contact
        ContentResolver contentResolver = getTabsActivity().getBaseContext().getContentResolver();
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[] { ContactsContract.Data._ID };
        String selection = ContactsContract.Data.DATA1 + " = ?";
        String[] selectionArguments = new String[] { name };

        assert uri != null;
        Cursor cursor = contentResolver.query(uri, projection, selection, selectionArguments, null);

        // The answer is worked out from the count before the cursor is closed.
        boolean showAddContact = (cursor == null || cursor.getCount() <= 0);
        if (cursor != null)
        {
            cursor.close();
        }
        return showAddContact;
    }

    /**
     * Fetches the full entry for directoryId, keeping the TabsActivity captured at construction
     * for the closed-screen case.
     */
    private class GetDirectory extends AsyncTask<Activity, Integer, JSONArray>
    {
        // Kept from the start: Back may close this screen before the answer comes.
        private final TabsActivity tabsActivity = getTabsActivity();

        protected JSONArray doInBackground(Activity... activities)
        {
            // Both resource strings are read through the activity passed to execute.
            final String dataURL = activities[0].getString(R.string.api_base_url) + "/directories/client/" + activities[0].getString(R.string.client_id) + "/entries/" + directoryId;

            return RestClient.get(dataURL, activities[0]);
        }

        protected void onPostExecute(JSONArray entries)
        {
            // Nothing is updated once the screen has been closed, but its progress bar is hidden.
            if (getTabsActivity() == null)
            {
                tabsActivity.hideProgressBar();
                return;
            }
            try
            {
                // Only the first element is used. An empty array leaves data null and the fields
                // blank, though the progress bar is still hidden below.
                if (entries.length() > 0)
                {
                    data = entries.getJSONObject(0);
                    updateViews();
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            getTabsActivity().hideProgressBar();
        }
    }

    private class browseYesClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            try
            {
                // The raw URL field is used, not the text shown on screen.
                String arg = data.getString("URL");
                Uri page = Uri.parse(arg);
                // A URL stored without a scheme, e.g. "www.example.org", is opened as http.
                if (page.getScheme() == null)
                {
                    page = Uri.parse("http://" + arg);
                }

                // implicit intent
                Intent webIntent = new Intent(Intent.ACTION_VIEW, page);
                startActivity(webIntent);
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private class mailYesClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Unlike the other listeners, the address is read from the displayed text rather than
            // from data.
            TextView emailTV = (TextView) view.findViewById(R.id.email_text_view);
            assert emailTV.getText() != null;
            String email = emailTV.getText().toString();

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // ACTION_SEND needs a type to resolve to apps; EXTRA_EMAIL pre-fills the recipient
            // list with this single address.
            emailIntent.setType("text/html");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {email});
            getActivity().startActivity(emailIntent);
        }
    }

    private class contactYesClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            try
            {
                // Creates a new Intent to insert a contact
                Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                // Sets the MIME type to match the Contacts Provider
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                // Empty fields are left off the insert form. A missing key throws and the catch
                // abandons the whole request, including the action-bar update below.
                if (!data.getString("Name").equals(""))
                {
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, data.getString("Name"));
                }
                if (!data.getString("Phone").equals(""))
                {
                    String phone = data.getString("Phone");
                    String extension = data.getString("Extension");
                    if (LighthouseUI.isNotNullOrEmptyString(extension))
                    {
                        // A ";" in a dial string means wait before dialling what follows, so
                        // "555-0100;12" lets the extension be sent after confirmation.
                        phone += ";" + data.getString("Extension");
                    }
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
                    // The number is always filed as a work phone.
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                }
                if (!data.getString("Email").equals(""))
                {
                    intent.putExtra(ContactsContract.Intents.Insert.EMAIL, data.getString("Email"));
                }
                if (!data.getString("Position").equals(""))
                {
                    intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, data.getString("Position"));
                }
                getActivity().startActivity(intent);

                // Only the action-bar button is hidden; showAddContact keeps its value for later
                // updateActionbar calls.
                getTabsActivity().setActionBarContactVisible(false);
                getTabsActivity().refreshMenu();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private class phoneYesClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            try
            {
                String phone = data.getString("Phone");
                if (LighthouseUI.isNotNullOrEmptyString(data.getString("Extension")))
                {
                    phone += ";" + data.getString("Extension");
                }

                // For example, "tel:555-0100;12". ACTION_CALL places the call directly instead of
                // opening the dialer, which needs the CALL_PHONE permission.
                Uri number = Uri.parse("tel:" + phone);
                Intent callIntent = new Intent(Intent.ACTION_CALL, number);
                startActivity(callIntent);
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }
        }
    }
}

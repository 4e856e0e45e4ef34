/*
 * Shows everything known about one location, fetched from the server as JSON. onCreateView reads
 * the location id from the parent TabFragment. If no record is held yet, it shows the progress bar
 * and starts UpdateLocationInfo, whose onPostExecute stores the first entry and calls updateViews;
 * otherwise updateViews refills the views from the record already held. updateViews fills the text
 * views, hides empty ones and sets the four show flags. showActivityIcons combines those flags
 * with the device configuration to choose which action bar buttons appear. Each action bar handler
 * opens a yes/no dialog, and its yes listener builds an Intent from the stored location fields.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaza.lighthouse.LighthouseApp;
import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.tabs.TabFragment;
import com.tellaza.lighthouse.tabs.TabsActivity;
import com.tellaza.lighthouse.util.LighthouseUI;
import com.tellaza.lighthouse.util.RestClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * The LocationInfoFragment displays
 * all of the available information on a given location
 * in the system.
 */
public class LocationInfoFragment extends TitledFragment
{
	private View view;
	private JSONObject location;
	private String locationId;
	private Boolean showAddContact = false;
	private Boolean showCall = false;
	private Boolean showBrowse = false;
	private Boolean showMap = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LighthouseApp app = (LighthouseApp) getActivity().getApplication();
		
		view = inflater.inflate(R.layout.fragments_location_info, container, false);
		
		TabFragment parent = (TabFragment) this.getParentFragment();
		// The id is read on every view creation and is what the background fetch puts in its URL.
		locationId = parent.getCurrentLocation();
		
		// If location is null, request content from server
		
		if (location == null)
			{
				getTabsActivity().showProgressBar();
				new UpdateLocationInfo().execute(getTabsActivity());
				// Until the fetch completes, the flags keep their current values (all false on a
				// new fragment), so the phone, web, map and contact buttons stay hidden until
				// updateViews calls this again.
				showActivityIcons();
			}
		else // If it's not, just use what we have.
		{
			try
			{
				// The location field outlives the view, so a recreated view is filled from the
				// earlier answer without a second request.
				updateViews();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		// The phone line becomes a tappable link only when the device can place calls; otherwise
		// it keeps the plain text colour and gets no listener.
		if (app.getDeviceConfiguration().isPhoneAvailable())
		{
			TextView phoneTV = (TextView) view.findViewById(R.id.phone_text_view);
			phoneTV.setTextColor(getResources().getColor(R.color.link_color));
			phoneTV.setOnClickListener(new View.OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					handlePhone();
				}
			});
		}
		else
		{
			TextView phoneTV = (TextView) view.findViewById(R.id.phone_text_view);
			phoneTV.setTextColor(getResources().getColor(R.color.text_color));
		}
		
		// The website line gets the same treatment, gated on whether the device can browse.
		if (app.getDeviceConfiguration().isBrowseAvailable())
		{
			TextView webTV = (TextView) view.findViewById(R.id.website_text_view);
			webTV.setTextColor(getResources().getColor(R.color.link_color));
			webTV.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					handleBrowse();
				}
			});
		}
		else
		{
			TextView webTV = (TextView) view.findViewById(R.id.website_text_view);
			webTV.setTextColor(getResources().getColor(R.color.text_color));
		}
		
		return view;
	}
	
	
	@Override
	public void handleRegainsVisibility()
	{
		// Other screens change the shared action bar, so the title and button state are applied
		// again whenever this tab comes back into view.
		showActivityIcons();
	}
	
	
	@Override
	public void handlePhone()
	{
		// The dialog only asks; the dial happens in phoneYesClickListener if the user answers yes.
		LighthouseUI.getCallbackDialog(
			R.string.external_phone_dialog_title,
			R.string.external_phone_dialog_question,
			R.string.yes,
			R.string.no,
			new phoneYesClickListener(),
			getActivity());
	}
	
	
	@Override
	public void handleBrowse()
	{
		LighthouseUI.getCallbackDialog(
				R.string.external_web_dialog_title,
				R.string.external_web_dialog_question,
				R.string.yes,
				R.string.no,
				new browseYesClickListener(),
				getActivity());
	}
	
	@Override
	public void handleContact()
	{
		// The contact insert is only started from contactYesClickListener after a yes.
		LighthouseUI.getCallbackDialog(
				R.string.external_contact_dialog_title,
				R.string.external_contact_dialog_question,
				R.string.yes,
				R.string.no,
				new contactYesClickListener(),
				getActivity());
	}
	
	@Override
	public void handleMap()
	{
		LighthouseUI.getCallbackDialog(
				R.string.external_map_dialog_title,
				R.string.external_map_dialog_question,
				R.string.yes,
				R.string.no,
				new mapYesClickListener(),
				getActivity());
	}
	
	void showActivityIcons()
	{
		// Update the action bar.
		
		getTabsActivity().setActionBarTitle(getString(R.string.location_info_title));
		setTitle(getString(R.string.location_info_title));
		
		LighthouseApp app = (LighthouseApp) getActivity().getApplication();
		// A button shows only when the record has the data and the device supports the action;
		// mail and calendar are always hidden here, and refreshMenu makes the menu redraw with the
		// new state.
		getTabsActivity().setActionBarPhoneVisible(showCall && app.getDeviceConfiguration().isPhoneAvailable());
		getTabsActivity().setActionBarBrowseVisible(showBrowse && app.getDeviceConfiguration().isBrowseAvailable());
		getTabsActivity().setActionBarMapVisible(showMap && app.getDeviceConfiguration().isMapAvailable());
		getTabsActivity().setActionBarContactVisible(showAddContact && app.getDeviceConfiguration().isContactsAvailable());
		getTabsActivity().setActionBarMailVisible(false);
		getTabsActivity().setActionBarCalendarVisible(false);
		getTabsActivity().refreshMenu();
	}
	
	// Function to determine whether a contact exists in the Address Book
	private boolean contactDoesNotExist(String name)
	{
		// Looks for contact data rows whose display name equals the given name exactly; a null
		// cursor or zero rows counts as not existing. For example, if a contact is already named
		// exactly as the location, the count is at least 1 and the add-contact button is hidden.
		ContentResolver cr = getTabsActivity().getBaseContext().getContentResolver();
		Uri uri = ContactsContract.Data.CONTENT_URI;
		String[] projection = new String[]{ContactsContract.Contacts._ID};
		String selection = ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME + " = ?";
		String[] selectionArguments = new String[]{name};
		assert uri != null;
		Cursor cursor = cr.query(uri, projection, selection, selectionArguments, null);
		boolean doesNotExist = cursor == null || cursor.getCount() <= 0;
		if (cursor != null)
		{
			cursor.close();
		}
		return doesNotExist;
	}
	
	// Function to update page info
	private void updateViews() throws JSONException
	{
		TextView nameTV = (TextView) view.findViewById(R.id.title_text_view);
		assert(nameTV.getText() != null);
		// getString throws JSONException when a key is missing, which stops the fields below and
		// the final showActivityIcons call.
		nameTV.setText(LighthouseUI.getDisplayableString(location.getString("Name")));
		if (nameTV.getText().length() > 0)
		{
			nameTV.setVisibility(View.VISIBLE);
		}
		else
		{
			nameTV.setVisibility(View.GONE);
		}
		// The lookup uses the name as displayed, so the add-contact button reflects whether that
		// exact name is already in the address book.
		showAddContact = contactDoesNotExist(nameTV.getText().toString());
		TextView phoneTV = (TextView) view.findViewById(R.id.phone_text_view);
		phoneTV.setText(LighthouseUI.getDisplayableString(location.getString("Phone")));
		if (phoneTV.getText().length() > 0)
		{
			phoneTV.setVisibility(View.VISIBLE);
			// showCall follows whether the phone line ended up with any text.
			showCall = true;
		}
		else
		{
			phoneTV.setVisibility(View.GONE);
			showCall = false;
		}
		TextView webTV = (TextView) view.findViewById(R.id.website_text_view);
		webTV.setText(LighthouseUI.getDisplayableString(location.getString("URL")));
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
		TextView faxTV = (TextView) view.findViewById(R.id.fax_text_view);
		// For the fax, the whole heading layout is hidden or shown rather than just the text view.
		LinearLayout faxHeading = (LinearLayout) view.findViewById(R.id.fax_heading);
		faxTV.setText(LighthouseUI.getDisplayableString(location.getString("Fax")));
		if (faxTV.getText().length() > 0)
		{
			faxHeading.setVisibility(View.VISIBLE);
		}
		else
		{
			faxHeading.setVisibility(View.GONE);
		}
		String principal = LighthouseUI.getDisplayableString(location.getString("PrincipalName"));
		// A principal name made only of spaces counts as empty; the visible text is set from the
		// raw field, not from the displayable form.
		if (principal.trim().equals(""))
		{
			((LinearLayout) view.findViewById(R.id.principal_layout)).setVisibility(View.GONE);
		}
		else
		{
			((LinearLayout) view.findViewById(R.id.principal_layout)).setVisibility(View.VISIBLE);
			TextView principalTV = (TextView) view.findViewById(R.id.principal_text_view);
			principalTV.setText(location.getString("PrincipalName"));
		}
		TextView address1TV = (TextView) view.findViewById(R.id.address_one_text_view);
		assert(address1TV.getText() != null);
		address1TV.setText(LighthouseUI.getDisplayableString(location.getString("Address")));
		if (address1TV.getText().length() > 0)
		{
			address1TV.setVisibility(View.VISIBLE);
		}
		else
		{
			address1TV.setVisibility(View.GONE);
		}
		TextView address2TV = (TextView) view.findViewById(R.id.address_two_text_view);
		assert(address2TV.getText() != null);
		// Example: City "Springfield", State "IL", Zip "62701" gives "Springfield IL, 62701".
		String address2 = LighthouseUI.getDisplayableString(location.getString("City")) + " " +
							LighthouseUI.getDisplayableString(location.getString("State")) + ", " +
							LighthouseUI.getDisplayableString(location.getString("Zip"));
		// With no city, state or zip only the separators are left, and the line stays empty.
		if (address2.trim().equals(","))
		{
			address2 = "";
		}
		address2TV.setText(address2);
		if (address2TV.getText().length() > 0)
		{
			address2TV.setVisibility(View.VISIBLE);
		}
		else
		{
			address2TV.setVisibility(View.GONE);
		}
		// The map is offered when either address line has text.
		showMap = ! (address1TV.getText().toString() + address2TV.getText().toString()).equals("");
		// This path hides the progress bar, so the bar also goes away when a held record is
		// reused.
		getTabsActivity().hideProgressBar();
		showActivityIcons();
	}
	
	
	
	/*
	 * 
	 * Support Classes
	 * 
	 */
	
	
	
	// Class to fire off a request for details to the server
	private class UpdateLocationInfo extends AsyncTask<Activity, Integer, JSONArray>
	{
		// Kept from the start: Back may close this screen before the answer comes.
		private final TabsActivity tabsActivity = getTabsActivity();

		@Override
		protected JSONArray doInBackground(Activity... params)
		{
			// Builds base URL + "/locations/client/" + client id + "/entries/" + locationId;
			// params[0] is the activity, used both for string resources and by RestClient.
			String url = params[0].getString(R.string.api_base_url) + "/locations/client/" + params[0].getString(R.string.client_id) + "/entries/" + locationId;
			return RestClient.get(url, params[0]);
		}
		
		/**
		 * Only the first entry is used. An empty array leaves location null, so the next
		 * onCreateView fetches again; a null result throws and is caught below. The progress bar
		 * is hidden first, whatever the answer.
		 */
		@Override
		protected void onPostExecute(JSONArray result)
		{
			try
			{
				tabsActivity.hideProgressBar();
				if (result.length() > 0)
				{
					location = result.getJSONObject(0);
					updateViews();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}				
		}
		
	}
	
	// Listener class for a yes click on the phone dialog
	private class phoneYesClickListener implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int which)
		{
			try
			{
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				String arg = location.getString("Phone");
				Uri number = Uri.parse("tel:" + arg);
				Intent i = new Intent(Intent.ACTION_DIAL, number);
				startActivity(i);
			}
			catch (JSONException ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	private class browseYesClickListener implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int which)
		{
			try
			{
				String arg = location.getString("URL");
				Uri page = Uri.parse(arg);
				// A URL stored without a scheme, e.g. "www.example.org", is opened as http.
				if (page.getScheme() == null)
				{
					page = Uri.parse("http://" + arg);
				}
				Intent i = new Intent(Intent.ACTION_VIEW, page);
				startActivity(i);
			}
			catch (JSONException ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	private class contactYesClickListener implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int which)
		{
			try
			{
				// Each extra is added only when its field is non-empty. The postal address is
				// added only when all four parts are present, e.g. "1 Main St, Springfield IL,
				// 62701".
				Intent contactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
				contactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
				if (!location.getString("Name").equals(""))
					contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, location.getString("Name"));
				if (!location.getString("Phone").equals(""))
				{
					contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, location.getString("Phone"));
					contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
				}
				if (!location.getString("Fax").equals(""))
				{
					contactIntent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, location.getString("Fax"));
					contactIntent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
				}
				if (!location.getString("Address").equals("") &&
					    !location.getString("City").equals("") &&
					    !location.getString("State").equals("") &&
					    !location.getString("Zip").equals(""))
				{
					String address = location.getString("Address") + ", " +
									 location.getString("City") + " " +
									 location.getString("State") + ", " +
									 location.getString("Zip");
					contactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
					contactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
				}
				getActivity().startActivity(contactIntent);
				// After starting the insert, the contact button is hidden directly rather than by
				// running the address book lookup again.
				getTabsActivity().setActionBarContactVisible(false);
				getTabsActivity().refreshMenu();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	private class mapYesClickListener implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int which)
		{
			try
			{
				// All four parts are joined with ", " even when some are empty, so a missing city
				// still leaves its separator in the query.
				String arg = "";
				arg += location.getString("Address");
				arg += ", ";
				arg += location.getString("City");
				arg += ", ";
				arg += location.getString("State");
				arg += ", ";
				arg += location.getString("Zip");
				// This local shadows the location field; the field is read only above it. Example
				// query: "1 Main St, Springfield, IL, 62701", encoded.
				Uri location = Uri.parse("geo:0,0?q=" + Uri.encode(arg));
				Intent i = new Intent(android.content.Intent.ACTION_VIEW, location);
				startActivity(i);
			}
			catch (JSONException ex)
			{
				ex.printStackTrace();
			}
		}
	}
}

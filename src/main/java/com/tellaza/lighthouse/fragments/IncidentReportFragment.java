/*
 * Builds an incident-report form whose optional sections are shown, hidden or required according
 * to a configuration object fetched from a REST API, along with lists of incident topics, campus
 * locations and incident locations. onCreateView starts four background fetches, and each one
 * stores its data and sets a loaded flag. handleDataLoaded builds the form through updateViews
 * only after all four flags are set. Every edit, selection, photo change and agreement toggle
 * calls updateButtonVisibility, which shows the activity's send action only when every active and
 * required field is filled. handleSend then runs SubmitIncident, which posts a JSON report built
 * from the views and shared fields and resets the form on success.
 */
package com.tellaza.lighthouse.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.custom.DatePickerFragment;
import com.tellaza.lighthouse.custom.TimePickerFragment;
import com.tellaza.lighthouse.tabs.TabsActivity;
import com.tellaza.lighthouse.util.DateTools;
import com.tellaza.lighthouse.util.ImageTools;
import com.tellaza.lighthouse.util.LighthouseUI;
import com.tellaza.lighthouse.util.RestClient;
import com.tellaza.lighthouse.util.comparators.JSONComparator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncidentReportFragment extends TitledFragment {

	/**
	 * Request codes passed to startActivityForResult and matched in the switch of onActivityResult
	 * to tell a gallery pick from a camera capture.
	 */
	private static final int PICK_IMAGE = 1;
	private static final int PICK_Camera_IMAGE = 2;
	final int REQUIRED_SIZE = 1920;
	/**
	 * Topic names and ids are parallel lists: the spinner position indexes both, and
	 * SubmitIncident uses it to find the id of the shown name.
	 */
	private ArrayList<String> incidentTypeNames;
	private ArrayList<String> incidentTypeIds;
	/**
	 * Campus names and ids, also parallel, filled by FetchLocations after hidden types are dropped
	 * and the rest sorted.
	 */
	private ArrayList<String> locations;
	private ArrayList<String> locationIds;
	/**
	 * Incident location names and ids, parallel, kept in the order the server returns them.
	 */
	private ArrayList<String> incidentLocations;
	private ArrayList<String> incidentLocationIds;
	/**
	 * Date and time of the incident, changed by the two pickers and sent as the report's Date.
	 */
	Calendar incidentCalendar;
	private DatePickerFragment datePickerFragment;
	private TimePickerFragment timePickerFragment;
	/**
	 * Set by the camera button before the capture starts and read back in onActivityResult,
	 * because the camera writes its image to this URI.
	 */
	Uri imageUri;
	/**
	 * The chosen photo after scaling, or null when there is none; it decides which photo buttons
	 * show and whether ImageBase64 is sent.
	 */
	Bitmap bitmap;
	/**
	 * Loaded flags, one per fetch task; isAllDataLoaded needs all four before the form is built.
	 */
	private boolean locationsLoaded;
	private boolean incidentLocationsLoaded;
	private boolean topicsLoaded;
	/**
	 * Feature flags and texts for the form, read only through getConfigBoolean and
	 * getConfigString.
	 */
	private JSONObject configuration;
	private boolean configurationsLoaded;

	/**
	 * Returns the form to its starting state after a successful send, then rebuilds the views and
	 * rechecks the send action.
	 */
	private void resetForm() {
		// A new calendar, so the date and time buttons show the current moment again.
		incidentCalendar = Calendar.getInstance();

		((EditText) view.findViewById(R.id.incident_description)).setText("");

		Button dateButton = (Button) view.findViewById(R.id.date_button);
		dateButton.setText(DateTools
				.getDateStringFromCalendar(incidentCalendar));

		Button timeButton = (Button) view.findViewById(R.id.time_button);
		timeButton.setText(DateTools
				.getTimeStringFromCalendar(incidentCalendar));

		ToggleButton anonymousButton = (ToggleButton) view
				.findViewById(R.id.incident_anonymous);
		// setChecked does not run the click listener, so the contact block is hidden here directly
		// to match the checked state.
		anonymousButton.setChecked(true);
		View contactInfo = view.findViewById(R.id.incident_submitter);
		contactInfo.setVisibility(View.GONE);

		bitmap = null;
		ImageView image = (ImageView) view.findViewById(R.id.incident_image);
		image.setVisibility(View.GONE);	
		
		((EditText) view.findViewById(R.id.incidentWho)).setText("");
		((Switch) view.findViewById(R.id.agreementSwitch)).setChecked(false);
		
		// updateViews comes before updateButtonVisibility so the spinners and sections are bound
		// before validity is judged.
		updateViews();
		updateButtonVisibility();
	}

	/**
	 * Binds the loaded lists and configuration to the widgets and attaches their listeners. Each
	 * optional section is shown only when its configuration flag is true, and a missing flag reads
	 * as false, so the section is hidden.
	 */
	private void updateViews() {
		
		TextView introTV = (TextView)view.findViewById(R.id.introTextView);
		if (getConfigBoolean("IntroEnabled")) {
			introTV.setText(getConfigString("IntroText"));
			introTV.setVisibility(View.VISIBLE);
		} else
			introTV.setVisibility(View.GONE);

		// The adapter wraps the list directly, so spinner position i is index i of the matching
		// ids list.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				getTabsActivity().getBaseContext(),
				R.layout.spinner_data_item, R.id.item_text, incidentTypeNames);
		dataAdapter.setDropDownViewResource(R.layout.spinner_data_item);
		Spinner typesSpinner = (Spinner) view
				.findViewById(R.id.incident_types_spinner);
		typesSpinner.setAdapter(dataAdapter);

		typesSpinner.setOnItemSelectedListener(new OnSpinnerChange());

		EditText descriptionBox = (EditText) view
				.findViewById(R.id.incident_description);
		// The description is always required, so each edit rechecks whether the send action can
		// show.
		descriptionBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				updateButtonVisibility();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		Button dateButton = (Button) view.findViewById(R.id.date_button);
		dateButton.setOnClickListener(new DateButtonClickListener());
		dateButton.setText(DateTools
				.getDateStringFromCalendar(incidentCalendar));

		Button timeButton = (Button) view.findViewById(R.id.time_button);
		timeButton.setOnClickListener(new TimeButtonClickListener());
		timeButton.setText(DateTools
				.getTimeStringFromCalendar(incidentCalendar));

		Spinner campusSpinner = (Spinner) view
				.findViewById(R.id.incidentCampusSpinner);
		
		// Campus spinner gets an adapter only when CampusEnabled is true; a hidden spinner has no
		// items and reports no selection.
		if (getConfigBoolean("CampusEnabled")) {
		ArrayAdapter<String> campusAdapter = new ArrayAdapter<String>(
				getTabsActivity().getBaseContext(),
				R.layout.spinner_data_item, R.id.item_text, locations);
		campusAdapter.setDropDownViewResource(R.layout.spinner_data_item);
		campusSpinner.setAdapter(campusAdapter);
		campusSpinner.setVisibility(View.VISIBLE);
		
		campusSpinner
				.setOnItemSelectedListener(new OnSpinnerChange());
		
		}
		
		else
			campusSpinner.setVisibility(View.GONE);
		

		Spinner locationSpinner = (Spinner) view
				.findViewById(R.id.incidentLocationSpinner);
		
		// Same for incident locations under LocationActive; without an adapter SubmitIncident
		// finds no selection and sends no IncidentLocationId.
		if (getConfigBoolean("LocationActive")) {
		
		ArrayAdapter<String> locationAdapter = new ArrayAdapter<String>(
				getTabsActivity().getBaseContext(),
				R.layout.spinner_data_item, R.id.item_text, incidentLocations);
		locationAdapter.setDropDownViewResource(R.layout.spinner_data_item);
		locationSpinner.setAdapter(locationAdapter);
		
		
		
		locationSpinner.setOnItemSelectedListener(new OnSpinnerChange());
		
		
		}
		
		else
			locationSpinner.setVisibility(View.GONE);	
		
		

		EditText incidentWho = (EditText) view.findViewById(R.id.incidentWho);
		// People field is shown under PeopleActive, and its edits recheck validity because
		// PeopleRequired may make it required.
		if (getConfigBoolean("PeopleActive")) {
			
			incidentWho.setVisibility(View.VISIBLE);
		
		incidentWho.addTextChangedListener(new TextWatcher() {
			

			@Override
			public void afterTextChanged(Editable s) {
				updateButtonVisibility();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		
		}
		else
			incidentWho.setVisibility(View.GONE);

		ToggleButton anonymousButton = (ToggleButton) view
				.findViewById(R.id.incident_anonymous);
		anonymousButton.setOnClickListener(new anonymousButtonClickListener());

		Button cameraButton = (Button) view.findViewById(R.id.incident_camera);
		cameraButton.setOnClickListener(new CameraButtonClickListener());

		Button loadPhotoButton = (Button) view
				.findViewById(R.id.incident_picture);
		loadPhotoButton.setOnClickListener(new LoadButtonClickListener());

		Button clearPhotoButton = (Button) view
				.findViewById(R.id.incident_picture_clear);
		clearPhotoButton.setOnClickListener(new ClearButtonClickListener());

		TextView agreementTV = (TextView)view.findViewById(R.id.agreementText);
		Switch agreementSwitch = (Switch)view.findViewById(R.id.agreementSwitch);
		
		// When the agreement is active, the switch must be on before sending, so each toggle
		// rechecks validity.
		if (getConfigBoolean("AgreementActive")) {
			
			agreementTV.setText(getConfigString("AgreementText"));
			
			agreementTV.setVisibility(View.VISIBLE);
			agreementSwitch.setVisibility(View.VISIBLE);
			
			agreementSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					updateButtonVisibility();
					
				}
				
				
			});
		}
		else {
			agreementTV.setVisibility(View.GONE);
			agreementSwitch.setVisibility(View.GONE);
		}	
		
		
		// Final check so the send action matches the form as just built.
		updateButtonVisibility();
	}
	
	/**
	 * Returns false when the key is absent or its value cannot be read as a boolean; the
	 * JSONException is only logged. A missing key therefore turns its feature off.
	 */
	private boolean getConfigBoolean(String key){
		
		boolean result = false;
		
		if (configuration.has(key)){
			try {
				result = configuration.getBoolean(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}		
					
		}
		return result;
	}
	
	/**
	 * Returns an empty string when the key is absent or cannot be read, so the text view is left
	 * blank.
	 */
	private String getConfigString(String key){
		
		String result = "";
		
		if (configuration.has(key)){
			try {
				result = configuration.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}		
					
		}
		return result;
	}
	
	/**
	 * Swaps the photo buttons by whether a bitmap is held, then computes six validity flags and
	 * shows the send action only when all are true. A field that is merely active stays optional.
	 * Only both its active and required flags make it mandatory, except the agreement, which is
	 * mandatory whenever it is active.
	 */
	private void updateButtonVisibility() {
		Spinner typesSpinner = (Spinner) view
				.findViewById(R.id.incident_types_spinner);
		EditText descriptionBox = (EditText) view
				.findViewById(R.id.incident_description);

		Button cameraButton = (Button) view.findViewById(R.id.incident_camera);
		Button loadPhotoButton = (Button) view
				.findViewById(R.id.incident_picture);
		Button clearPhotoButton = (Button) view
				.findViewById(R.id.incident_picture_clear);

		Spinner campusSpinner = (Spinner) view
				.findViewById(R.id.incidentCampusSpinner);
		Spinner locationSpinner = (Spinner) view
				.findViewById(R.id.incidentLocationSpinner);

		EditText peopleBox = (EditText) view.findViewById(R.id.incidentWho);
		
		Switch agreementSwitch = (Switch)view.findViewById(R.id.agreementSwitch);
		
		// With no photo, camera and gallery buttons show. With a photo only the clear button
		// shows, so at most one photo is held.
		if (bitmap == null) {
			cameraButton.setVisibility(View.VISIBLE);
			loadPhotoButton.setVisibility(View.VISIBLE);
			clearPhotoButton.setVisibility(View.GONE);
		} else {
			cameraButton.setVisibility(View.GONE);
			loadPhotoButton.setVisibility(View.GONE);
			clearPhotoButton.setVisibility(View.VISIBLE);
		}

		boolean typesValid = false;
		boolean descriptionValid = false;
		boolean campusValid = false;
		boolean locationValid = false;
		boolean peopleValid = false;
		boolean agreementValid = false;
		
		// A spinner with no items reports INVALID_POSITION, so an empty topic list keeps the send
		// action hidden.
		if (typesSpinner.getSelectedItemPosition() > AdapterView.INVALID_POSITION)
			typesValid = true;

		if (descriptionBox.getText().toString().length() > 0)
			descriptionValid = true;

		// Campus is valid unless it is both enabled and required with nothing selected. For
		// example, enabled but not required counts as valid with an empty list.
		if (!(getConfigBoolean("CampusEnabled") && getConfigBoolean("CampusRequired")) || campusSpinner.getSelectedItemPosition() > AdapterView.INVALID_POSITION)
			campusValid = true;

		// With LocationActive true and LocationRequired false, locationValid is true even though
		// no location is chosen.
		if (getConfigBoolean("LocationActive") && getConfigBoolean("LocationRequired")){
			if (locationSpinner.getSelectedItemPosition() > AdapterView.INVALID_POSITION)
				locationValid = true;
		}
		else
			locationValid = true;
		
		if (getConfigBoolean("PeopleActive") && getConfigBoolean("PeopleRequired")){
			if (peopleBox.getText().toString().length() > 0)
				peopleValid = true;
		}
		else
			peopleValid = true;
		
		// The agreement counts only when the switch is on, and only when the configuration makes
		// it active.
		if (getConfigBoolean("AgreementActive")){
			if (agreementSwitch.isChecked())
				agreementValid = true;
		}
		else
			agreementValid = true;

		
		// refreshMenu follows the flag change in both branches so the action bar reflects the new
		// state.
		if (typesValid && descriptionValid && campusValid && locationValid && peopleValid && agreementValid) {
			getTabsActivity().setActionSendVisible(true);
			getTabsActivity().refreshMenu();
		} else {
			getTabsActivity().setActionSendVisible(false);
			getTabsActivity().refreshMenu();
		}
	}

	/**
	 * Shows the progress bar, which SubmitIncident hides when the post ends, and passes the
	 * current activity, whose string resources supply the URL.
	 */
	@Override
	public void handleSend() {
		getTabsActivity().showProgressBar();

		new SubmitIncident().execute(getActivity());
	}

	/**
	 * Both branches decode the picked image, scale it to fit 1280 by 720 and show it. A cancelled
	 * result leaves bitmap as it was. The closing updateButtonVisibility swaps the photo buttons
	 * to match.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {

		super.onActivityResult(requestCode, resultCode, returnedIntent);

		Uri selectedImageUri;

		switch (requestCode) {
		case PICK_IMAGE:
			if (resultCode == Activity.RESULT_OK) {

				// The gallery returns a content URI in the intent data, read through the content
				// resolver as a stream.
				selectedImageUri = returnedIntent.getData();
				InputStream is;

				try {

					is = getTabsActivity().getBaseContext()
							.getContentResolver()
							.openInputStream(selectedImageUri);
					bitmap = BitmapFactory.decodeStream(is);
					bitmap = enforceSizeLimit(bitmap, 1280f, 720f);

					ImageView image = (ImageView) view
							.findViewById(R.id.incident_image);
					image.setImageBitmap(bitmap);
					image.setVisibility(View.VISIBLE);

					is.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;

		case PICK_Camera_IMAGE:
			if (resultCode == Activity.RESULT_OK) {

				// For the camera the intent data is not used; the image was written to imageUri,
				// which getPath turns into a file path.
				selectedImageUri = imageUri;
				String selectedImagePath = getPath(selectedImageUri);

				ImageView image = (ImageView) view
						.findViewById(R.id.incident_image);
				bitmap = BitmapFactory.decodeFile(selectedImagePath);
				bitmap = enforceSizeLimit(bitmap, 1280f, 720f);
				image.setImageBitmap(bitmap);
				image.setVisibility(View.VISIBLE);

			}
			break;
		}

		updateButtonVisibility();
	}

	/**
	 * Scales by one factor for both sides, keeping the aspect ratio, so the result fits inside
	 * width by height. For 4000x3000 into 1280x720 the factors are 0.32 and 0.24, so 0.24 gives
	 * 960x720. Smaller images grow too: 640x480 gives factors 2.0 and 1.5, so 960x720.
	 */
	private Bitmap enforceSizeLimit(Bitmap bitmap, float width, float height) {

		float oldWidth = bitmap.getWidth();
		float oldHeight = bitmap.getHeight();

		float widthScaleFactor = width / oldWidth;
		float heightScaleFactor = height / oldHeight;

		// Use the smaller factor so the image fits within both limits
		float scaleFactor = (heightScaleFactor < widthScaleFactor) ? heightScaleFactor
				: widthScaleFactor;

		// The cast truncates, so a side may come out one pixel short of the exact product.
		int newWidth = (int) (oldWidth * scaleFactor);
		int newHeight = (int) (oldHeight * scaleFactor);

		// Filtering is off, so pixels are sampled without smoothing.
		bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);

		return bitmap;
	}

	/**
	 * Queries the MediaStore DATA column for the URI and returns the file path from the first row.
	 */
	public String getPath(Uri uri) {

		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = getActivity().getContentResolver().query(uri,
				filePathColumn, null, null, null);
		cursor.moveToFirst();

		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String picturePath = cursor.getString(columnIndex);
		cursor.close();

		return picturePath;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTitle(getString(R.string.incident_report_title));
		getTabsActivity().setActionBarTitle(getTitle());
		// The inflated view is kept in the shared view field that every other method reads widgets
		// from.
		view = inflater.inflate(R.layout.fragments_incident_report, container,
				false);

		incidentCalendar = Calendar.getInstance();

		// The picker fragments are created on each view creation, with listeners that write into
		// incidentCalendar.
		datePickerFragment = new DatePickerFragment();
		datePickerFragment.setOnDateSetListener(new dateSetListener());
		timePickerFragment = new TimePickerFragment();
		timePickerFragment.setOnTimeSetListener(new timeSetListener());

		// The loaded flags live on the fragment instance, so a view created again after the data
		// arrived is built at once without fetching.
		if (!isAllDataLoaded()) {
			getTabsActivity().showProgressBar();
			new FetchIncidentTypes().execute(getActivity());
			new FetchConfiguration().execute(getActivity());
			new FetchIncidentLocations().execute(getActivity());
			new FetchLocations().execute(getActivity());
		} else {
			updateViews();
		}

		return view;
	}

	/**
	 * Collects the form into a JSON report and posts it to the URL of the selected topic.
	 */
	private class SubmitIncident extends AsyncTask<Activity, Integer, Boolean> {

		// Kept from the start: Back may detach this fragment before the answer comes.
		private final TabsActivity tabsActivity = getTabsActivity();

		@Override
		protected Boolean doInBackground(Activity... activities) {
			JSONObject incidentReport = new JSONObject();
			Spinner typesSpinner = (Spinner) view
					.findViewById(R.id.incident_types_spinner);
			// The send action shows only with a valid topic position, so this index falls within
			// incidentTypeIds.
			String typeId = incidentTypeIds.get(typesSpinner
					.getSelectedItemPosition());
			Spinner campusSpinner = (Spinner) view
					.findViewById(R.id.incidentCampusSpinner);
			
			Spinner locationSpinner = (Spinner) view
					.findViewById(R.id.incidentLocationSpinner);
			EditText peopleBox = (EditText) view.findViewById(R.id.incidentWho);
			
			Switch agreementSwitch = (Switch)view.findViewById(R.id.agreementSwitch);
			
			try {
				// Description and Date are always sent; the date uses DateTools' MS date-time
				// format.
				incidentReport.put("Description",
						((EditText) view
								.findViewById(R.id.incident_description))
								.getText().toString());

				incidentReport.put("Date", DateTools
						.getMSDateTimeFromCalendar(incidentCalendar));

				ToggleButton anonymousButton = (ToggleButton) view
						.findViewById(R.id.incident_anonymous);
				// Name, email and phone are added only when the anonymous toggle is off.
				if (!anonymousButton.isChecked()) {
					incidentReport.put("Name",
							((EditText) view.findViewById(R.id.incident_name))
									.getText().toString());
					incidentReport.put("Email",
							((EditText) view.findViewById(R.id.incident_email))
									.getText().toString());
					incidentReport.put("Phone",
							((EditText) view.findViewById(R.id.incident_phone))
									.getText().toString());
				}

				// Only a selected campus is sent, parsed from its string id to an int.
				if (campusSpinner.getSelectedItemPosition() > AdapterView.INVALID_POSITION) {
					int campusLocationId = Integer.parseInt(locationIds
							.get(campusSpinner.getSelectedItemPosition()));
					incidentReport.put("LocationId", campusLocationId);
				
				}

				if (locationSpinner.getSelectedItemPosition() > AdapterView.INVALID_POSITION) {
					int incidentLocationId = Integer.parseInt(incidentLocationIds
							.get(locationSpinner.getSelectedItemPosition()));
					incidentReport.put("IncidentLocationId", incidentLocationId);
				
				}
				
				// People is sent only when the box has text.
				if (peopleBox.getText().toString().length() > 0)
					incidentReport.put("People",peopleBox.getText().toString());
				
				
				// Agreed is sent only when the agreement is active, with the switch's current
				// state.
				if (getConfigBoolean("AgreementActive")) {
					incidentReport.put("Agreed",agreementSwitch.isChecked());
					
				}
					
				
				// The scaled photo is encoded by ImageTools and sent only when one is held.
				if (bitmap != null) {
					incidentReport.put("ImageBase64",
							ImageTools.encodeBitmapForAPI(bitmap));
				}
			}

			catch (JSONException e) {

				// A failed put is only logged, and the report built up to that point is still
				// posted.
				e.printStackTrace();
			}

			// URL form: the base URL, then /incidents/client/, the client id, /topic/ and the
			// topic id, ending in a slash.
			String url = activities[0].getString(R.string.api_base_url)
					+ "/incidents/client/"
					+ activities[0].getString(R.string.client_id) + "/topic/" + typeId + "/";

			// The boolean from the post goes to onPostExecute, where false keeps the form as
			// typed.
			return RestClient.postForBoolean(url,
					incidentReport.toString(), activities[0]);
		}

		/**
		 * The form is reset and the success dialog is shown only when the server took the report
		 * and the form is still shown. Otherwise the form keeps what was typed, to be sent again.
		 */
		@Override
		protected void onPostExecute(Boolean success) {
			tabsActivity.hideProgressBar();
			if (success && getActivity() != null) {
				resetForm();
				LighthouseUI.getMessageDialog(R.string.incident_success_title,
						R.string.incident_success_message,
						R.string.incident_success_button, getActivity());
			}
		}

	}

	private class FetchConfiguration extends AsyncTask<Activity, Integer, JSONObject> {

		// Kept from the start: Back may detach this fragment before the fetch runs or ends.
		private final TabsActivity tabsActivity = getTabsActivity();

		@Override
		protected JSONObject doInBackground(Activity... activities) {
			// Configuration entries are fetched for this client id from the base URL.
			String url = activities[0].getString(R.string.api_base_url)
					+ "/incidentConfigurations/client/"
					+ activities[0].getString(R.string.client_id) + "/entries";

			JSONArray data = RestClient.get(url, activities[0]);
			
			JSONObject entry = new JSONObject();
			try {
				// Only the first entry of the returned array is used as the configuration. With no
				// entry it stays empty, so every optional field and rule is off.
				entry = data.getJSONObject(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return entry;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Stored before handleDataLoaded, because updateViews reads the configuration once all
			// data is in.
			configuration = result;
			configurationsLoaded = true;
			handleDataLoaded(tabsActivity);
		}

	}
	
	/**
	 * Builds the campus list: drops hidden location types, sorts the rest by Name, then fills the
	 * parallel name and id lists.
	 */
	private class FetchLocations extends AsyncTask<Activity, Integer, JSONArray> {

		private final TabsActivity tabsActivity = getTabsActivity();

		@Override
		protected JSONArray doInBackground(Activity... activities) {
			String url = activities[0].getString(R.string.api_base_url)
					+ "/locations/client/"
					+ activities[0].getString(R.string.client_id) + "/entries";

			return RestClient.get(url, activities[0]);
		}

		@Override
		protected void onPostExecute(JSONArray data) {
			ArrayList<JSONObject> entries = new ArrayList<JSONObject>();
			
			// New lists replace earlier ones, so a repeated fetch does not append duplicates.
			locations = new ArrayList<String>();
			locationIds = new ArrayList<String>();

			// An entry lacking LocationTypeId throws in isHiddenType and is logged and dropped.
			for (int index = 0; index < data.length(); index++) {
				try {
					JSONObject entry = data.getJSONObject(index);
					if(isHiddenType(entry))
						continue;
					entries.add(entry);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Sorted with JSONComparator keyed on Name before the lists are filled, so spinner
			// order and id order match.
			Collections.sort(entries, new JSONComparator("Name"));

			for (int index = 0; index < entries.size(); index++) {
				try {
					JSONObject entry = entries.get(index);
					
					String name = entry.getString("Name");
					String id = entry.getString("LocationId");
					if(isHiddenType(entry))
						continue;
					// Name and id are both read before either add, so an entry missing one is
					// skipped whole and the lists stay aligned.
					locationIds.add(id);
					locations.add(name);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The flag is set even when the list ends up empty, so the form still builds.
			locationsLoaded = true;
			handleDataLoaded(tabsActivity);
		}
	}
	
	private class FetchIncidentLocations extends AsyncTask<Activity, Integer, JSONArray> {

		private final TabsActivity tabsActivity = getTabsActivity();

		@Override
		protected JSONArray doInBackground(Activity... activities) {
			String url = activities[0].getString(R.string.api_base_url)
					+ "/incidentLocations/client/"
					+ activities[0].getString(R.string.client_id) + "/entries";

			return RestClient.get(url, activities[0]);
		}

		@Override
		protected void onPostExecute(JSONArray data) {
			// Entries keep server order; one missing Name or IncidentLocationID throws before any
			// add and is skipped.
			incidentLocations = new ArrayList<String>();
			incidentLocationIds = new ArrayList<String>();

			for (int index = 0; index < data.length(); index++) {
				try {
					JSONObject entry = data.getJSONObject(index);
					
					
					String name = entry.getString("Name");
					String id = entry.getString("IncidentLocationID");
					
					incidentLocationIds.add(id);
					incidentLocations.add(name);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Set after the loop, whether or not any entry was usable.
			incidentLocationsLoaded = true;

			handleDataLoaded(tabsActivity);

		}
	}

	/**
	 * Each of the four fetch tasks calls this when it finishes, with the activity it started in.
	 * Only the call that completes the set hides the progress bar and builds the form, whatever
	 * order the tasks finish in; a form left with Back before then is not built.
	 */
	private void handleDataLoaded(TabsActivity tabsActivity) {
		if (isAllDataLoaded()) {
			tabsActivity.hideProgressBar();
			if (getActivity() != null)
				updateViews();
		}
	}

	/**
	 * True only after all four fetch tasks have run their onPostExecute.
	 */
	private boolean isAllDataLoaded() {
		return topicsLoaded && locationsLoaded && incidentLocationsLoaded && configurationsLoaded;
	}

	/**
	 * Fills the topic lists in server order and marks topics loaded.
	 */
	private class FetchIncidentTypes extends
			AsyncTask<Activity, Integer, JSONArray> {

		private final TabsActivity tabsActivity = getTabsActivity();

		@Override
		protected JSONArray doInBackground(Activity... activities) {
			String url = activities[0].getString(R.string.api_base_url)
					+ "/incidentTopics/client/"
					+ activities[0].getString(R.string.client_id) + "/entries";

			return RestClient.get(url, activities[0]);
		}

		@Override
		protected void onPostExecute(JSONArray data) {

			// A JSONException in any entry leaves the try before topicsLoaded is set, so
			// handleDataLoaded is not called from this task.
			try {
				incidentTypeNames = new ArrayList<String>();
				incidentTypeIds = new ArrayList<String>();

				for (int index = 0; index < data.length(); index++) {
					incidentTypeNames.add(data.getJSONObject(index).getString(
							"Name"));
					incidentTypeIds.add(data.getJSONObject(index).getString(
							"IncidentTopicID"));
				}
				topicsLoaded = true;
				handleDataLoaded(tabsActivity);
			} catch (JSONException e) {

				e.printStackTrace();
			}

		}
	}

	/**
	 * Changes only hour and minute, leaving the date, then shows the new time on the button.
	 */
	private class timeSetListener implements TimePickerDialog.OnTimeSetListener {

		@Override
		public void onTimeSet(TimePicker v, int hourOfDay, int minute) {
			incidentCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			incidentCalendar.set(Calendar.MINUTE, minute);

			Button timeButton = (Button) view.findViewById(R.id.time_button);
			timeButton.setText(DateTools
					.getTimeStringFromCalendar(incidentCalendar));

		}

	}

	/**
	 * DatePicker gives a zero-based month, the same base Calendar.set takes, so the values pass
	 * straight through.
	 */
	private class dateSetListener implements DatePickerDialog.OnDateSetListener {

		@Override
		public void onDateSet(DatePicker v, int year, int monthOfYear,
				int dayOfMonth) {
			incidentCalendar.set(year, monthOfYear, dayOfMonth);

			Button dateButton = (Button) view.findViewById(R.id.date_button);
			dateButton.setText(DateTools
					.getDateStringFromCalendar(incidentCalendar));

		}

	}

	/**
	 * The picker opens seeded with the current calendar, so it starts at the chosen time.
	 */
	private class TimeButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			timePickerFragment.setCalendar(incidentCalendar);
			timePickerFragment.show(getTabsActivity().getFragmentManager(),
					"datePicker");

		}

	}

	/**
	 * The date picker also opens seeded with the current calendar.
	 */
	private class DateButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			datePickerFragment.setCalendar(incidentCalendar);
			datePickerFragment.show(getTabsActivity().getFragmentManager(),
					"datePicker");
		}

	}

	/**
	 * Checked means anonymous, which hides the name, email and phone block; unchecked shows it.
	 */
	private class anonymousButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ToggleButton toggleButton = (ToggleButton) v;
			View contactInfo = view.findViewById(R.id.incident_submitter);
			if (toggleButton.isChecked())
				contactInfo.setVisibility(View.GONE);

			else
				contactInfo.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Dropping the bitmap hides the image and brings back the camera and gallery buttons through
	 * updateButtonVisibility.
	 */
	private class ClearButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			ImageView image = (ImageView) view
					.findViewById(R.id.incident_image);
			image.setVisibility(View.GONE);
			bitmap = null;
			updateButtonVisibility();
		}
	}

	/**
	 * Opens a chooser for any image content; the result comes back under PICK_IMAGE.
	 */
	private class LoadButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(
					Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
		}
	}

	/**
	 * Inserts a new MediaStore row to get a URI, then asks the camera to write its image there
	 * through EXTRA_OUTPUT. Each click inserts another row.
	 */
	private class CameraButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String fileName = "incident_reporting.jpg";

			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, fileName);
			values.put(MediaStore.Images.Media.DESCRIPTION,
					"Image capture by camera");
			imageUri = getTabsActivity().getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			startActivityForResult(intent, PICK_Camera_IMAGE);
		}

	}

	/**
	 * Shared by all three spinners: any new selection rechecks whether the send action can show.
	 */
	private class OnSpinnerChange implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			updateButtonVisibility();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}
	
	/**
	 * Location types listed in the location_types_hidden_from_school_list resource are left out of
	 * the campus list. The entry must have a LocationTypeId, or this throws. The resource is read
	 * through the form's view, which a fetch that ends after Back still has.
	 */
	private boolean isHiddenType(JSONObject item) throws JSONException{
		
		// The hidden type ids are read again on each call from the array resource.
		int[] hiddenLocationTypes = view.getResources().getIntArray(R.array.location_types_hidden_from_school_list);
		
		boolean isHidden = false;
		
		int locationType = item.getInt("LocationTypeId");
		
		for (int hiddenType : hiddenLocationTypes) {
		    if (locationType == hiddenType){
		    	isHidden = true;
		    	break;
		    }
		}
		return isHidden;
	}

}

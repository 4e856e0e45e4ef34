/*
 * Finds the school zone for a typed street address, city and grade level. Each edit to either
 * field and each spinner selection restarts a one-second timer on requestHandler. When it fires,
 * fetchResults splits the street into block number and name and, if every part is non-empty, shows
 * the progress bar and starts GetLocationData. The task builds the zonelocations URL from the same
 * fields. Its onPostExecute hides the progress bar and hands the array to updateResults, which
 * rebuilds the result list, and onDestroyView cancels any pending timer.
 */
package com.tellaza.lighthouse.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.custom.fonts.EditTextPlus;
import com.tellaza.lighthouse.util.LighthouseUI;
import com.tellaza.lighthouse.util.RestClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allows for quick access to finding out what school you belong to
 * by address and grade
 */
public class SchoolLocatorFragment extends TitledFragment {

    private EditTextPlus street;
    private EditTextPlus city;
    String[] grades = {
            "HS", "MS", "ES"
    };
	JSONObject data;
	private Spinner gradeSpinner;
	
	/**
	 * Shown in the spinner and also sent in the URL; the adapter is built from this array, so the
	 * spinner position indexes it directly.
	 */
	private final String[] gradeNames = {
			"High School", "Middle School", "Elementary School"
	};

    /**
     * A Handler made with no argument posts to the thread that built the fragment; fetchResults
     * touches views, so that must be the main thread.
     */
    private final Handler requestHandler = new Handler();
    private final Runnable fetchResults = new Runnable() {
        public void run() {
            assert street.getText() != null;
            // For example, "123 Main St" gives blockNumber "123" and streetName "Main St". Only the
            // first number is the block number, so "12 Main St Apt 4" gives "12" and "Main St Apt 4".
            String blockNumber = street.getText().toString().replaceFirst("^[^\\d]*(\\d*).*$", "$1").trim();
            String streetName = street.getText().toString().replaceFirst(blockNumber, "").trim();
            assert city.getText() != null;
            String cityName = city.getText().toString();
            cityName = cityName.trim();
            String gradeName = gradeNames[gradeSpinner.getSelectedItemPosition()];
            // An address with no digit gives an empty block number, and an empty street or city
            // fails here too, so no request goes out until all parts are filled.
            if (
                    LighthouseUI.isNotNullOrEmptyString(blockNumber) &&
                    LighthouseUI.isNotNullOrEmptyString(streetName) &&
                    LighthouseUI.isNotNullOrEmptyString(cityName) &&
                    LighthouseUI.isNotNullOrEmptyString(gradeName)
            ) {
                TextView enterSearch = (TextView) view.findViewById(R.id.enter_search);
                enterSearch.setVisibility(View.GONE);
                ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);
                // The task reads the fields again itself, so edits made between here and
                // doInBackground are what gets sent.
                new GetLocationData().execute(getActivity());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setTitle(getString(R.string.district_school_locator_label));
        view = inflater.inflate(R.layout.fragments_school_locator,
                container, false);

        assert view != null;
        street = (EditTextPlus) view.findViewById(R.id.school_locator_street_text);
        street.addTextChangedListener(new AddressChangeListener());
        city = (EditTextPlus) view.findViewById(R.id.school_locator_city_text);
        city.addTextChangedListener(new AddressChangeListener());
        this.gradeSpinner = (Spinner) view.findViewById(R.id.spinner);


		// The adapter uses gradeNames, the same array fetchResults and the task index by spinner
		// position.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity().getBaseContext(),
                android.R.layout.simple_spinner_item, gradeNames);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				gradeSpinner.setAdapter(dataAdapter);
				gradeSpinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
        return view;
    }

    @Override
    public void onDestroyView() {
        // A search still waiting for its second would run on a closed screen.
        requestHandler.removeCallbacks(fetchResults);
        super.onDestroyView();
    }

    /**
     * Clears the old rows first, so each answer replaces the previous list; an empty array shows
     * the none-found text instead.
     */
    private void updateResults(JSONArray data) {
        TextView noResults = (TextView) view.findViewById(R.id.none_found);
        LinearLayout resultsLayout = (LinearLayout) view.findViewById(R.id.school_search_results);
        resultsLayout.removeAllViews();
        if(data.length()<1) {
            noResults.setVisibility(View.VISIBLE);
        } else {
            noResults.setVisibility(View.GONE);
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each element must hold a "Location" object. An element missing a key is skipped
            // after the error is printed, and the rows around it still appear.
            for(int index = 0; index < data.length(); index++) {
                View itemView = inflater.inflate(R.layout.listview_item_school_locator_result, null, true);
                try {
                    JSONObject location = data.getJSONObject(index).getJSONObject("Location");
                    assert itemView != null;
                    TextView name = (TextView) itemView.findViewById(R.id.name);
                    name.setText(location.getString("Name"));
                    TextView addressOne = (TextView) itemView.findViewById(R.id.address_one);
                    addressOne.setText(location.getString("Address"));
                    TextView addressTwo = (TextView) itemView.findViewById(R.id.address_two);
                    // For example, City "Springfield", State "IL" and Zip "62701" give
                    // "Springfield IL 62701".
                    addressTwo.setText(location.getString("City") + " " + location.getString("State") +
                            " " + location.getString("Zip"));
                    TextView phone = (TextView) itemView.findViewById(R.id.phone);
                    phone.setText(location.getString("Phone"));
                    resultsLayout.addView(itemView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    private class GetLocationData
            extends AsyncTask<Activity, Integer, JSONArray>
    {

        @Override
        protected JSONArray doInBackground(Activity... activities) {
            assert street.getText() != null;
            String blockNumber = street.getText().toString().replaceFirst("^[^\\d]*(\\d*).*$", "$1").trim();
            String streetName = street.getText().toString().replaceFirst(blockNumber, "").trim();
            assert city.getText() != null;
            String cityName = city.getText().toString();
            cityName = cityName.trim();
			String gradeName = gradeNames[gradeSpinner.getSelectedItemPosition()];
            // For block 123, street "Main St", city "Springfield" and grade "High School", the URL
            // ends
            // .../blockNumber/123/streetName/Main%20St/city/Springfield/locationType/Name/High%20School.
            String dataURL = activities[0].getString(R.string.api_base_url) +
                    "/zonelocations/client/" + activities[0].getString(R.string.client_id) +
                    "/blockNumber/" + blockNumber +
                    "/streetName/" + Uri.encode(streetName) +
                    "/city/" + Uri.encode(cityName) +
                    "/locationType/Name/" + gradeName;
            // Street and city are encoded as typed; only the grade name's spaces are escaped here.
            dataURL = dataURL.replaceAll(" ", "%20");
            return RestClient.get(dataURL, activities[0]);
        }
        @Override
        protected void onPostExecute(JSONArray result) {

            // On a null result the progress bar stays visible and the previous results remain on
            // screen. A screen already closed is left as it is.
            if(result != null && getActivity() != null) {
                ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                progressBar.setVisibility(View.GONE);
                updateResults(result);
            }
        }
    }

    private class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            requestHandler.removeCallbacks(fetchResults);
            // Cancelling and reposting means a request goes out only after a full second with no
            // new selection or keystroke.
            requestHandler.postDelayed(fetchResults, 1000);
		}


		public void onNothingSelected(AdapterView<?> parent) {
		}

    }

    private class AddressChangeListener implements TextWatcher {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {
            // Same debounce as the spinner: typing a street and then a city within a second of
            // each keystroke sends only one request.
            requestHandler.removeCallbacks(fetchResults);
            requestHandler.postDelayed(fetchResults, 1000);
        }
    }
}

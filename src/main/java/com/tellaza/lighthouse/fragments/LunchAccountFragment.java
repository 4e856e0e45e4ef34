/*
 * Shows a student's lunch account balance. On first creation onCreateView takes the student id and
 * record from the current StudentFragment tab. It fills the name line and wires the lunch menu
 * link (only when the LunchMenu module is enabled) and the add-funds link. It then always starts
 * GetDetails, which fetches the balance for studentId, keeps the first entry in data and calls
 * updateViews. The help and add-funds links open a yes/no dialog whose yes listener views a URL
 * taken from string resources.
 */
package com.tellaza.lighthouse.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaza.lighthouse.LighthouseApp;
import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.tabs.StudentFragment;
import com.tellaza.lighthouse.util.DateTools;
import com.tellaza.lighthouse.util.LighthouseUI;
import com.tellaza.lighthouse.util.RestClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LunchAccountFragment extends TitledFragment
{
	/**
	 * data first holds the student record taken from the parent tab, and GetDetails replaces it
	 * with the balance record; the name line reads FirstName and LastName from the tab's student
	 * record, so it stays when the view is made again.
	 */
	private String studentId;
	private JSONObject data;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	
		setTitle(getString(R.string.lunch_account_title));

	    view = inflater.inflate(R.layout.fragments_lunch_account, container, false);

		// The bar is shown on every creation and hidden at the end of GetDetails.onPostExecute,
		// which is reached after its catches on every outcome.
		getTabsActivity().showProgressBar();

	    // studentId is null only on the first creation, so later recreations keep the id and data
	    // they already hold.
	    if (studentId == null)
	    {
	      // Get the data from the parent
	      StudentFragment studentFragment = (StudentFragment) getTabsActivity().getCurrentTab();
	      studentId = studentFragment.getStudentId();
	      data = studentFragment.getStudentData();
	    }
	    
	    LighthouseApp app = (LighthouseApp) getActivity().getApplication();
	    
	    // Set up lunch menu nav
	    LinearLayout menuLayout = (LinearLayout) view.findViewById(R.id.lunch_menu_linearLayout);
	    
	    if ( ! app.getModuleConfigurations().isEnabled("LunchMenu"))
	    {
	    	menuLayout.setVisibility(View.GONE);
	    }
	    else
	    {
		    menuLayout.setOnClickListener(new View.OnClickListener()
		    {
				
				@Override
				public void onClick(View v)
				{
					// Create a new lunch menu and select it.
					LunchMenuFragment lunchMenuFragment = new LunchMenuFragment();
					// Navigation goes through the current tab, so the menu opens inside this
					// student's tab.
					getTabsActivity().getCurrentTab().navigateTo(lunchMenuFragment);	
				}
		    });
	    }
	    
	    LinearLayout addFundsLayout = (LinearLayout) view.findViewById(R.id.add_funds_linearlayout);
	    
	    addFundsLayout.setOnClickListener(new View.OnClickListener()
	    {

			@Override
			public void onClick(View v)
			{
				// A yes in this dialog opens the lunch_add_funds URL through yesClickListener.
				LighthouseUI.getCallbackDialog(
					R.string.external_web_dialog_title,
					R.string.lunch_add_funds_message,
					R.string.yes,
					R.string.no,
					new yesClickListener(),
					getActivity());
			}
	    	
	    });
	    
	    
	    // Set the line that says who the lunch account is for.
	    TextView name = (TextView) view.findViewById(R.id.lunch_account_student);
	    try
		{
			JSONObject student = ((StudentFragment) getTabsActivity().getCurrentTab()).getStudentData();
			name.setText(student.getString("FirstName") + " " + student.getString("LastName"));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	    
	    // The fetch runs on every creation, even when data already holds a balance record.
	    new GetDetails().execute(getTabsActivity());
	    
		return view;
	}
	
	private void updateViews()
	{
		try
		{
			// Update balance
			TextView balance = (TextView) view.findViewById(R.id.lunch_account_balance);
			// The balance is shown exactly as the server sent it.
			balance.setText(data.getString("Balance"));
			
			// Update balance date
			String dateString = data.getString("BalanceDate");
			// When the date is null or empty, the date view keeps whatever text the layout gave
			// it.
			if (LighthouseUI.isNotNullOrEmptyString(dateString))
			{
				TextView lastUpdated = (TextView) view.findViewById(R.id.lunch_account_update_date);
				lastUpdated.setText(DateTools.getPrettyDateAndTimeFromMSDateTime(dateString));
			}
			
			// Update the help link
			String helpMessage = getString(R.string.lunch_balance_help_text);
			String helpLink = getString(R.string.lunch_balance_help_link);
			TextView helpLinkTV = (TextView) view.findViewById(R.id.lunch_account_balance_help);
			// The help line is shown only when both the message and the link resources are
			// non-empty; its text is the message followed directly by the link.
			if (LighthouseUI.isNotNullOrEmptyString(helpMessage) && LighthouseUI.isNotNullOrEmptyString(helpLink))
			{
				helpLinkTV.setText(helpMessage + helpLink);
				helpLinkTV.setVisibility(View.VISIBLE);
				helpLinkTV.setOnClickListener(new helpClickListener());
			}
			else
			{
				helpLinkTV.setVisibility(View.GONE);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/*
	 * 
	 * The rest of this class contains support classes.
	 * 
	 */
	
	private class GetDetails extends AsyncTask<Activity, Integer, JSONArray>
	{
		@Override
		protected JSONArray doInBackground(Activity... params)
		{
			// Builds base URL + "/lunchbalances/client/" + client id + "/student/" + studentId.
			String dataURL = getString(R.string.api_base_url) + "/lunchbalances/client/" + getString(R.string.client_id) + "/student/" + studentId;
			return RestClient.get(dataURL, params[0]);
		}
		
		@Override
		protected void onPostExecute(JSONArray result)
		{
			try
			{
				// An empty array leaves data and the views unchanged; a null result throws
				// NullPointerException, which is caught below.
				if (result.length() > 0)
				{
					data = result.getJSONObject(0);
					updateViews();
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
			getTabsActivity().hideProgressBar();
		}
	}
	
	private class helpClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			LighthouseUI.getCallbackDialog(
					R.string.external_web_dialog_title,
					R.string.external_web_dialog_question,
					R.string.yes,
					R.string.no,
					new helpYesClickListener(),
					getActivity());
		}
	}
	
	private class helpYesClickListener implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int which)
		{
			// The link in the help text is the same resource that is opened here.
			String arg = getString(R.string.lunch_balance_help_link);
			Uri page = Uri.parse(arg);
			Intent i = new Intent(Intent.ACTION_VIEW, page);
			startActivity(i);
		}
	}
	
	private class yesClickListener implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int which)
		{
			String arg = getString(R.string.lunch_add_funds);
			Uri page = Uri.parse(arg);
			Intent i = new Intent(Intent.ACTION_VIEW, page);
			startActivity(i);
		}
	}
}

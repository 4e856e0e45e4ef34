/*
 * Shows one buzz news item, passed as a JSON string under the "dataItem" argument. While building
 * the view it marks the item read by adding its NewsId to the "buzzReadItems" file, which
 * BuzzFragment reads to dim read rows. A "read more" link appears only when the device
 * configuration allows browsing. Tapping it asks for confirmation and then opens the item's URL
 * through an ACTION_VIEW intent.
 */
package com.tellaza.lighthouse.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellaza.lighthouse.LighthouseApp;
import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.util.DateTools;
import com.tellaza.lighthouse.util.LighthouseUI;
import com.tellaza.lighthouse.util.StringArraySerializer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BuzzDetailsFragment extends TitledFragment
{
	/**
	 * Parsed item, kept so the confirmation listener can read its URL after the view is built.
	 */
	private JSONObject data;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		setTitle(getString(R.string.buzz_details_title));
		view = inflater.inflate(R.layout.fragments_buzz_blog_detail, container, false);
		
		String jsonString = getArguments().getString("dataItem");
		try 
		{
			// If parsing or any getString fails, the remaining setup is skipped and the view is
			// returned partly filled.
			data = new JSONObject(jsonString);
			
			String itemId = data.getString("NewsId");
			ArrayList<String> readItems = StringArraySerializer.readStringArrayFromFile(
					"buzzReadItems", getActivity().getBaseContext());
			// The guarded add keeps the file free of duplicate IDs when the same item is opened
			// again.
			if(!readItems.contains(itemId))
				readItems.add(itemId);
			// Written back on every open, even when the ID was already present.
			StringArraySerializer.writeStringArrayToFile(readItems, "buzzReadItems", 
					getActivity().getBaseContext());
			
			TextView dateTextView = (TextView) view.findViewById(R.id.buzz_detail_date);
			dateTextView.setText(DateTools.getPrettyDateFromMSDateTime(data.getString("Date")));
			
			TextView titleTextView = (TextView) view.findViewById(R.id.buzz_detail_title);
			String txt = Html.fromHtml(data.getString("Title")).toString();
			titleTextView.setText(txt);
			
			TextView textTextView = (TextView) view.findViewById(R.id.buzz_detail_text);
			String summaryText = Html.fromHtml(data.getString("SummaryText")).toString();
			textTextView.setText(summaryText);
			
			LighthouseApp lighthouseApp = (LighthouseApp)getActivity().getApplication();
			if(lighthouseApp.getDeviceConfiguration().isBrowseAvailable())
			{
				TextView readMoreTextView = (TextView) view.findViewById(R.id.buzz_detail_read_more);
				readMoreTextView.setVisibility(View.VISIBLE);
				// The click only shows the confirmation dialog; yesClickListener does the
				// navigation.
				readMoreTextView.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View clickedView)
					{
						LighthouseUI.getCallbackDialog(R.string.external_web_dialog_title, 
								R.string.external_web_dialog_question, R.string.yes, R.string.no, 
								new yesClickListener(), getActivity());
					}
				});
			}
			else
			{
				TextView readMoreTextView = (TextView) view.findViewById(R.id.buzz_detail_read_more);
				// GONE rather than INVISIBLE, so the hidden link takes no space.
				readMoreTextView.setVisibility(View.GONE);
			}
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return view;
	}
	
	private class yesClickListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			try
			{
				// Reads the outer fragment's parsed item, which was set when the view was built.
				String arg = BuzzDetailsFragment.this.data.getString("URL");
				Uri page = Uri.parse(arg);
				Intent intent = new Intent(Intent.ACTION_VIEW, page);
				startActivity(intent);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
}

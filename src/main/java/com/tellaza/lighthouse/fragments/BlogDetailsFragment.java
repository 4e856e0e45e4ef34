/*
 * Shows one blog entry passed as a JSON string in the "dataItem" argument, records its
 * FeederInfoId in the "blogsReadItems" file, and displays its date, title and link. When the
 * device configuration allows browsing, it asks once per fragment instance whether to open the
 * link. If the user agrees, yesClickListener starts an ACTION_VIEW intent for that link.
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

public class BlogDetailsFragment extends TitledFragment {

	private JSONObject data;
	
	/**
	 * Set after the first prompt, so recreating the view of this same instance does not ask again.
	 * It only becomes true on devices where browsing is available.
	 */
	boolean promptedOpen;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		setTitle(getString(R.string.blog_details_title));
		view = inflater.inflate(R.layout.fragments_buzz_blog_detail, container, false);

		String jsonString = getArguments().getString("dataItem");

		try {
			data = new JSONObject(jsonString);

			ArrayList<String> readItems = StringArraySerializer.readStringArrayFromFile("blogsReadItems", getActivity().getBaseContext());
			
			//Mark this item as "read"
			readItems.add(data.getString("FeederInfoId"));
			
			// Saved before any view is filled, so the entry counts as read even if a later
			// getString throws.
			StringArraySerializer.writeStringArrayToFile(readItems, "blogsReadItems", getActivity().getBaseContext());

			TextView dateTextView = (TextView) view.findViewById(R.id.buzz_detail_date);
			dateTextView.setText(DateTools.getPrettyDateFromMSDateTime(data.getString("DisplayDate")));

			//Decode any HTML entities in the title before displaying it.
			TextView titleTextView = (TextView) view.findViewById(R.id.buzz_detail_title);
			// fromHtml decodes entities, for example "&amp;" becomes "&", and toString drops any
			// styling spans.
			String txt = Html.fromHtml(data.getString("DisplayTitle")).toString();
			titleTextView.setText(txt);

			TextView textTextView = (TextView) view.findViewById(R.id.buzz_detail_text);
			textTextView.setText(data.getString("FeederInfoLink"));

			LighthouseApp lighthouseApp = (LighthouseApp) getActivity().getApplication();

			//On devices that support web browsing, prompt if the user wants to open the link in the browser.
			if (lighthouseApp.getDeviceConfiguration().isBrowseAvailable()) {
				if (!promptedOpen) {
					LighthouseUI.getCallbackDialog(R.string.external_web_dialog_title, R.string.external_web_dialog_question, R.string.yes, R.string.no, new yesClickListener(), getActivity());
				}
				promptedOpen = true;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return view;
	}

	private class yesClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// The link is read from data again on each click, so the dialog needs no copy of
				// it.
				String arg = data.getString("FeederInfoLink");
				
				Uri page = Uri.parse(arg);
				Intent intent = new Intent(Intent.ACTION_VIEW, page);
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}

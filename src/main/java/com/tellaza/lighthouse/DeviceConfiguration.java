package com.tellaza.lighthouse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * What the device can do: each check asks the package manager whether some app handles the
 * intent that the matching screen sends.
 */
public class DeviceConfiguration {

	private static final String PREFERENCES = "gcm";
	private static final String REGISTRATION_ID = "registrationId";

	private final Context context;

	public DeviceConfiguration(Context context) {
		this.context = context;
	}

	private boolean canHandle(Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	private boolean canView(String uri) {
		return canHandle(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	public boolean isPhoneAvailable() {
		return canHandle(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0")));
	}

	public boolean isBrowseAvailable() {
		return canView("http://");
	}

	public boolean isMailAvailable() {
		return canHandle(new Intent(Intent.ACTION_SEND).setType("text/html"));
	}

	public boolean isContactsAvailable() {
		return canHandle(new Intent(ContactsContract.Intents.Insert.ACTION)
				.setType(ContactsContract.Contacts.CONTENT_TYPE));
	}

	public boolean isCalendarAvailable() {
		return canHandle(new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event"));
	}

	public boolean isMapAvailable() {
		return canView("geo:0,0?q=");
	}

	public boolean isFacebookAvailable() {
		return canView("fb://profile/");
	}

	public boolean isTwitterAvailable() {
		return canView("twitter://user");
	}

	public boolean isYoutubeAvailable() {
		return canView("vnd.youtube:");
	}

	public boolean isGCMAvailable() {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	/**
	 * The id GCM gave this device for gcm_project_id. It is kept once got; the first call
	 * registers, which makes a network call, so it belongs on a background thread. Empty when
	 * the registration failed.
	 */
	public synchronized String getGCMRegistrationID() {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String id = preferences.getString(REGISTRATION_ID, "");
		if (id.isEmpty()) {
			try {
				id = GoogleCloudMessaging.getInstance(context).register(context.getString(R.string.gcm_project_id));
				preferences.edit().putString(REGISTRATION_ID, id).commit();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return id;
	}
}

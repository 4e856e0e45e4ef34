package com.tellaza.lighthouse;

import android.app.Activity;
import android.app.Application;

import com.tellaza.lighthouse.util.RestClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds what the whole app shares: the client's module configuration, its own location and what
 * the device can do. loadConfiguration fills the first two from the API; it makes network calls,
 * so it runs in the background before the tabs are built.
 */
public class LighthouseApp extends Application {

	private ModuleConfigurations moduleConfigurations = new ModuleConfigurations(new JSONArray());
	private DeviceConfiguration deviceConfiguration;
	private String clientLocationId;
	private JSONObject clientLocationData;

	@Override
	public void onCreate() {
		super.onCreate();
		deviceConfiguration = new DeviceConfiguration(this);
	}

	/**
	 * Loads the module list and picks the client's own location: the one whose LocationTypeId is
	 * client_location_type. A failed request opens the connection-failed screen through RestClient.
	 */
	public void loadConfiguration(Activity activity) {
		String clientUrl = getString(R.string.api_base_url) + "/modules/client/" + getString(R.string.client_id);
		moduleConfigurations = new ModuleConfigurations(RestClient.get(clientUrl + "/entries", activity));

		String locationsUrl = getString(R.string.api_base_url) + "/locations/client/"
				+ getString(R.string.client_id) + "/entries";
		JSONArray locations = RestClient.get(locationsUrl, activity);
		String clientType = getString(R.string.client_location_type);
		for (int i = 0; i < locations.length(); i++) {
			JSONObject location = locations.optJSONObject(i);
			if (location != null && clientType.equals(location.optString("LocationTypeId"))) {
				clientLocationData = location;
				clientLocationId = location.optString("LocationId");
				break;
			}
		}
		// Registers with GCM while still in the background, so the push screens find the id.
		if (deviceConfiguration.isGCMAvailable()) {
			deviceConfiguration.getGCMRegistrationID();
		}
	}

	public String getClientLocationId() {
		return clientLocationId;
	}

	public JSONObject getClientLocationData() {
		return clientLocationData;
	}

	public ModuleConfigurations getModuleConfigurations() {
		return moduleConfigurations;
	}

	public DeviceConfiguration getDeviceConfiguration() {
		return deviceConfiguration;
	}
}

package com.tellaza.lighthouse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The client's modules as the API lists them: one {Name, Enabled} entry per module. A module
 * that is not listed is off.
 */
public class ModuleConfigurations {

	private final JSONArray modules;

	public ModuleConfigurations(JSONArray modules) {
		this.modules = modules;
	}

	public boolean isEnabled(String name) {
		for (int i = 0; i < modules.length(); i++) {
			JSONObject module = modules.optJSONObject(i);
			if (module != null && name.equals(module.optString("Name"))) {
				return module.optBoolean("Enabled");
			}
		}
		return false;
	}
}

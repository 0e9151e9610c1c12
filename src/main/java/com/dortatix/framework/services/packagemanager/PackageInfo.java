/*
 * Holds a package's entry, name, paths, version and descriptor; toJSON copies the five string
 * fields into a JSONObject, leaving pkgDescriptor out.
 */
package com.dortatix.framework.services.packagemanager;

import app.text.format.helpers.MessageFormatter;
import app.common.util.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageInfo {
	public String entry;
	public String name;
	public String entryPath;
	public String basePath;
	public String version;
	public JSONObject pkgDescriptor;

	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		try {
			// A null field puts no key, since org.json removes the mapping for a null value.
			obj.put("entry", entry);
			obj.put("name", name);
			obj.put("entryPath", entryPath);
			obj.put("basePath", basePath);
			obj.put("version", version);
		} catch (JSONException e) {
			Logger.error(MessageFormatter.format("[PackageInfo] (toJSON) Exception ", e));
		}
		return obj;
	}
}

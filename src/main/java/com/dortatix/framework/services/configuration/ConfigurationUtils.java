package com.dortatix.framework.services.configuration;

import android.content.Context;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.packagemanager.PackageInfo;
import com.dortatix.framework.services.packagemanager.PackageManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationUtils {

    /**
     * The versions that a sync sends, one per requested domain: the caller's version when it gave
     * one, else the version of the installed web-app package of that name; domains with neither
     * are left out.
     */
    public static JSONObject ProcessDomainVersions(JSONArray domains, JSONObject domainsVersions, Context context) {
        JSONObject versions = new JSONObject();
        PackageManager packageManager = (PackageManager) ServiceManager.getService("packageManager");
        for (int i = 0; domains != null && i < domains.length(); i++) {
            String domain = domains.optString(i);
            String version = domainsVersions != null ? domainsVersions.optString(domain, null) : null;
            PackageInfo installed = packageManager != null && packageManager.packages != null ? packageManager.packages.get(domain) : null;
            if (version == null && installed != null) {
                version = installed.version;
            }
            try {
                versions.putOpt(domain, version);
            } catch (Exception ignored) {
            }
        }
        return versions;
    }
}

/*
 * Lets values typed on the developer settings screen replace the node and region before they reach
 * ConnectionInfo. A node containing z10 or z11, or a region containing local, is swapped for the
 * matching saved preference, unless that preference is empty or the word default. The preferences
 * are read through DevApplicationInstance.contextForAll, so that field must be set before these
 * setters run.
 */
package com.rensazo.cloud.cam.develop;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rensazo.cloud.cam.network.ConnectionInfo;

import org.json.JSONObject;

public class DevConnectionInfo extends ConnectionInfo {

    public DevConnectionInfo(final String user, final String password) {
        super(user, password);
    }

    public DevConnectionInfo(final String user, final JSONObject oauth) {
        super(user, oauth);
    }

    @Override
    public ConnectionInfo setPrimaryNode(String node) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DevApplicationInstance.contextForAll);
        if (node.contains("z10")) {
            String zone10 = prefs.getString("preference_z10", "");
            if (!zone10.equals("") && !zone10.equals("default"))
                node = zone10;
        }
        // This check runs on the possibly replaced node, so a z10 override whose text contains z11
        // is checked again against the z11 preference.
        if (node.contains("z11")) {
            String zone11 = prefs.getString("preference_z11", "");
            if (!zone11.equals("") && !zone11.equals("default"))
                node = zone11;
        }
        return super.setPrimaryNode(node);
    }

    @Override
    public ConnectionInfo setRegion(String region) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DevApplicationInstance.contextForAll);
        if (region.contains("local")) {
            String local = prefs.getString("preference_local", "");
            if (!local.equals("") && !local.equals("default"))
                region = local;
        }
        return super.setRegion(region);
    }

}

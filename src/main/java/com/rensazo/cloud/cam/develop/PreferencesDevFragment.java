/*
 * Extends the settings screen with developer entries. It shows the cloud ID and the current IP as
 * summaries, shows the stored values of the text fields in the dev_options category, and copies
 * the ID or the IP to the clipboard when tapped. Summaries come from the default shared
 * preferences, the same store DevConnectionInfo reads its overrides from.
 */
package com.rensazo.cloud.cam.develop;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.widget.Toast;

import com.rensazo.cloud.cam.fragments.PreferencesFragment;
import com.rensazo.cloud.cam.network.Connection;
import com.rensazo.cloud.cam.utils.NetworkUtils;

import java.net.SocketException;

public class PreferencesDevFragment extends PreferencesFragment {

    /**
     * Shows the word default when a field is cleared, matching how DevConnectionInfo treats an
     * empty value as no override. Returning true lets the new value be saved.
     */
    Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (newValue.toString().length() == 0)
                preference.setSummary("default");
            else
                preference.setSummary(newValue.toString());
            return true;
        }
    };

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        super.onCreatePreferences(bundle, s);
        getPreferenceManager().findPreference("preference_id")
            .setSummary(Connection.getInstance(getContext()).getID());

        // Stays unavailable if getActiveIp throws, because the finally block sets the summary
        // either way.
        String IP = "unavailable";
        try {
            IP = NetworkUtils.getActiveIp(getContext());
        } catch (SocketException e) {
            e.printStackTrace();
        } finally {
            getPreferenceManager().findPreference("preference_ip")
                .setSummary(IP);
        }

        PreferenceScreen ps = getPreferenceManager().getPreferenceScreen();
        for (int i = 0; i < ps.getPreferenceCount(); i++) {
            Preference p = ps.getPreference(i);
            if ("dev_options".equals(p.getKey())) {
                // Only direct children of the dev_options category are scanned.
                for (int j = 0, count = ((PreferenceCategory) p).getPreferenceCount(); j < count; j++) {
                    Preference pp = ((PreferenceCategory) p).getPreference(j);
                    if (pp instanceof EditTextPreference) {
                        final SharedPreferences prefs =
                                PreferenceManager.getDefaultSharedPreferences(DevApplicationInstance.contextForAll);
                        // A missing key and an empty string both show as default.
                        String value = prefs.getString(pp.getKey(), "default");
                        if ("".equals(value))
                            value = "default";
                        pp.setSummary(value);
                        pp.setOnPreferenceChangeListener(onPreferenceChangeListener);
                    }
                }
            }
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        ClipboardManager clipboardManager = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        String preferenceTitle= null;
        boolean result = true;
        // The ID case falls through into the IP case, so both share the copy code, and the title
        // set first tells which value was copied: the toast reads DeviceID for the ID and DeviceIP
        // for the IP.
        switch (preference.getKey()) {
            //Copy cloud ID
            case "preference_id" :
                preferenceTitle = "DeviceID";
            //Copy device IP
            case "preference_ip" :
                if (preferenceTitle == null)
                    preferenceTitle = "DeviceIP";
                ClipData clip = ClipData.newPlainText("DeviceIP", preference.getSummary());
                clipboardManager.setPrimaryClip(clip);
                Toast.makeText(getContext(), preferenceTitle + " was copied to clipboard", Toast.LENGTH_LONG).show();
                break;
            default:
                // Any other key keeps the parent's click handling.
                result = super.onPreferenceTreeClick(preference);
        }
        return result;
    }

}

/*
 * Settings screen that loads the preference XML and sets three switches from the stored
 * Preferences. It also builds a logout summary with the account login shown in bold. Clicks on the
 * switches write the new state back to Preferences. Logout and forget_me first clear stored data
 * and then go through commonSignout. That method starts a Google sign-out if a client exists, logs
 * out of the web session, clears connection info, opens LoginActivity and finishes the host
 * activity.
 */
package com.rensazo.cloud.cam.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.rensazo.cloud.cam.LoginActivity;
import com.rensazo.cloud.cam.R;
import com.rensazo.cloud.cam.exceptions.GoogleApiError;
import com.rensazo.cloud.cam.interfaces.AuthorizationType;
import com.rensazo.cloud.cam.network.Connection;
import com.rensazo.cloud.cam.oauth.GoogleApi;
import com.rensazo.cloud.cam.utils.Preferences;

public class PreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.fragment_preferences, rootKey);

        Preferences prefs = Preferences.getInstance(getContext());

        // The keys must match those in R.xml.fragment_preferences, because a key that is missing
        // gives null and setChecked would then throw.
        SwitchPreferenceCompat backgroundPref = (SwitchPreferenceCompat)
                getPreferenceManager().findPreference("background_mode");
        backgroundPref.setChecked(prefs.workInBackground());

        SwitchPreferenceCompat startOnBootPref = (SwitchPreferenceCompat)
                getPreferenceManager().findPreference("start_on_boot");
        startOnBootPref.setChecked(prefs.startOnBoot());

        SwitchPreferenceCompat showMotionMaskPref = (SwitchPreferenceCompat)
                getPreferenceManager().findPreference("show_motion_mask");
        showMotionMaskPref.setChecked(prefs.showMotionMask());

        String summary = getActivity().getResources().getString(R.string.preference_logout_summary);
        String login = Preferences.getInstance().getLogin();
        String accountedString = String.format(summary, login);
        Spannable text = new SpannableString(accountedString);
        // Finds the login inside the formatted text so only that part is bolded; with a summary of
        // "Signed in as %s" and a login of "bob", start is 13 and the span covers 13 to 16.
        int start = accountedString.indexOf(login);
        text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, start + login.length(), Spanned
                .SPAN_EXCLUSIVE_EXCLUSIVE);

        getPreferenceManager().findPreference("logout").setSummary(text);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // true marks the click as handled; only unknown keys fall through to the superclass
        // result.
        boolean result = true;
        Connection connection = Connection.getInstance(getContext());
        Preferences preferences = Preferences.getInstance(getContext());
        switch (preference.getKey()) {
            case "logout": {
                // The auth type is read before the clear, so it comes from the signed-in state.
                boolean isGoogleSignOut = preferences.getAuthorizationType() == AuthorizationType.GOOGLE;
                preferences.clearForLogout();

                Intent login = new Intent(getContext(), LoginActivity.class);
                commonSignout(connection, login, isGoogleSignOut);
                break;
            }
            case "forget_me": {
                boolean isGoogleSignOut = preferences.getAuthorizationType() == AuthorizationType.GOOGLE;
                preferences.clearForForget();

                Intent login = new Intent(getContext(), LoginActivity.class);
                // forget_me differs from logout only in clearForForget and in deleting the camera
                // before the common sign-out.
                connection.deleteCamera();
                commonSignout(connection, login, isGoogleSignOut);
                break;
            }
            // The switch has already toggled when this click arrives, so isChecked is the new
            // value the user chose.
            case "background_mode":
                preferences.setBackgroundWork(((SwitchPreferenceCompat) preference).isChecked());
                break;
            case "start_on_boot":
                preferences.setStartOnBoot(((SwitchPreferenceCompat) preference).isChecked());
                break;
            case "show_motion_mask":
                preferences.setShowMotionMask(((SwitchPreferenceCompat) preference).isChecked());
                break;
            default:
                result = super.onPreferenceTreeClick(preference);
                break;
        }
        return result;
    }

    /**
     * Shared exit path for logout and forget_me that always ends by replacing this screen with the
     * given login intent.
     */
    private void commonSignout(Connection connection, Intent intent, boolean isGoogleSignOut) {
        GoogleApiClient apiClient = null;
        try {
            // getClient throws if GoogleApi was never created; apiClient then stays null and the
            // Google sign-out step is skipped.
            apiClient = GoogleApi.getClient();
        } catch (GoogleApiError googleApiError) {
            googleApiError.printStackTrace();
        }
        if (apiClient != null) {
            apiClient.connect();
            // An effectively final copy so the anonymous callback can capture the client.
            GoogleApiClient finalApiClient = apiClient;
            apiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(@Nullable Bundle bundle) {
                    Auth.GoogleSignInApi.signOut(finalApiClient).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {

                        }
                    });
                }

                @Override
                public void onConnectionSuspended(int i) {

                }
            });
        }

        // Runs at once, without waiting for the asynchronous Google sign-out to connect or report
        // a result.
        connection.makeWebLogout();
        connection.clearConnectionInfo();

        // Starting the login screen and then finishing the host means Back does not return to
        // settings.
        startActivity(intent);
        getActivity().finish();
    }

}

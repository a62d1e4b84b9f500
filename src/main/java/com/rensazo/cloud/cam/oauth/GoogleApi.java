/*
 * Keeps one process-wide Google Sign-In client tied to a FragmentActivity. createClient stores the
 * activity and connection-failure listener on the shared instance and then builds the client in
 * prepare. It must therefore run before getInstance or getClient, which throw GoogleApiError while
 * no activity is stored. Calling createClient again replaces the activity, the listener and the
 * client.
 */
package com.rensazo.cloud.cam.oauth;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.rensazo.cloud.cam.R;
import com.rensazo.cloud.cam.exceptions.GoogleApiError;

public class GoogleApi {
    private FragmentActivity context;
    private GoogleApiClient.OnConnectionFailedListener listener;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Created eagerly, but unusable until createClient fills in the activity.
     */
    private static GoogleApi ourInstance = new GoogleApi();

    public static GoogleApi getInstance() throws GoogleApiError {
        if (ourInstance.context == null) throw new GoogleApiError();
        return ourInstance;
    }

    public static GoogleApi createClient(FragmentActivity context, GoogleApiClient.OnConnectionFailedListener listener) {
        ourInstance.listener = listener;
        ourInstance.context = context;
        ourInstance.prepare();
        return ourInstance;
    }

    public static GoogleApiClient getClient() throws GoogleApiError {
        return GoogleApi.getInstance().client();
    }
    private GoogleApiClient client() { return mGoogleApiClient; }

    private void prepare() {
        // Asks for an ID token issued for the backend server id string resource, plus the user's
        // email and basic profile.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(this.context.getString(R.string.backend_server_id))
                .requestEmail()
                .requestProfile()
                .build();

        // enableAutoManage ties connecting and disconnecting to the activity's lifecycle and sends
        // unresolved connection failures to the stored listener.
        mGoogleApiClient = new GoogleApiClient.Builder(this.context)
                .enableAutoManage(this.context, this.listener)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    private GoogleApi() {

    }
}

package com.rensazo.cloud.cam;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.rensazo.cloud.cam.exceptions.GoogleApiError;
import com.rensazo.cloud.cam.interfaces.AuthorizationType;
import com.rensazo.cloud.cam.model.OauthResponse;
import com.rensazo.cloud.cam.network.Connection;
import com.rensazo.cloud.cam.network.ConnectionInfo;
import com.rensazo.cloud.cam.network.request.WebLoginChainRequest;
import com.rensazo.cloud.cam.oauth.GoogleApi;
import com.rensazo.cloud.cam.utils.Preferences;
import com.rensazo.cloud.cam.welcome.ViewInformationWelcomeActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in with e-mail and password or with Google. With remember me and a saved password it signs
 * in by itself when it opens.
 */
public class LoginActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener,
        Response.ErrorListener {
    private static final int REQUEST_GOOGLE_SIGN_IN = 9001;

    private EditText emailView;
    private EditText passwordView;
    private CheckBox rememberMeView;
    private TextView errorView;
    private WebLoginChainRequest loginRequest;

    /**
     * Loads the native library: on x86 or i686 the x86 build, on any other architecture the
     * default build.
     */
    public static void loadLibs() {
        String architecture = System.getProperty("os.arch");
        if (architecture.contains("x86") || architecture.contains("i686"))
            System.loadLibrary("rtsp_server-x86");
        else
            System.loadLibrary("rtsp_server");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        emailView = findViewById(R.id.email);
        passwordView = findViewById(R.id.password);
        rememberMeView = findViewById(R.id.remember_me);
        errorView = findViewById(R.id.login_error);

        Preferences preferences = Preferences.getInstance(this);
        emailView.setText(preferences.getLogin());
        rememberMeView.setChecked(preferences.isRememberMe());

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        GoogleApi.createClient(this, this);
        findViewById(R.id.google_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInWithGoogle();
            }
        });

        if (preferences.isRememberMe() && !preferences.getPassword().isEmpty()) {
            passwordView.setText(preferences.getPassword());
            attemptLogin();
        }
    }

    @Override
    protected void onDestroy() {
        if (loginRequest != null) {
            loginRequest.cancel();
        }
        super.onDestroy();
    }

    private void attemptLogin() {
        final String email = emailView.getText().toString().trim();
        final String password = passwordView.getText().toString();
        emailView.setError(null);
        passwordView.setError(null);
        if (email.isEmpty()) {
            emailView.setError(getString(R.string.error_field_required));
            return;
        }
        if (password.isEmpty()) {
            passwordView.setError(getString(R.string.error_field_required));
            return;
        }
        signIn(new WebLoginChainRequest(this, email, password, new SignedIn(password, AuthorizationType.EMAIL), this));
    }

    private void signInWithGoogle() {
        try {
            startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(GoogleApi.getClient()), REQUEST_GOOGLE_SIGN_IN);
        } catch (GoogleApiError e) {
            showError(e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_GOOGLE_SIGN_IN) {
            return;
        }
        GoogleSignInResult result = data == null ? null : Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (result == null || !result.isSuccess()) {
            showError(getString(R.string.error_google_sign_in));
            return;
        }
        exchangeGoogleToken(result.getSignInAccount().getIdToken());
    }

    /**
     * The cloud exchanges the Google id token for its own oauth key, with which the sign-in chain
     * runs.
     */
    private void exchangeGoogleToken(String idToken) {
        JSONObject body = new JSONObject();
        try {
            body.put("id_token", idToken);
        } catch (JSONException e) {
            showError(e.getMessage());
            return;
        }
        Connection.getInstance(this).addToDefaultRequestQueue(new JsonObjectRequest(Request.Method.POST,
                Connection.getGoogleTokenExchangeUrl(), body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                OauthResponse oauth = new Gson().fromJson(response.toString(), OauthResponse.class);
                if (!oauth.isSuccess()) {
                    showError(getString(R.string.error_google_sign_in));
                    return;
                }
                emailView.setText(oauth.getLogin());
                signIn(new WebLoginChainRequest(LoginActivity.this, oauth.getLogin(), oauth.getOauthKey(),
                        new SignedIn("", AuthorizationType.GOOGLE), LoginActivity.this));
            }
        }, this));
    }

    private void signIn(WebLoginChainRequest request) {
        errorView.setVisibility(View.GONE);
        loginRequest = request;
        loginRequest.execute();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        showError(error.getMessage() != null ? error.getMessage() : error.toString());
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        showError(getString(R.string.error_google_sign_in) + ": " + connectionResult.getErrorMessage());
    }

    private void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the session and the account, then opens the view-information welcome once, or else
     * the main screen.
     */
    private class SignedIn implements Response.Listener<ConnectionInfo> {
        private final String password;
        private final AuthorizationType type;

        SignedIn(String password, AuthorizationType type) {
            this.password = password;
            this.type = type;
        }

        @Override
        public void onResponse(ConnectionInfo info) {
            Connection.getInstance(LoginActivity.this).setConnectionInfo(info);
            Preferences preferences = Preferences.getInstance(LoginActivity.this);
            boolean rememberMe = rememberMeView.isChecked();
            preferences.setLogin(info.getUsername());
            preferences.setRememberMe(rememberMe);
            preferences.setPassword(rememberMe ? password : "");
            preferences.setAuthorizationType(type);
            startActivity(new Intent(LoginActivity.this, preferences.getViewInformationShown()
                    ? MainActivity.class : ViewInformationWelcomeActivity.class));
            finish();
        }
    }
}

// Stands in for Google Play services' sign-in (the account picker behind SignInHubActivity): recognises
// the intent Auth.GoogleSignInApi.getSignInIntent makes and builds the result data that
// getSignInResultFromIntent reads, with a GoogleSignInAccount whose id token is an unsigned JWT.
package com.rensazo.cloud.cam.stubs;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class PlayServices {
    // Names read with javap from play-services-auth 16.0.1 (signin.internal.zzh, SignInHubActivity).
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String HUB_ACTIVITY =
            "com.google.android.gms.auth.api.signin.internal.SignInHubActivity";
    private static final String EXTRA_ACCOUNT = "googleSignInAccount";

    private PlayServices() {
    }

    /** True for the intent getSignInIntent makes: the sign-in action aimed at SignInHubActivity. */
    public static boolean isSignInRequest(Intent intent) {
        return intent != null && ACTION_SIGN_IN.equals(intent.getAction())
                && intent.getComponent() != null
                && HUB_ACTIVITY.equals(intent.getComponent().getClassName());
    }

    /** The data SignInHubActivity returns with RESULT_OK after a successful sign-in as email. */
    public static Intent signInResult(String email) {
        String sub = String.format("%021d", email.toLowerCase().hashCode() & 0xffffffffL);
        long expires = System.currentTimeMillis() / 1000 + 3600; // seconds, as isExpired() reads it
        try {
            JSONObject payload = new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("sub", sub)
                    .put("email", email)
                    .put("email_verified", true)
                    .put("exp", expires);
            String idToken = base64Url("{\"alg\":\"none\"}") + "." + base64Url(payload.toString()) + ".";
            // The JSON form GoogleSignInAccount.zaa(String) parses (its own storage format).
            JSONObject json = new JSONObject()
                    .put("id", sub)
                    .put("tokenId", idToken)
                    .put("email", email)
                    .put("displayName", email.substring(0, Math.max(0, email.indexOf('@'))))
                    .put("expirationTime", String.valueOf(expires))
                    .put("obfuscatedIdentifier", sub)
                    .put("grantedScopes", new JSONArray().put("openid").put("email").put("profile"));
            // On success the hub puts only the account; getSignInResultFromIntent then reports
            // Status.RESULT_SUCCESS.
            return new Intent().putExtra(EXTRA_ACCOUNT, GoogleSignInAccount.zaa(json.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}

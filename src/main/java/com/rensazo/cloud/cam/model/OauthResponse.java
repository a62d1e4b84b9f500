/*
 * Holds an OAuth login response parsed by Gson: a success flag, whether the login created a new
 * user, the login name and a nested key of two strings. getOauthKey rebuilds the nested key as a
 * JSONObject with d and r entries.
 */
package com.rensazo.cloud.cam.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class OauthResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("is_registration")
    private boolean isNewUser;

    @SerializedName("login")
    private String login;

    @SerializedName("oauth_key")
    private OauthKey oauthKey;

    public OauthResponse() {
    }

    /**
     * @return true when response has success
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * @return Login
     */
    public String getLogin() {
        return login;
    }

    /**
     * @return Oauth key
     */
    public JSONObject getOauthKey() {
        return oauthKey.getKey();
    }

    /**
     * @return true if user is new
     */
    public boolean isNewUser() {
        return isNewUser;
    }

    /**
     * Oauth json key
     */
    private class OauthKey {

        public OauthKey() {}

        @SerializedName("d")
        private String d;

        @SerializedName("r")
        private String r;

        /**
         * Built fresh on each call. The finally block returns the object even if put throws, so it
         * may lack entries; a null d or r also leaves that entry out, since JSONObject.put with a
         * null value removes the name.
         */
        public JSONObject getKey() {
            JSONObject jo = new JSONObject();
            try {
                jo.put("d", d);
                jo.put("r", r);
            } catch (JSONException e) {
                Log.e("GMS", "getKey failed");
            } finally {
                return jo;
            }
        }
    }
}

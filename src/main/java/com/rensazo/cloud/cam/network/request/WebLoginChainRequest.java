/*
 * Logs a user in through a chain of three Volley requests, each queued from the previous one's
 * listener: a region lookup for the username, a lookup of the home node in that region, and an
 * authorize call sent to the primary node. Every listener writes what it learned into the shared
 * info object, so each later request depends on fields set earlier. Any failure calls the caller's
 * errorListener and stops the chain. Success hands the filled info, now holding AuthInfo, to
 * successListener. All requests share the authorize queue group, so cancel stops whichever step is
 * pending.
 */
package com.rensazo.cloud.cam.network.request;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rensazo.cloud.cam.develop.DevConnectionInfo;
import com.rensazo.cloud.cam.network.AuthInfo;
import com.rensazo.cloud.cam.network.Connection;
import com.rensazo.cloud.cam.network.ConnectionInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebLoginChainRequest {

    /**
     * Tag given to every request of the chain, so cancel can remove them as one group.
     */
    private static final String LOGIN_REQUEST_GROUP = "authorize";

    private static final String FIELD_HOME     = "homes";
    private static final String FIELD_REGION   = "region";
    private static final String FIELD_NODE     = "node";
    private static final String FIELD_ACCOUNT  = "account";
    private static final String FIELD_IS_PRIMARY = "is_primary";

    private enum FindOption {
        REGION,
        PRIMARY_NODE
    }

    private static final String TAG = WebLoginChainRequest.class.getSimpleName();

    private final Context context;
    private ConnectionInfo info;
    private Response.Listener<ConnectionInfo> successListener;
    private Response.ErrorListener errorListener;
    /**
     * Chooses between the password field and the OAuth key field in the authorize body; set by the
     * public constructors.
     */
    private boolean oauthBranch = false;

    public WebLoginChainRequest(Context context,
                                String username,
                                String password,
                                Response.Listener<ConnectionInfo> successListener,
                                Response.ErrorListener error) {
        this(context, successListener, error);
        // The private constructor does not set info, so each public constructor assigns its own
        // DevConnectionInfo built from the matching credentials.
        info = new DevConnectionInfo(username, password);
        oauthBranch = false;
    }

    public WebLoginChainRequest(Context context,
                                String username,
                                JSONObject oauth,
                                Response.Listener<ConnectionInfo> successListener,
                                Response.ErrorListener error) {
        this(context, successListener, error);
        info = new DevConnectionInfo(username, oauth);
        oauthBranch = true;
    }

    private WebLoginChainRequest(Context context,
                                 Response.Listener<ConnectionInfo> successListener,
                                 Response.ErrorListener error) {
        this.context = context;
        this.successListener = successListener;
        this.errorListener = error;
    }

    /**
     * Only the first step is queued here; the later steps are queued by RegionFindListener and
     * NodeFindListener.
     */
    public void execute() {
        JsonObjectRequest region_find = getRegionFindRequest();
        Connection.getInstance(context).addToRequestQueue(LOGIN_REQUEST_GROUP, region_find);
    }

    public void cancel() {
        Connection.getInstance(context).cancelRequestQueue(LOGIN_REQUEST_GROUP);
    }

    private JsonObjectRequest getAuthorizeRequest() {
        JSONObject jParams = new JSONObject();
        JsonObjectRequest authenticate;

        // This is reached only after the region has been stored, so the check passes; a null
        // return is turned into an error by NodeFindListener.
        if (!info.isEmpty()) {
            try {
                jParams.put("login", info.getUsername());
                jParams.put("recaptcha", "");
                // OAuth logins send an empty password plus the oauth_key object; password logins
                // send the stored password, which is empty rather than null when none was given.
                if (oauthBranch) {
                    jParams.put("password", "");
                    jParams.put("oauth_key", info.getOauthKey());
                } else {
                    jParams.put("password", info.getPassword());
                }
                jParams.put("account_name", info.getAccount());
                jParams.put("client", "Mobile Rensazo Client / Rensazo Cam");

            } catch (JSONException e) {
                Log.e(TAG, "getAuthorizeRequest: Failed to form auth json");
                return null;
            }

            // The authorize URL is built from the primary node found in the previous step.
            authenticate = new JsonObjectRequest(Request.Method.POST,
                    Connection.getAuthorizeUrl(info.getPrimaryNode()), jParams,
                    new AuthorizeListener(), new BaseErrorListener()) {};
            return authenticate;
        } else {
            Log.e(TAG, "getAuthorizeRequest: Empty connection info, auth request failed");
            return null;
        }
    }

    private JsonObjectRequest getRegionFindRequest() {
        return getFindRequest(FindOption.REGION);
    }

    /**
     * Returns null when no region was stored, which RegionFindListener reports as an error.
     */
    private JsonObjectRequest getHomeNodeFindRequest() {
        return info.isRegionEmpty() ? null
                : getFindRequest(FindOption.PRIMARY_NODE);
    }

    private JsonObjectRequest getFindRequest(FindOption option) {
        JSONObject jUser = new JSONObject();
        try {
            // putOpt skips the key when the username is null, so the body can be an empty object.
            jUser.putOpt("user", info.getUsername());
        } catch (JSONException e) {
            Log.e(TAG, "getFindRequest: User to json error");
        }
        // One builder serves both lookups: REGION uses the fixed region URL and
        // RegionFindListener, while PRIMARY_NODE uses a URL built from the stored region and
        // NodeFindListener.
        return new JsonObjectRequest(
                Request.Method.POST,
                (option.equals(FindOption.REGION))
                        ? Connection.getRegionFindUrl()
                        : Connection.getNodeFindUrl(info.getRegion()),
                (jUser),
                (option.equals(FindOption.REGION))
                        ? new RegionFindListener() : new NodeFindListener(),
                new BaseErrorListener());
    }

    private class BaseErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Volley errors from every step are passed unchanged to the caller.
            errorListener.onErrorResponse(error);
        }
    }

    private class RegionFindListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {
            // region reply: { "homes": [{..., "account": ..., "region": ...}], "success": 1}

            JSONArray jHomes = response.optJSONArray(FIELD_HOME);
            // Without a homes array, the server's error text is reported when present, and a fixed
            // message otherwise.
            if (jHomes == null) {
                String err = response.optString("error", null);
                if (err != null) {
                    errorListener.onErrorResponse(new VolleyError(err));
                } else {
                    errorListener.onErrorResponse(new VolleyError(
                            "Region request: no homes array in response"));
                }
                return;
            }

            // Only the first home entry is used, and its region must be non-empty for the chain to
            // continue.
            JSONObject jHomeRegion = jHomes.optJSONObject(0);
            if (jHomeRegion != null) {
                info.setRegion(jHomeRegion.optString(FIELD_REGION));
                if (info.isRegionEmpty()) {
                    errorListener.onErrorResponse(new VolleyError(
                            "Region request: empty region field"
                    ));
                    return;
                }
            } else {
                errorListener.onErrorResponse(new VolleyError(
                        "Region request: empty homes array"));
                return;
            }

            JsonObjectRequest node_find = getHomeNodeFindRequest();
            if (node_find == null) {
                errorListener.onErrorResponse(new VolleyError(
                        "Region was not fetched for future requests"));
                return;
            }

            Connection.getInstance(context).addToRequestQueue(LOGIN_REQUEST_GROUP, node_find);
        }
    }

    private class NodeFindListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {
            // node reply: {"success": 1, "description": ...,
            //  "homes": [{"node": ..., "account": ..., "is_primary": true/false, ...}]}

            if (response.optInt("success") != 1) {

                errorListener.onErrorResponse(new VolleyError(
                        "Node find request failed: "
                                + response.optString("description")));

            } else {
                JSONArray nodes = response.optJSONArray(FIELD_HOME);

                if (acquirePrimaryNode(nodes)) {
                    JsonObjectRequest authenticate = getAuthorizeRequest();
                    if (authenticate == null) {
                        errorListener.onErrorResponse(new VolleyError(
                                "Failed to make auth request"));
                        return;
                    }
                    Connection.getInstance(context).addToRequestQueue(LOGIN_REQUEST_GROUP, authenticate);

                } else {
                    errorListener.onErrorResponse(new VolleyError(
                            "Node find: malfomed json in response"));
                }
            }
        }
        /**
         * Takes the first entry whose is_primary is true and copies its node and account into
         * info, skipping entries that are not objects. isEmpty is true only when all four lookup
         * fields are empty, and the region is already non-empty here, so finding a primary entry
         * returns true. With no primary entry the method returns false.
         */
        private boolean acquirePrimaryNode(JSONArray node_array) {
            boolean success = false;
            for (int i = 0; i < node_array.length(); i++) {
                JSONObject node = node_array.optJSONObject(i);
                if (node == null) continue;
                if (node.optBoolean(FIELD_IS_PRIMARY)) {
                    info.setPrimaryNode(node.optString(FIELD_NODE)).
                            setAccount(node.optString(FIELD_ACCOUNT));
                    success = !info.isEmpty();
                    break;
                }
            }
            return success;
        }
    }

    private class AuthorizeListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {

            if (response.optInt("success") != 1) {

                errorListener.onErrorResponse(new VolleyError(
                        "Auth request failed: "
                                + response.optString("description")));

            } else {
                // fromJson returns null when the reply has no sid, which is treated as a failed
                // login even though success was 1.
                AuthInfo authInfo = AuthInfo.fromJson(response);
                if (authInfo == null) {
                    errorListener.onErrorResponse(new VolleyError(
                            "Authentication failed: auth info wasn't fetched"));
                    return;
                }
                // The AuthInfo is stored before notifying, so getSid on the delivered info returns
                // the new session id.
                info.setAuthInfo(authInfo);
                successListener.onResponse(info);
            }
        }
    }

}

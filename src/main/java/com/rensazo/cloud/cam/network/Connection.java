package com.rensazo.cloud.cam.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;
import com.rensazo.cloud.cam.R;
import com.rensazo.cloud.cam.develop.DevApplicationInstance;
import com.rensazo.cloud.cam.exceptions.NoConnectionInfoException;

import org.json.JSONObject;

import java.util.UUID;

/**
 * The link to the cloud: the request queue every cloud call goes through, this camera's ID and the
 * session of the signed-in user. The cloud's address is the setting "cloud_server" in the
 * "connection" preferences, by default the string resource cloud_server; regions and nodes are
 * the hosts the cloud hands out and are reached with the same scheme.
 */
public class Connection {
    public static final String PREFERENCES = "connection";
    public static final String PREFERENCE_CLOUD_SERVER = "cloud_server";
    private static final String PREFERENCE_ID = "camera_id";
    private static final String TAG = Connection.class.getSimpleName();

    private static Connection instance;

    private final SharedPreferences preferences;
    /**
     * One network thread, so requests reach the cloud in the order they were added: a camera
     * deletion goes out before the logout that ends its session.
     */
    private final RequestQueue requestQueue;
    private ConnectionInfo connectionInfo;

    private Connection(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 1);
        requestQueue.start();
    }

    public static synchronized Connection getInstance(Context context) {
        if (instance == null) {
            instance = new Connection(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * This camera's ID: made once and kept, so it stays the same across runs.
     */
    public synchronized String getID() {
        String id = preferences.getString(PREFERENCE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(PREFERENCE_ID, id).apply();
        }
        return id;
    }

    /**
     * A null request, as CameraAddRequest makes when nobody is signed in, is not sent.
     */
    public void addToDefaultRequestQueue(Request<?> request) {
        if (request != null) {
            requestQueue.add(request);
        }
    }

    public void addToRequestQueue(String tag, Request<?> request) {
        request.setTag(tag);
        addToDefaultRequestQueue(request);
    }

    public void cancelRequestQueue(String tag) {
        requestQueue.cancelAll(tag);
    }

    public void setConnectionInfo(ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    public void clearConnectionInfo() {
        connectionInfo = null;
    }

    private static String cloud() {
        Context context = DevApplicationInstance.contextForAll;
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(PREFERENCE_CLOUD_SERVER, context.getString(R.string.cloud_server));
    }

    private static String host(String host) {
        return Uri.parse(cloud()).getScheme() + "://" + host;
    }

    public static String getRegionFindUrl() {
        return cloud() + "/region/find";
    }

    public static String getNodeFindUrl(String region) {
        return host(region) + "/node/find";
    }

    public static String getAuthorizeUrl(String node) {
        return host(node) + "/authorize";
    }

    /**
     * Exchanges a Google id token for the cloud's oauth key; the reply is an OauthResponse.
     */
    public static String getGoogleTokenExchangeUrl() {
        return cloud() + "/oauth/google";
    }

    public String getSearchCameraUrl() throws NoConnectionInfoException {
        if (!isSignedIn()) {
            throw new NoConnectionInfoException();
        }
        return getNodeUrl("/camera/search") + "&guid=" + Uri.encode(getID());
    }

    /**
     * Asked for once a search found the camera, so a session exists.
     */
    public String getAddCameraUrl() {
        return getNodeUrl("/camera/add");
    }

    private boolean isSignedIn() {
        return connectionInfo != null && connectionInfo.getSid() != null;
    }

    /**
     * A URL on the signed-in user's node, carrying the session.
     */
    private String getNodeUrl(String path) {
        return host(connectionInfo.getPrimaryNode()) + path + "?sid=" + Uri.encode(connectionInfo.getSid());
    }

    public void deleteCamera() {
        postToNode("/camera/delete", "&guid=" + Uri.encode(getID()));
    }

    public void makeWebLogout() {
        postToNode("/logout", "");
    }

    /**
     * Sends a request whose answer is only logged; without a session nothing is sent.
     */
    private void postToNode(final String path, String query) {
        if (!isSignedIn()) {
            Log.e(TAG, path + ": nobody is signed in");
            return;
        }
        addToDefaultRequestQueue(new JsonObjectRequest(Request.Method.POST, getNodeUrl(path) + query, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, path + ": " + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, path + " failed", error);
                    }
                }));
    }
}

/*
 * Adds a camera to the cloud account with two chained Volley requests: execute queues a search
 * request, CameraSearchResponse decides from its reply whether to queue the add request, and
 * CameraAddResponse reports the result. Every outcome goes to one of the two listeners given at
 * construction: succesListener gets ALREADY_ADDED or SUCCESS, and errorListener gets a VolleyError
 * carrying the server description or an exception message. Both requests go to the connection's
 * default queue.
 */
package com.rensazo.cloud.cam.network.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.rensazo.cloud.cam.exceptions.NoConnectionInfoException;
import com.rensazo.cloud.cam.model.AddCameraParams;
import com.rensazo.cloud.cam.model.BaseResponse;
import com.rensazo.cloud.cam.model.SearchCameraResponse;
import com.rensazo.cloud.cam.network.Connection;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraAddRequest {

    private Context context;
    private Response.Listener<CloudCameraResponse> succesListener;
    private Response.ErrorListener errorListener;

    public CameraAddRequest(Context context, Response.Listener<CloudCameraResponse> succesListener,
                            Response.ErrorListener errorListener) {
        this.succesListener = succesListener;
        this.errorListener = errorListener;
        this.context = context;
    }

    public void execute() {
        Connection.getInstance(context).addToDefaultRequestQueue(getSearchRequest());
    }

    /**
     * Returns null when no connection info exists. The exception is logged and handed to
     * errorListener.
     */
    private JsonObjectRequest getSearchRequest() {
        JsonObjectRequest req = null;
        try {
            // With a null body, Volley's JsonObjectRequest sends a GET to the search URL.
            req = new JsonObjectRequest(Connection.getInstance(context).getSearchCameraUrl(),
                    null, new CameraSearchResponse(), errorListener);
        }
        catch(NoConnectionInfoException ex) {
            Crashlytics.logException(ex);
            errorListener.onErrorResponse(new VolleyError(ex.getMessage()));
        }
        return req;
    }

    private JsonObjectRequest getAddRequest(AddCameraParams cam) throws JSONException {
        // The camera parameters from the search reply are serialized by Gson and re-parsed into a
        // JSONObject, which becomes the POST body.
        return new JsonObjectRequest(Connection.getInstance(context).getAddCameraUrl(),
                new JSONObject(new Gson().toJson(cam)), new CameraAddResponse(), errorListener);
    }

    private class CameraSearchResponse implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            Gson parser = new Gson();
            SearchCameraResponse scr = parser.fromJson(response.toString(), SearchCameraResponse.class);
            // ALREADY_ADDED is checked first, so an already added camera reports success without a
            // second request; only a found, not-yet-added camera triggers the add request.
            if (scr.isAlreadyAdded()) {
                succesListener.onResponse(CloudCameraResponse.ALREADY_ADDED);
            } else if (scr.isFound()) {
                try {
                    Connection.getInstance(context).addToDefaultRequestQueue(
                            getAddRequest(scr.getCameraParams()));
                } catch (JSONException e) {
                    // A JSON failure while building the body is reported as an error, and no add
                    // request is queued.
                    errorListener.onErrorResponse(new VolleyError(e.getMessage()));
                }
            } else
                errorListener.onErrorResponse(new VolleyError(scr.getDescription()));
        }
    }

    private class CameraAddResponse implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            Gson parser = new Gson();
            BaseResponse resp = parser.fromJson(response.toString(),BaseResponse.class);
            // The add reply is parsed only as a BaseResponse; its success flag alone picks SUCCESS
            // or the error path.
            if (resp.isSuccess())
                succesListener.onResponse(CloudCameraResponse.SUCCESS);
            else
                errorListener.onErrorResponse(new VolleyError(resp.getDescription()));
        }
    }

    public enum CloudCameraResponse {
        ERROR,
        ALREADY_ADDED,
        SUCCESS,
    }

}

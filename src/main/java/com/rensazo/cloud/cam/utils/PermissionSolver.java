package com.rensazo.cloud.cam.utils;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.rensazo.cloud.cam.R;

/**
 * Asks for the runtime permissions. The request codes are the ones VideoViewFragment's
 * onRequestPermissionsResult handles: 1 for the camera, 2 for the microphone.
 */
public class PermissionSolver {
    public static final int REQUEST_CAMERA = 1;
    public static final int REQUEST_MICROPHONE = 2;

    public static void requestCameraPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    /**
     * Explains first why the camera is needed, then asks. It may be called from the render
     * thread, so the dialog is shown on the UI thread.
     */
    public static void requestCameraPermissionWithExplanation(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.permission_explanation_camera)
                        .setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestCameraPermission(activity);
                            }
                        })
                        .show();
            }
        });
    }

    public static void requestMicPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE);
    }
}

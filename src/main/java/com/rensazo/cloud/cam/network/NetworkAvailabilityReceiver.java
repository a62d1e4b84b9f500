/*
 * Reacts to system connectivity broadcasts by asking ConnectivityManager for the active network
 * and, when that network is connected, sending a local MainActivity.INTENT_NETWORK_UPDATE
 * broadcast inside the app. Each event received while connected sends one broadcast.
 */
package com.rensazo.cloud.cam.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.rensazo.cloud.cam.MainActivity;

public class NetworkAvailabilityReceiver extends BroadcastReceiver {

    private int lastNetworkType = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network means nothing to announce
        if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
            // LocalBroadcastManager delivers the intent only to receivers registered in this
            // process.
            Intent it = new Intent(MainActivity.INTENT_NETWORK_UPDATE);
            LocalBroadcastManager.getInstance(context).sendBroadcast(it);
        }
    }
}

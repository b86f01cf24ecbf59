/*
 * Checks connectivity on each broadcast, shows a no-internet or internet-resumed message, and
 * calls the subclass's onConnectionEstablished when a later broadcast finds a connection. The
 * first broadcast only records the state. The context must be an Activity, because both message
 * calls cast it.
 */
package com.solmetor.socialcam.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.solmetor.socialcam.utils.InformationUtils;

public abstract class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = NetworkChangeReceiver.class.getSimpleName();
    private boolean isConnected = false;
    private boolean firstCall = true;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        isNetworkAvailable(context);
    }


    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                // The resumed message shows only on a change from disconnected to connected, and
                // never on the first broadcast.
                if (!isConnected) {
                    Log.i(TAG, "Connected to Internet!");
                    if (!firstCall)
                        InformationUtils.showInternetResumed((Activity) context);
                    isConnected = true;
                }
                // Unlike the message, the callback runs on every later connected broadcast, even
                // when the state was already connected.
                if (!firstCall)
                    onConnectionEstablished();
                else
                    firstCall = false;
                return true;
            }
        }
        // Reached with no ConnectivityManager, no active network, or a network not in the
        // CONNECTED state; the no-internet message shows each time, including on the first
        // broadcast.
        Log.i(TAG, "Not connected to Internet!");
        isConnected = false;
        InformationUtils.showNoInternet((Activity) context);

        if (firstCall)
            firstCall = false;
        return false;
    }


    public boolean isConnectedToNetwork() {
        return isConnected;
    }

    public abstract void onConnectionEstablished();
}

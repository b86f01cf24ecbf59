/*
 * Reports whether the device has an active network that is fully connected. A missing connectivity
 * service or no active network both give false.
 */
package com.solmetor.socialcam;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The same test as NetworkChangeReceiver.isNetworkAvailable, without its notices.
 */
public class NetworkUtils {

    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A network that is still connecting, suspended or disconnecting counts as not
            // connected.
            return networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
        }
        return false;
    }
}

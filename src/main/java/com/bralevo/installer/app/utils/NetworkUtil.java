/*
 * Reduces ConnectivityManager's active network to a connected or not-connected code, which
 * isNetworkAvailable turns into a boolean.
 */
package com.bralevo.installer.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_CONNECTED = 1;

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Both no active network at all and an active network that is not yet connected count as
        // not connected.
        return activeNetwork != null && activeNetwork.isConnected() ? TYPE_CONNECTED : TYPE_NOT_CONNECTED;
    }

    public static boolean isNetworkAvailable(Context context) {
        // Comparing against TYPE_NOT_CONNECTED means any code other than 0 counts as available.
        return getConnectivityStatus(context) != TYPE_NOT_CONNECTED;
    }
}

package com.sylebex.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. The context is only read when asked, so an
 * instance may be made before its activity is attached.
 */
public class NetworkState {
    /**
     * Kept only for isConnected, which reads it on each call.
     */
    private Context context;

    public NetworkState(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        return isNetworkConnected(context);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no network, and that counts as not
        // connected.
        return info != null && info.isConnected();
    }
}

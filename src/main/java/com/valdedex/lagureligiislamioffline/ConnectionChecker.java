package com.valdedex.lagureligiislamioffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
final class ConnectionChecker {

    private ConnectionChecker() {
    }

    @SuppressWarnings("deprecation") // NetworkInfo works on every API level the app runs on
    static boolean isConnected(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null ? cm.getActiveNetworkInfo() : null);
        return (info != null && info.isConnected());
    }
}

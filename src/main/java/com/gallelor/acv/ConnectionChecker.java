package com.gallelor.acv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's active network. AudioCacheService hands it the application context
 * when it starts; before that there is no connection.
 */
public final class ConnectionChecker {

    static Context context;

    private ConnectionChecker() {
    }

    public static boolean isConnected() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    public static boolean isOnWifi() {
        return isConnected() && activeNetwork().getType() == ConnectivityManager.TYPE_WIFI;
    }

    // Streaming takes any connection.
    public static boolean isStreamingAllowed() {
        return isConnected();
    }

    // Whole files are downloaded on Wi-Fi only.
    public static boolean isDownloadingAllowed() {
        return isOnWifi();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}

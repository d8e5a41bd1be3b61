package com.mivorio.dev130378.app230055;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity, read from the ConnectivityManager at each call. AudioCacheService
 * hands it the application context when it is created; the screens ask it from their cache pass,
 * which runs only while they are bound to that service. Without a context it answers false.
 */
public final class NetworkState {

    private static Context context;

    private NetworkState() {
    }

    static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /** True when the active network is connected. */
    public static boolean isOnline() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    /** True when the active network is a connected Wi-Fi network. */
    public static boolean isWifi() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        if (context == null)
            return null;
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}

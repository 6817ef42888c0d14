/*
 * Reads the active network from ConnectivityManager and reduces it to three cases: none, Wi-Fi or
 * other. The result comes out both as an int code and as the request's NetworkConnectionType.
 */
package com.wellatra.mjsdk.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.wellatra.mjsdk.Sdk;

/**
 * Connectivity of the device.
 */
public class NetworkUtil {

    private static NetworkInfo getActiveNetwork(Context context) {
        // A null context, or a missing ConnectivityManager, counts as no network rather than
        // throwing.
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * 0 无网络，1 Wifi，2 手机网络
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Any connected type that is not Wi-Fi, Ethernet included, is reported as 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public static Sdk.Request.Device.NetworkConnectionType getNetworkConnectionType(Context context) {
        switch (getNetworkType(context)) {
            case 1:
                return Sdk.Request.Device.NetworkConnectionType.kWifi;
            case 2:
                return Sdk.Request.Device.NetworkConnectionType.kMobile;
            // Code 0, and any code other than 1 and 2, maps to kUnknownNetwork.
            default:
                return Sdk.Request.Device.NetworkConnectionType.kUnknownNetwork;
        }
    }
}

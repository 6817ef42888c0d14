/*
 * Tracks connectivity in one static field shared by every instance and caller. The first query
 * computes it with NetworkUtil, and each CONNECTIVITY_ACTION broadcast overwrites it and announces
 * the new value through EventDispatcher as event 0 under the "type" key.
 */
package com.wellatra.mjsdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.wellatra.mjsdk.request.NetworkUtil;
import com.wellatra.mjsdk.utils.EventDispatcher;
import com.wellatra.mjsdk.utils.Logger;

public class NetworkStateChangedReceiver extends BroadcastReceiver {
    public static final String TYPE_KEY = "type";
    /**
     * -1 means not yet known; the receiver sets 0, 1 or 2.
     */
    private static int networkType = -1;

    public NetworkStateChangedReceiver() {
    }

    public static int getNetworkType(Context context) {
        if(networkType<0){
            networkType = NetworkUtil.getNetworkType(context);
        }
        return networkType;
    }

    /**
     * Any non-zero type, from NetworkUtil or a broadcast, counts as connected.
     */
    public static boolean isNetworkConnected(Context context){
        if(getNetworkType(context) != 0) return true;
        return  false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netMobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo netWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            Bundle bundle = new Bundle();
            // 0 无网络，1 Wifi，2 手机网络
            if (netMobile != null && netMobile.isConnected()) {
                Logger.info("手机网络");
                networkType = 2;
                bundle.putInt(TYPE_KEY, 2);
            } else if (netWifi != null && netWifi.isConnected()) {
                Logger.info("Wifi网络");
                networkType = 1;
                bundle.putInt(TYPE_KEY, 1);
            } else {
                Logger.info("网络不可以用");
                networkType = 0;
                bundle.putInt(TYPE_KEY, 0);
            }
            EventDispatcher.getInstance().dispatchEvent(0,bundle);
        }
    }
}

/*
 * Reacts to connectivity by calling RequestManager.clearErrorOrExposureData for the error table
 * and then the exposure table. This happens either on demand through flushPendingReports or when
 * an id-0 event arrives from an Observable. The singleton keeps only the application context, so
 * the first caller's Activity is not retained.
 */
package com.wellatra.mjsdk.utils;

import android.content.Context;
import android.os.Bundle;

import com.wellatra.mjsdk.receiver.NetworkStateChangedReceiver;
import com.wellatra.mjsdk.request.dispatch.RequestManager;

import java.util.Observable;
import java.util.Observer;

/**
 * <p>
 *     网络状态发生变化后的广播接收者
 * </p>
 */
public class NetworkChangeObserver implements Observer {

    public static volatile NetworkChangeObserver instance;
    private Context appContext;

    public static NetworkChangeObserver getInstance(Context context){
        if(instance == null){
            synchronized (NetworkChangeObserver.class) {
                if(null == instance){
                    instance = new NetworkChangeObserver(context);
                }
            }
        }
        return instance;
    }

    private NetworkChangeObserver(Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    public void flushPendingReports() {
        int connectionType = NetworkStateChangedReceiver.getNetworkType(appContext);
        // A network type of 0 skips both calls; any other type handles both tables, error first.
        if(connectionType!=0){
            RequestManager.getInstance().clearErrorOrExposureData(appContext, "table_error");
            RequestManager.getInstance().clearErrorOrExposureData(appContext, "table_exposure");
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        if(arg != null){
            // Expects the Object[]{id, bundle} shape that EventDispatcher.dispatchEvent sends;
            // events with any id other than 0 are ignored.
            Object[] objects = (Object[]) arg;
            int id = (int)objects[0];
            if(id == 0){
                Bundle bundle = (Bundle) objects[1];
                // A bundle lacking "type" reads as 0 and is skipped, just like type 0.
                int connectionType = bundle.getInt("type", 0);
                if(connectionType!=0){
                    Logger.info("接收到网络广播");
                    RequestManager.getInstance().clearErrorOrExposureData(appContext, "table_error");
                    RequestManager.getInstance().clearErrorOrExposureData(appContext, "table_exposure");
                }
            }
        }
    }


}

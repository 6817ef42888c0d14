/*
 * Turns queued messages into ResultCallback calls on the thread whose Looper the handler was built
 * on. MSG_START calls onStart, while MSG_SUCCESS and MSG_ERROR unpack an Object[] of URL, payload
 * or message, and exception. Other what values are ignored.
 */
package com.wellatra.mjsdk.request.callback;

import android.os.Handler;
import android.os.Message;

import com.wellatra.mjsdk.request.callback2.ResultCallback;
import com.wellatra.mjsdk.utils.Logger;

public class ResponseHandler extends Handler {
    private ResultCallback listener;
    public static final int MSG_START = 0;
    public static final int MSG_SUCCESS = 1;
    public static final int MSG_ERROR = 2;

    public ResponseHandler(ResultCallback listener) {
        this.listener = listener;
    }


    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (null != listener) {
            switch (msg.what) {
                case MSG_START:
                    listener.onStart();
                    break;
                case MSG_SUCCESS: {
                    Object[] obj = (Object[]) msg.obj;
                    if (null != obj) {
                        listener.onSuccess((String) obj[0], obj[1]);
                    }
                    break;
                }

                case MSG_ERROR: {
                    Object[] obj = (Object[]) msg.obj;
                    if (null != obj) {
                        // obj[1] must be a String or null here, and obj[2] an Exception; an error
                        // built from a null getMessage() arrives as null. A null obj skips the
                        // callback without logging.
                        listener.onFailure((String) obj[0], (String) obj[1], (Exception) obj[2]);
                    }
                    break;
                }


            }

        } else {
            Logger.error("onRequestListener is null");
        }
    }
}

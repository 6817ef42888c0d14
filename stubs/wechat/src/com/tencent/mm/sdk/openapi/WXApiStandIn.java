/*
 * Stand-in for the WeChat SDK, written for this project: the WeChat app is a host program that is
 * not rebuilt here, and no package registry serves these classes. Only the members the SDK and a
 * host app use are here.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

/**
 * Talks to the WeChat package on the device through Intents: a share goes to that package with
 * the request's fields as extras, and WeChat's reply comes back as an Intent with the EXTRA_ERR_*
 * extras.
 */
public class WXApiStandIn implements IWXAPI {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static final String ACTION_SEND = "com.tencent.mm.sdk.SEND_MESSAGE";
    public static final String EXTRA_APP_ID = "wx_app_id";
    public static final String EXTRA_SCENE = "wx_scene";
    public static final String EXTRA_TRANSACTION = "wx_transaction";
    public static final String EXTRA_TITLE = "wx_title";
    public static final String EXTRA_DESCRIPTION = "wx_description";
    public static final String EXTRA_WEBPAGE_URL = "wx_webpage_url";
    public static final String EXTRA_HAS_THUMB = "wx_has_thumb";
    public static final String EXTRA_ERR_CODE = "wx_err_code";
    public static final String EXTRA_ERR_STR = "wx_err_str";

    private final Context context;
    private String appId;

    WXApiStandIn(Context context, String appId) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appId = appId;
    }

    @Override
    public boolean isWXAppInstalled() {
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean isWXAppSupportAPI() {
        // Only checks installation; the real SDK also compares WeChat's supported API level.
        return isWXAppInstalled();
    }

    @Override
    public boolean registerApp(String appId) {
        // Only stores the id; the real SDK also registers the app with WeChat.
        this.appId = appId;
        return isWXAppInstalled();
    }

    @Override
    public boolean sendReq(BaseReq req) {
        // Skips the checkArgs validation the real SDK runs, and rejects every other request type.
        if (!isWXAppInstalled() || !(req instanceof SendMessageToWX.Req)) {
            return false;
        }
        SendMessageToWX.Req send = (SendMessageToWX.Req) req;
        Intent intent = new Intent(ACTION_SEND).setPackage(WECHAT_PACKAGE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_APP_ID, appId)
                .putExtra(EXTRA_SCENE, send.scene)
                .putExtra(EXTRA_TRANSACTION, send.transaction);
        if (send.message != null) {
            intent.putExtra(EXTRA_TITLE, send.message.title)
                    .putExtra(EXTRA_DESCRIPTION, send.message.description)
                    .putExtra(EXTRA_HAS_THUMB, send.message.thumbData != null);
            if (send.message.mediaObject instanceof WXWebpageObject) {
                intent.putExtra(EXTRA_WEBPAGE_URL, ((WXWebpageObject) send.message.mediaObject).webpageUrl);
            }
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
            return false;
        }
        // Always builds a SendMessageToWX.Resp and never calls onReq, unlike the real SDK.
        BaseResp resp = new SendMessageToWX.Resp();
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
        resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
        resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
        handler.onResp(resp);
        return true;
    }
}

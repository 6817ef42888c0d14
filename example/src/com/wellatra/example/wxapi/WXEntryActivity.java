/*
 * Takes the share SDK's callback intent and forwards it: handleIntent parses getIntent() and calls
 * back onReq or onResp on this activity, and onResp passes the reply to WXShareManager.onResP.
 */
package com.wellatra.example.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.wellatra.mjsdk.wx.WXShareManager;

/**
 * The activity WeChat starts with its reply to a share (a host declares it as
 * <host package>.wxapi.WXEntryActivity); it hands the reply to the SDK.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXShareManager.getInstance(this).getWxApi(this).handleIntent(getIntent(), this);
        // Finishes right after dispatch, so the activity never shows a screen of its own.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        WXShareManager.getInstance(this).onResP(resp);
    }
}

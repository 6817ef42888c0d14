/*
 * Stand-in for the WeChat SDK, written for this project: the WeChat app is a host program that is
 * not rebuilt here, and no package registry serves these classes. Only the members the SDK and a
 * host app use are here.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/** Sending a message to a chat or the timeline, and WeChat's reply. */
public class SendMessageToWX {
    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;
    }

    public static class Resp extends BaseResp {
    }
}

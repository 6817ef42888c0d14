/*
 * Stand-in for the WeChat SDK, written for this project: the WeChat app is a host program that is
 * not rebuilt here, and no package registry serves these classes. Only the members the SDK and a
 * host app use are here.
 */
package com.tencent.mm.sdk.modelbase;

/** WeChat's reply to a request. */
public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
    public String errStr;
    public String transaction;
}

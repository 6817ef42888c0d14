/*
 * Stand-in for the WeChat SDK, written for this project: the WeChat app is a host program that is
 * not rebuilt here, and no package registry serves these classes. Only the members the SDK and a
 * host app use are here.
 */
package com.tencent.mm.sdk.modelbase;

/** A request to WeChat. */
public abstract class BaseReq {
    public String transaction;
}

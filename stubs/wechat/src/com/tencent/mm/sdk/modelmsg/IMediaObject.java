/*
 * Stand-in for the WeChat SDK, written for this project: the WeChat app is a host program that is
 * not rebuilt here, and no package registry serves these classes. Only the members the SDK and a
 * host app use are here.
 */
package com.tencent.mm.sdk.modelmsg;

/** The content a WXMediaMessage carries. */
public interface IMediaObject {
}

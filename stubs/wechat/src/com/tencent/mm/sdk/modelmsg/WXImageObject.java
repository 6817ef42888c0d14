/*
 * Stand-in for the WeChat SDK, written for this project: the WeChat app is a host program that is
 * not rebuilt here, and no package registry serves these classes. Only the members the SDK and a
 * host app use are here.
 */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/** An image, kept as PNG bytes. */
public class WXImageObject implements IMediaObject {
    public byte[] imageData;

    public WXImageObject(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        imageData = out.toByteArray();
    }
}

/*
 * Declares callbacks for a response's start code, for progress values, and for the final status,
 * headers and File on success.
 */
package com.wellatra.mjsdk.request.callback2;

import java.io.File;

import org.apache.http.Header;

/**
 * 文件下载的回调
 *
 */

public interface FileResponseHandler
{
	void onStart(int responseCode);

	void onProgress(int progress);

	void onSuccess(int statusCode, Header[] headers, File file);
}

/*
 * Generic callback for start, for a typed result with its URL, or for a failure message with an
 * exception.
 */
package com.wellatra.mjsdk.request.callback2;

/**
 * 请求结果回调
 *
 */

public interface ResultCallback<T>
{

	void onStart();

	void onSuccess(String url, T result);

	void onFailure(String url, String errorMsg, Exception e);

}

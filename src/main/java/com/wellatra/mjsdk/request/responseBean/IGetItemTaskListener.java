/*
 * A single callback that receives a request type code and a result string.
 */
package com.wellatra.mjsdk.request.responseBean;

/**
 * 商品任务完成回调
 */
public interface IGetItemTaskListener
{

	public void getItemTaskFinish(int requestType, String result);
}

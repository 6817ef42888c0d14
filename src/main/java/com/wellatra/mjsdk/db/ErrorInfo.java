package com.wellatra.mjsdk.db;

/**
 * @desc
 * sdk出现错误的error信息
 **/
public class ErrorInfo extends BaseInfo {

    /**
     * 错误码
     */
    public int errorCode;

    /**
     * 错误信息
     */
    public String errorMsg;

    /**
     * 广告位id
     */
    public String adLocation;

    /**
     * 请求信息
     */
    public String requestJson;

    /**
     * 返回的服务端的response
     */
    public String responseJson;

}

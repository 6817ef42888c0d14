/*
 * Collects shared constants: the SharedPreferences file name and its keys, state flags, bundle
 * keys for the current ad, and server result codes. It also holds local error codes, with a helper
 * that maps an exception to one of them.
 */
package com.wellatra.mjsdk.utils;

import android.accounts.NetworkErrorException;

import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;

public class SdkConstants {
    /**
     * sdk version
     */
    public static final String SDK_VERSION_NAME = "android_v1.0";
    /** 开启 */
    public static final int STATE_ENABLED = 1;
    /** 关闭 */
    public static final int STATE_DISABLED = 0;

    /** 客户端回跳地址 */
    public static final String REDIRECT_URI_KEY = "REDIRECT_URI";

    /** 广告类型 */
    public static final String AD_TYPE_KEY = "AD_TYPE";

    /** 当前广告id */
    public static final String AD_ID_KEY = "ad_id";

    /** 当前广告ad_count */
    public static final String AD_COUNT_KEY = "ad_count";

    /** 当前广告share_count */
    public static final String SHARE_COUNT_KEY = "share_count";

    /** 当前广告是否被分享标记 */
    public static final String SHARED_KEY_FLAG = "shared";

    /** 当前广告被分享到的平台 */
    public static final String SHARED_KEY = "shared_key";

    /** 当前广告道具id */
    public static final String PROPS_ID_KEY = "props_id";

    /** 当前广告道具value */
    public static final String PROPS_VALUE_KEY = "props_value";

    /** SharedPreferences 文件名 */
    public static final String SP_NAME = "mj_sdk_sp";

    /**
     * Key name for a phone value; its counterpart NEW_PHONE_KEY below uses a separate key string.
     */
    public static final String PHONE_KEY = "phone";

    public static final String NEW_PHONE_KEY = "newPhone";
    public static final String SUCCESS_KEY = "success";
    public static final String SDK_VERSION_CODE_KEY = "sdk_version_code";

    /** 固定类型资源的版本 */
    public static final String RES_VERSION_CODE_KEY = "res_version_code";

    /**
     * The stored value is read and written under this key elsewhere; only the key string is
     * defined here.
     */
    public static final String SP_GOODS_UPDATE_MILL_KEY = "sp_goods_update_mill";

    /**
     * 服务器返回状态码
     */
    public static class ResultCode {

        /**
         * Numeric codes from the server, named only by their values. Several of them (200–222)
         * share numbers with ErrorCode, so a code means something only against the class it is
         * checked with.
         */
        public static final int CODE_100 = 100;
        public static final int CODE_200 = 200;
        public static final int CODE_201 = 201;
        public static final int CODE_202 = 202;
        public static final int CODE_203 = 203;
        public static final int CODE_206 = 206;
        public static final int CODE_214 = 214;
        public static final int CODE_215 = 215;
        public static final int CODE_220 = 220;
        public static final int CODE_221 = 221;
        public static final int CODE_222 = 222;
        public static final int CODE_223 = 223;
        public static final int CODE_400 = 400;
        public static final int CODE_500 = 500;
        public static final int CODE_1000 = 1000;
        public static final int CODE_1001 = 1001;
        public static final int CODE_1002 = 1002;
        public static final int CODE_1003 = 1003;
        public static final int CODE_1004 = 1004;
        public static final int CODE_1005 = 1005;
        public static final int CODE_1006 = 1006;
        public static final int CODE_1007 = 1007;
        public static final int CODE_1008 = 1008;
        public static final int CODE_1009 = 1009;

    }

    /**
     * 本地错误code
     */
    public static class ErrorCode {

        /**
         * Local error codes. Values 200–225 overlap ResultCode numerically, and 203 doubles as
         * ERROR_UNKNOWN, the fallback of toErrorCode.
         */
        public static final int CODE_200 = 200;
        public static final int CODE_201 = 201;
        public static final int CODE_202 = 202;
        public static final int ERROR_UNKNOWN = 203;
        public static final int CODE_204 = 204;
        public static final int CODE_205 = 205;
        public static final int CODE_206 = 206;
        public static final int CODE_207 = 207;
        public static final int CODE_208 = 208;
        public static final int CODE_209 = 209;
        public static final int CODE_220 = 220;
        public static final int CODE_221 = 221;
        public static final int CODE_222 = 222;
        public static final int CODE_225 = 225;

        /**
         * Codes 300–302 are the ones toErrorCode assigns from exception types.
         */
        public static final int ERROR_TIMEOUT = 300;
        public static final int ERROR_NETWORK = 301;
        public static final int ERROR_NULL_POINTER = 302;


        /**
         * Checks the type in order: NetworkErrorException gives 301, SocketTimeoutException or
         * ConnectTimeoutException gives 300, and NullPointerException gives 302. Anything else,
         * including a null argument (instanceof is false for null), gives ERROR_UNKNOWN, 203. A
         * subclass of a listed exception maps the same as its parent.
         */
        public static int toErrorCode(Exception e) {
            int code = ErrorCode.ERROR_UNKNOWN;
            if(e instanceof NetworkErrorException) {
                code = ErrorCode.ERROR_NETWORK;
            } else if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
                code = ErrorCode.ERROR_TIMEOUT;
            } else if (e instanceof NullPointerException) {
                code = ErrorCode.ERROR_NULL_POINTER;
            }
            return code;
        }
    }
}

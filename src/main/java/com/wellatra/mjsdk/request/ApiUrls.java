/*
 * Holds the fixed endpoint addresses the SDK calls, built by appending paths to two hosts: the
 * report host serves the SDK and config endpoints, and the view host serves the coupon, promotion
 * and props endpoints.
 */
package com.wellatra.mjsdk.request;

public class ApiUrls {

    private static final String REPORT_HOST = "http://r.adsdk.example";
    public static final String SDK_URL = REPORT_HOST + "/sdk?pf=android&sv=android_v1.0";
    public static final String IMP_OFF_URL = "http://e.adsdk.example/imp/off";// 展示域名
    public static final String ERR_URL = "http://e.adsdk.example/err";// 错误上报域名

    public static final String VIEW_HOST = "http://v.adsdk.example";//api域名
    /**
     * Every view endpoint below is built from this base, so changing it moves all of them
     * together.
     */
    public static final String VIEW_BASE_URL = VIEW_HOST;
    public static final String COUPON_QUERY_URL = VIEW_BASE_URL + "/cq";
    public static final String COUPON_CLAIM_URL = VIEW_BASE_URL + "/cc";
    public static final String COUPON_USE_URL = VIEW_BASE_URL + "/cu";
    public static final String PROMOTION_QUERY_URL = VIEW_BASE_URL + "/pq";

    public static final String PROPS_CLAIM_URL = VIEW_BASE_URL + "/pc";
    public static final String PROPS_VIEW_URL = VIEW_BASE_URL + "/pv";


    public static final String CONFIG_URL = REPORT_HOST + "/conf?v=default";
}

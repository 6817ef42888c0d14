/*
 * Runs SDK network calls on the executor from RequestConfig and reports each result to a
 * ResultCallback through a ResponseHandler. The config, verify-code, ticket and props requests
 * check connectivity first and, when offline, send MSG_ERROR without MSG_START; requestInternal
 * leaves that check to fetchResponse. On the worker thread each request sends MSG_START, performs
 * an HttpClient get or post, and sends MSG_SUCCESS or MSG_ERROR carrying an Object[3] of URL,
 * payload or message, and exception. Ad requests are encrypted, parsed into Sdk.Response,
 * filtered, may be cached by placement code, and can fall back to that cache or AdRequestRegistry
 * when offline, while exposure and click reports send no callback at all.
 */
package com.wellatra.mjsdk.request.dispatch;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;

import com.googlecode.protobuf.format.JsonFormat;
import com.wellatra.mjsdk.Sdk;
import com.wellatra.mjsdk.db.AdRecordUtils;
import com.wellatra.mjsdk.db.Dao;
import com.wellatra.mjsdk.db.DBErrorDao;
import com.wellatra.mjsdk.db.DBExposureDao;
import com.wellatra.mjsdk.request.AdRequestRegistry;
import com.wellatra.mjsdk.request.ApiUrls;
import com.wellatra.mjsdk.request.CacheFiles;
import com.wellatra.mjsdk.request.NetworkUtil;
import com.wellatra.mjsdk.request.callback2.ResultCallback;
import com.wellatra.mjsdk.request.callback.ResponseHandler;
import com.wellatra.mjsdk.request.requestBean.RequestBean;
import com.wellatra.mjsdk.request.responseBean.PropsBean;
import com.wellatra.mjsdk.request.responseBean.TicketBean;
import com.wellatra.mjsdk.utils.AppInfoUtil;
import com.wellatra.mjsdk.utils.DeviceInfoUtils;
import com.wellatra.mjsdk.utils.EncryptionUtil;
import com.wellatra.mjsdk.utils.JsonUtil;
import com.wellatra.mjsdk.utils.Logger;
import com.wellatra.mjsdk.utils.DebugLog;
import com.wellatra.mjsdk.utils.SettingUtil;
import com.wellatra.mjsdk.view.EAdsType;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager {

    /**
     * Lazily created by getInstance; volatile ensures a thread that skips the lock there sees a
     * fully built instance.
     */
    private volatile static RequestManager instance;

    private RequestManager() {
    }

    public static RequestManager getInstance() {
        if (null == instance) {
            synchronized (RequestManager.class) {
                if (null == instance) {
                    instance = new RequestManager();
                }
            }
        }
        return instance;
    }

    /**
     * 广告参数配置请求
     */
    public void requestConfig(final Context context, String url, int appKeyLen, final ResultCallback callback) {

        // Created on the calling thread, so callbacks run on that thread's Looper; a thread
        // without a Looper makes this constructor throw before any request starts. The other
        // request methods build their handler the same way.
        final ResponseHandler handler = new ResponseHandler(callback);
        if (NetworkUtil.isNetworkAvailable(context)) {
            final String reqUrl = url;
            Logger.debug("配置更新请求的url:" + reqUrl);
            // Each call builds a fresh RequestConfig only to reach its executor; the runnable then
            // runs on a pooled worker thread.
            RequestConfig.create().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // MSG_START is queued before the network call; both messages go from this
                    // worker to the same handler, so onStart is delivered before the result.
                    handler.sendEmptyMessage(ResponseHandler.MSG_START);
                    // obtainMessage reuses a pooled Message already targeted at this handler;
                    // whichever branch runs fills in what and obj.
                    Message msg = handler.obtainMessage();
                    // Slot 0 is the URL, slot 1 the payload or error text, slot 2 the exception;
                    // success leaves slot 2 null.
                    Object[] objs = new Object[3];
                    try {
                        String result = HttpClient.getInstance().get(reqUrl);
                        Logger.debug("配置更新请求的返回:" + result);
                        SettingUtil.AdvSetting settingValues = JsonUtil.fromJson(SettingUtil.AdvSetting.class, result);
                        // An empty body is still reported as success, with null in obj[1]; one
                        // that fails to parse or lacks a required field is a failure.
                        if (settingValues == null) {
                            Logger.debug("配置更新请求成功返回解析失败:");
                        }
                        objs[0] = reqUrl;
                        objs[1] = settingValues;

                        msg.obj = objs;
                        msg.what = ResponseHandler.MSG_SUCCESS;
                        handler.sendMessage(msg);

                        Logger.debug("配置更新请求成功返回:");
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception thrown in the try becomes MSG_ERROR; slot 1 holds
                        // getMessage(), which may be null.
                        msg.what = ResponseHandler.MSG_ERROR;
                        objs[0] = reqUrl;
                        objs[1] = e.getMessage();
                        objs[2] = e;
                        msg.obj = objs;
                        handler.sendMessage(msg);
                        Logger.debug("配置更新请求返回失败:");
                    }
                }
            });
        } else {
            Logger.debug("无网络");
            // Offline: no MSG_START is sent and no worker is used; the failure is queued from the
            // calling thread with a NetworkErrorException built from the slot 1 text. The other
            // offline branches below do the same.
            Message msg = handler.obtainMessage();
            Object[] objs = new Object[3];
            msg.what = ResponseHandler.MSG_ERROR;
            objs[0] = url;
            objs[1] = "无网络";
            objs[2] = new NetworkErrorException((String) objs[1]);
            msg.obj = objs;
            handler.sendMessage(msg);
        }
    }


    /**
     * 短信验证码
     */
    public void requestVerifyCode(final Context context, String url, final String phoneNum, final ResultCallback callback) {

        final ResponseHandler handler = new ResponseHandler(callback);
        if (NetworkUtil.isNetworkAvailable(context)) {
            StringBuffer urlBuffer = new StringBuffer(url);
            urlBuffer.append("?VCode=");
            // A null phone number gives an empty VCode; otherwise Uri.encode escapes it, e.g. "+1
            // 2" becomes "%2B1%202", so the URL ends "?VCode=%2B1%202".
            urlBuffer.append(phoneNum == null ? "" : Uri.encode(phoneNum));
            final String reqUrl = urlBuffer.toString();
            RequestConfig.create().getExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    handler.sendEmptyMessage(ResponseHandler.MSG_START);
                    Message msg = handler.obtainMessage();
                    Object[] objs = new Object[3];
                    try {

                        String result = HttpClient.getInstance().get(reqUrl);
                        JSONObject jsonObject = new JSONObject(result);
                        // The body must be a JSON object whose status converts to int; otherwise
                        // JSONException is thrown and reported as MSG_ERROR.
                        int status = jsonObject.getInt("status");

                        objs[0] = reqUrl;
                        // The status is autoboxed, so the callback receives an Integer in slot 1
                        // rather than a parsed bean.
                        objs[1] = status;

                        msg.obj = objs;
                        msg.what = ResponseHandler.MSG_SUCCESS;
                        handler.sendMessage(msg);

                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.what = ResponseHandler.MSG_ERROR;
                        objs[0] = reqUrl;
                        objs[1] = e.getMessage();
                        objs[2] = e;
                        msg.obj = objs;
                        handler.sendMessage(msg);
                    }
                }
            });
        } else {
            Logger.debug("无网络");
            Message msg = handler.obtainMessage();
            Object[] objs = new Object[3];
            msg.what = ResponseHandler.MSG_ERROR;
            objs[0] = url;
            objs[1] = "无网络";
            objs[2] = new NetworkErrorException((String) objs[1]);
            msg.obj = objs;
            handler.sendMessage(msg);
        }
    }

    /**
     * 券请求
     */
    public void requestTicket(final Context context, final String url, final int version, final String
            couponsCode, final boolean needGoodsRecommend, final String phoneNum, final ResultCallback callback) {

        final ResponseHandler handler = new ResponseHandler(callback);
        if (NetworkUtil.isNetworkAvailable(context)) {
            // The body is built on the calling thread, so DeviceInfoUtils and AppInfoUtil run
            // before the worker starts.
            try {
                String imei = DeviceInfoUtils.getImei(context);
                JSONObject jsonObject = new JSONObject();
                JSONObject device_id = new JSONObject();
                device_id.put("imei", imei);
                jsonObject.put("device_id", device_id);

                JSONObject app_id = new JSONObject();
                app_id.put("app_key", AppInfoUtil.getAppKey(context));
                app_id.put("bundle_id", AppInfoUtil.getPackageName(context));


                jsonObject.put("app_id", app_id);

                // Nulls become empty strings because JSONObject.put with a null value removes the
                // key; this keeps cellphone and coupons_code always present.
                jsonObject.put("cellphone", phoneNum == null ? "" : phoneNum);
                jsonObject.put("request_type", version);
                jsonObject.put("coupons_code", couponsCode == null ? "" : couponsCode);
                jsonObject.put("need_goods_recommend", needGoodsRecommend);

                final String json = jsonObject.toString();
                Logger.debug("ticket request json :" + json);
                RequestConfig.create().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(ResponseHandler.MSG_START);
                        Message msg = handler.obtainMessage();
                        Object[] objs = new Object[3];
                        try {
                            String result = HttpClient.getInstance().post(url, json);
                            TicketBean beanFromJson = JsonUtil.fromJson(TicketBean.class, result);
                            // A null bean counts as failure here, with a
                            // JsonFormat.ParseException, unlike requestConfig, where a null result
                            // is still sent as success.
                            if (beanFromJson != null) {
                                objs[0] = url;
                                objs[1] = beanFromJson;
                                msg.obj = objs;
                                msg.what = ResponseHandler.MSG_SUCCESS;
                                handler.sendMessage(msg);
                            } else {
                                msg.what = ResponseHandler.MSG_ERROR;
                                objs[0] = url;
                                objs[1] = "parse obj exception";
                                objs[2] = new JsonFormat.ParseException((String) objs[1]);
                                msg.obj = objs;
                                handler.sendMessage(msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            msg.what = ResponseHandler.MSG_ERROR;
                            objs[0] = url;
                            objs[1] = e.getMessage();
                            objs[2] = e;
                            msg.obj = objs;
                            handler.sendMessage(msg);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Logger.debug("无网络");
            Message msg = handler.obtainMessage();
            Object[] objs = new Object[3];
            msg.what = ResponseHandler.MSG_ERROR;
            objs[0] = url;
            objs[1] = "无网络";
            objs[2] = new NetworkErrorException((String) objs[1]);
            msg.obj = objs;
            handler.sendMessage(msg);
        }
    }


    /**
     * 道具请求
     */
    public void requestProps(final Context context, final String url, int
            version, final String productId, final int duration, final String adLocId, final ResultCallback callback) {

        final ResponseHandler handler = new ResponseHandler(callback);
        if (NetworkUtil.isNetworkAvailable(context)) {
            try {
                String imei = DeviceInfoUtils.getImei(context);

                JSONObject jsonObject = new JSONObject();

                JSONObject device_id = new JSONObject();
                device_id.put("imei", imei);
                jsonObject.put("device_id", device_id);

                JSONObject app_id = new JSONObject();
                app_id.put("app_key", AppInfoUtil.getAppKey(context));
                app_id.put("bundle_id", AppInfoUtil.getPackageName(context));
                // Unlike the ticket body, app_id here also carries channel_id.
                app_id.put("channel_id", AppInfoUtil.getChannelId(context));
                jsonObject.put("app_id", app_id);

                jsonObject.put("request_type", version);
                // duration is sent under price and productId under props_id; a null productId or
                // adLocId drops that key, since JSONObject.put removes keys given null.
                jsonObject.put("price", duration);
                jsonObject.put("props_id", productId);
                jsonObject.put("ad_loc_id", adLocId);

                final String json = jsonObject.toString();
                Logger.debug("props request json:" + json);
                RequestConfig.create().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(ResponseHandler.MSG_START);
                        Message msg = handler.obtainMessage();
                        Object[] objs = new Object[3];
                        try {
                            String result = HttpClient.getInstance().post(url, json);
                            PropsBean beanFromJson = JsonUtil.fromJson(PropsBean.class, result);
                            if (beanFromJson != null) {
                                objs[0] = url;
                                objs[1] = beanFromJson;
                                msg.obj = objs;
                                msg.what = ResponseHandler.MSG_SUCCESS;
                                handler.sendMessage(msg);
                            } else {
                                msg.what = ResponseHandler.MSG_ERROR;
                                objs[0] = url;
                                // On a null bean, slot 1 is the raw response body instead of an
                                // error text, and the java.text.ParseException carries that body
                                // with error offset 0.
                                objs[1] = result;
                                objs[2] = new ParseException(result, 0);
                                msg.obj = objs;
                                handler.sendMessage(msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            msg.what = ResponseHandler.MSG_ERROR;
                            objs[0] = url;
                            objs[1] = e.getMessage();
                            objs[2] = e;
                            msg.obj = objs;
                            handler.sendMessage(msg);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Logger.debug("无网络");
            Message msg = handler.obtainMessage();
            Object[] objs = new Object[3];
            msg.what = ResponseHandler.MSG_ERROR;
            objs[0] = url;
            objs[1] = "无网络";
            objs[2] = new NetworkErrorException((String) objs[1]);
            msg.obj = objs;
            handler.sendMessage(msg);
        }
    }


    /**
     * 上报曝光，无网络时存入本地
     */
    public void reportExposure(final Context context, final String adlocCode, final String impressionData, Sdk.Response.ImpressionAd impAds) {
        Logger.debug("曝光判空结束");
        // Online, the data is posted from a worker and a failure is only printed, so it is neither
        // retried nor stored; offline, it goes to AdRecordUtils.logExposure with the placement
        // code and ad, the only use of impAds.
        if (NetworkUtil.isNetworkAvailable(context)) {
            RequestConfig.create().getExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    try {
                        HttpClient.getInstance().report(impressionData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } else {
            AdRecordUtils.logExposure(context, impressionData, adlocCode, impAds);
        }
    }

    /**
     * 上报点击相关信息
     */
    public void reportClick(final String clickData) {
        Logger.debug("点击商品上报");
        // No connectivity check here: when the post fails the exception is printed and clickData
        // is not kept anywhere in this method.
        RequestConfig.create().getExecutor().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    HttpClient.getInstance().report(clickData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Turns all cache flags on: a response is written to the ad cache, and read from it when offline.
     */
    public void request(final Context context, String url, RequestBean requestBean, int
            spaceId, ResultCallback callback) {
        requestInternal(context, url, requestBean, spaceId, callback, true, true, true);
    }


    /**
     * Same as request with every flag off: nothing is written to the ad cache, and when offline
     * the callback always gets the "response is null" failure.
     */
    public void requestWithoutCache(final Context context, String url, RequestBean requestBean, int
            spaceId, ResultCallback callback) {
        requestInternal(context, url, requestBean, spaceId, callback, false, false, false);
    }


    /**
     * Does no network check itself. When offline, fetchResponse answers from the ad cache if
     * needLoadCache is set; with no cached response the callback receives a "response is null" failure.
     */
    public void requestInternal(final Context context, final String url, final RequestBean requestBean, final
    int spaceId, final ResultCallback callback, final boolean needWriteCache, final boolean needLoadCache, final boolean
                                        readLocalAd) {

        final ResponseHandler handler = new ResponseHandler(callback);
        RequestConfig
                .create().getExecutor()
                .execute(new Runnable() {
                    @Override
                    public void run() {

                        // Unlike the other request methods, MSG_START is sent even when offline,
                        // since the connectivity check happens inside fetchResponse.
                        handler.sendEmptyMessage(ResponseHandler.MSG_START);
                        final Message msg = handler.obtainMessage();
                        final Object[] objs = new Object[3];
                        try {
                            Sdk.Response response = fetchResponse(context, url, requestBean, spaceId, needWriteCache, needLoadCache, readLocalAd);

                            // null covers three cases: offline with no cached response, an empty
                            // reply, and a parse failure; all reach the callback as the same
                            // "response is null" error.
                            if (response != null) {
                                objs[0] = url;
                                objs[1] = response;

                                msg.obj = objs;
                                msg.what = ResponseHandler.MSG_SUCCESS;
                                handler.sendMessage(msg);
                            } else {
                                msg.what = ResponseHandler.MSG_ERROR;
                                objs[0] = url;
                                objs[1] = "response is null";
                                objs[2] = new NullPointerException((String) objs[1]);
                                msg.obj = objs;
                                handler.sendMessage(msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            // Exceptions that fetchResponse rethrows, such as a failed post, end
                            // here as MSG_ERROR with the exception in slot 2.
                            msg.what = ResponseHandler.MSG_ERROR;
                            objs[0] = url;
                            objs[1] = e.getMessage();
                            objs[2] = e;
                            msg.obj = objs;
                            handler.sendMessage(msg);
                        }
                    }
                });
    }


    /**
     * 获取数据
     *
     * @param context             上下文
     * @param url                 接口地址
     * @param requestBean         请求参数
     * @param spaceId             广告类型
     * @param needWriteCache      是否写入广告缓存
     * @param needLoadCache       无网络时是否读取广告缓存
     * @param readLocalAd 未使用
     * @return response
     * @throws Exception
     */
    private Sdk.Response fetchResponse(Context context, String url, RequestBean requestBean, int
            spaceId, boolean needWriteCache, boolean needLoadCache, boolean readLocalAd) throws Exception {

        // Returns null when offline with nothing cached, on an empty reply or on a parse failure; the last two are
        // also recorded with AdRecordUtils.logError. Other exceptions propagate to the caller.
        Sdk.Response response = null;

        if (NetworkUtil.isNetworkAvailable(context)) {

            // Read outside the inner try so the parse-failure handler can log against it; the same
            // code names the cache entry.
            String adlocCode = requestBean.getRequest().getImpression().getAdlocCode();
            int requestNumber = 0;
            try {
                String encode = JsonFormat.printToString(requestBean.getRequest());
                Logger.debug("未加密：" + encode);
                // The request is printed as JSON, then passed with the event ID's bytes through
                // EncryptionUtil.rtbEncryptData; the encrypted text, not the JSON, is the POST
                // body.
                encode = EncryptionUtil.rtbEncryptData(encode, requestBean.getRequest().getEventId().getBytes(),
                        false);
                Logger.debug("已加密：" + encode);
                String result = null;
                // Each failed post decrements requestNumber and tries again until it reaches 0,
                // then the exception is rethrown. Starting at 0, the first failure ends the call;
                // a start of 2 would give three attempts.
                do {
                    try {
                        result = HttpClient.getInstance().post(url, encode);
                        break;
                    } catch (Exception e1) {
                        if (requestNumber > 0) {
                            requestNumber--;
                        } else {
                            throw e1;
                        }
                    }
                } while (true);

                // TextUtils.isEmpty treats null and "" alike; either is logged with code 1000 and
                // the request JSON, and response stays null.
                if (TextUtils.isEmpty(result)) {
                    AdRecordUtils.logError(context, adlocCode, 1000, "response is null", JsonFormat.printToString(requestBean.getRequest()), result);
                    DebugLog.log("response is null");
                } else {
                    Sdk.Response.Builder builder = Sdk.Response.newBuilder();
                    // A malformed body makes merge throw JsonFormat.ParseException, caught below;
                    // response is not assigned, so no partial result is returned.
                    JsonFormat.merge(result, builder);
                    response = builder.build();
                    DebugLog.log("code :" + response.getCode());

                    AdRecordUtils.filterAds(context, adlocCode, spaceId, response);

                    // WALL and WALL_DL responses are never cached, nor are ones without impression
                    // ads; e.g. a non-wall reply with two impAds and needWriteCache true is
                    // written under adlocCode.
                    if (spaceId != EAdsType.WALL.getValue() && spaceId != EAdsType.WALL_DL.getValue() && response.getImpAdsList() != null && response.getImpAdsList().size() > 0 &&
                            needWriteCache) {
                        // The raw result text is cached, so loadFromAdCache parses that same text
                        // when offline.
                        CacheFiles.writeCache(adlocCode, result);
                    }

                }
            } catch (JsonFormat.ParseException e) {
                e.printStackTrace();
                // Only parse failures are recorded here, with code 1001 and null where the 1000
                // case passes the reply; other exceptions go to requestInternal unchanged.
                AdRecordUtils.logError(context, adlocCode, 1001, e.getClass().getName() + ":" + e.getMessage(), JsonFormat.printToString(requestBean.getRequest()), null);
                DebugLog.log("code :1001");
            } catch (Exception e) {
                throw e;
            }
        } else {
            // When offline, answers with the placement's cached response if needLoadCache is set.
            Logger.debug("无网络,使用广告缓存");
            DebugLog.log("无网络");
            if (needLoadCache) {
                // The offline lookup uses the same adloc code that online replies are cached
                // under.
                response = loadCachedResponse(context, requestBean.getRequest().getImpression().getAdlocCode(), spaceId);
            }
        }

        return response;
    }

    /**
     * Tries the placement's cached JSON first and then AdRequestRegistry's response for spaceId,
     * returning null only if both yield null.
     */
    private Sdk.Response loadCachedResponse(Context context, String cacheName, int spaceId) {
        Sdk.Response response;

        response = loadFromAdCache(cacheName, spaceId);
        // parseResponse never returns null, so the registry fallback runs only when the cache text
        // is empty or missing, not when it fails to parse.
        if (response != null) {
            return response;
        }

        response = loadLocalAdResponse(context, spaceId);
        if (response != null) {
            return response;
        }

        return null;
    }

    private Sdk.Response loadLocalAdResponse(Context context, int id) {
        return AdRequestRegistry.findResponse(context, id);
    }


    private Sdk.Response loadFromAdCache(String adname, int adid) {
        String cache = CacheFiles.readCache(adname);
        // Missing or empty cache text returns null, which lets loadCachedResponse fall back to the
        // registry.
        if (TextUtils.isEmpty(cache)) return null;
        return parseResponse(cache);
    }

    private Sdk.Response parseResponse(String cache) {
        Sdk.Response.Builder builder = Sdk.Response.newBuilder();
        try {
            JsonFormat.merge(cache, builder);
        } catch (JsonFormat.ParseException e) {
            // A parse error is only logged and build() runs on whatever the builder holds, so bad
            // cache text does not yield null here.
            Logger.debug(e.getMessage());
        }
        return builder.build();
    }

    /**
     * 上报并清除打点数据
     *
     * @param context
     * @param action  "table_error" 为错误数据，其余为曝光数据
     */
    public void clearErrorOrExposureData(final Context context, final String action) {

        RequestConfig.create().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // TextUtils.equals handles null, so any action other than exactly "table_error",
                // null included, uploads exposure data.
                if (TextUtils.equals(action, "table_error")) {

                    try {
                        Dao errorDao = new DBErrorDao(context);
                        String uploadJson = errorDao.getUploadJson(context);
                        if (uploadJson != null) {
                            String s = HttpClient.getInstance().post(ApiUrls.ERR_URL, uploadJson);
                            // delete(null) runs only when the reply is null or empty; a non-empty
                            // reply or an exception skips it, and a null upload JSON skips the
                            // post.
                            if (s == null || s.length() == 0) {
                                errorDao.delete(null);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Dao exposureDao = new DBExposureDao(context);
                        String uploadJson = exposureDao.getUploadJson(context);
                        if (uploadJson != null) {
                            String s = HttpClient.getInstance().post(ApiUrls.IMP_OFF_URL, uploadJson);
                            // Same rule as the error branch, posting to IMP_OFF_URL instead of
                            // ERR_URL.
                            if (s == null || s.length() == 0) {
                                exposureDao.delete(null);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Reaches the ExecutorManager through a throwaway RequestConfig, the same way every request
     * here gets its executor, and calls shutdownNow on it. Later requests still run, since
     * getExecutor builds a new pool once the old one is shut down. synchronized only serializes
     * concurrent release calls.
     */
    public synchronized void release() {
        RequestConfig.create().release();
    }
}

/*
 * Drives the coupon and props flows against the view endpoints through RequestManager, keeping
 * small pieces of state in SpUtil preferences and a goods cache in CacheFiles. A props claim
 * reports to its listener and then, if coupons are shown, runs syncPhone. syncPhone may first send
 * a pending new phone number with useCoupon, and always ends in a coupon query whose goods info is
 * saved and whose result may open the share-success dialog. Every ticket request carries a flag
 * from isGoodsCacheExpired computed at call time.
 */
package com.wellatra.mjsdk.request;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.wellatra.mjsdk.request.dispatch.HttpClient;
import com.wellatra.mjsdk.request.dispatch.RequestConfig;
import com.wellatra.mjsdk.request.dispatch.RequestManager;
import com.wellatra.mjsdk.request.callback2.ResultCallback;
import com.wellatra.mjsdk.request.responseBean.IGetItemTaskListener;
import com.wellatra.mjsdk.request.responseBean.PropsBean;
import com.wellatra.mjsdk.request.responseBean.TicketBean;
import com.wellatra.mjsdk.ui.AdShareBaseDialog;
import com.wellatra.mjsdk.ui.AdShareSuccessDialog;
import com.wellatra.mjsdk.utils.Base64Util;
import com.wellatra.mjsdk.utils.JsonUtil;
import com.wellatra.mjsdk.utils.Logger;
import com.wellatra.mjsdk.utils.SdkConstants;
import com.wellatra.mjsdk.utils.SettingUtil;
import com.wellatra.mjsdk.utils.SpUtil;
import com.wellatra.mjsdk.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TicketManager {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile TicketManager instance;

    private TicketManager() {
    }

    public static TicketManager getInstance() {
        if (null == instance) {
            synchronized (TicketManager.class) {
                if (null == instance) {
                    instance = new TicketManager();
                }
            }
        }
        return instance;
    }

    /**
     * 使用优惠券
     */
    public synchronized void useCoupon(Context context, String phone, final ResultCallback<TicketBean> callback) {
        // Sends the phone to the use endpoint with request type UPDATE_CELLPHONE and no coupon id;
        // syncPhone relies on this to register a pending new number.
        RequestManager.getInstance().requestTicket(context, ApiUrls.COUPON_USE_URL, TicketBean.RequestType.UPDATE_CELLPHONE, null, isGoodsCacheExpired(context), phone, callback);
    }


    /**
     * 领取券
     */
    public synchronized void claimCoupon(Context context, String phone, String couponId, final ResultCallback<TicketBean> callback) {
        // Same request path as useCoupon, but with the claim endpoint, type CLAIM_COUPONS and the
        // given coupon id.
        RequestManager.getInstance().requestTicket(context, ApiUrls.COUPON_CLAIM_URL, TicketBean.RequestType.CLAIM_COUPONS, couponId, isGoodsCacheExpired(context), phone, callback);
    }


    /**
     * 领取道具
     */
    public void claimProps(final Context context, String propsId, int num, String phone, boolean syncPhone, final boolean forceFinish, final IGetItemTaskListener propsListener) {
        RequestManager.getInstance().requestProps(context, ApiUrls.PROPS_CLAIM_URL, 2, propsId, num, phone, new ResultCallback<PropsBean>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String url, final PropsBean result) {
                // A result counts as success only with a non-empty props key; a null result or
                // empty key is reported as ERROR_UNKNOWN with a failure toast.
                if (result != null && !TextUtils.isEmpty(result.getProps_key())) {
                    if (propsListener != null) {
                        propsListener.getItemTaskFinish(SdkConstants.ErrorCode.CODE_200, result.getProps_key());
                    }
                    ToastUtil.showToast(context, "道具领取成功");

                    // The listener is told of success before this check, so turning coupons off
                    // skips only the phone sync and the dialog.
                    boolean show = SettingUtil.getInstance(context).isCouponShown();
                    if (!show) {
                        return;
                    }
                    syncPhone(context, syncPhone, new ResultCallback<TicketBean>() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(String url, TicketBean ticket) {
                            if (ticket != null) {
                                // Goods info is saved only when the list is non-empty, so an empty
                                // list leaves the previous cache and its timestamp in place.
                                if (ticket.getGoods_info() != null && ticket.getGoods_info().size() > 0) {
                                    saveGoodsInfo(context, ticket.getGoods_info());
                                }
                                showShareSuccessDialog(context, ticket, forceFinish);
                            }
                        }

                        @Override
                        public void onFailure(String url, String error, Exception e) {
                        }
                    });
                } else {
                    ToastUtil.showToast(context, "道具领取失败");
                    if (propsListener != null) {
                        propsListener.getItemTaskFinish(SdkConstants.ErrorCode.ERROR_UNKNOWN, null);
                    }
                }
            }

            @Override
            public void onFailure(String url, String error, Exception e) {
                ToastUtil.showToast(context, "道具领取失败");
                if (propsListener != null) {
                    // Request failures map the exception to an error code rather than using
                    // ERROR_UNKNOWN.
                    propsListener.getItemTaskFinish(SdkConstants.ErrorCode.toErrorCode(e), null);
                }
            }
        });
    }


    /**
     * 同步手机号
     */
    public void syncPhone(final Context context, boolean syncPhone, final ResultCallback<TicketBean> callback) {
        // SUCCESS_KEY stays true once a new number has been accepted; after that every sync goes
        // straight to the query with the stored phone.
        boolean success = SpUtil.getBoolean(context, SdkConstants.SUCCESS_KEY);
        if (!syncPhone || success) {
            queryCoupon(context, SpUtil.getString(context, SdkConstants.PHONE_KEY), callback);
            return;
        }
        // NEW_PHONE_KEY holds a number waiting to be sent; empty means nothing is pending.
        final String newPhone = SpUtil.getString(context, SdkConstants.NEW_PHONE_KEY);
        if (TextUtils.isEmpty(newPhone)) {
            queryCoupon(context, SpUtil.getString(context, SdkConstants.PHONE_KEY), callback);
            return;
        }
        useCoupon(context, newPhone, new ResultCallback<TicketBean>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String url, TicketBean result) {
                // On acceptance the pending number becomes the stored phone and is cleared, so a
                // later sync does not resend it. A rejection or failure keeps the old phone and
                // leaves the pending number for the next attempt.
                if (result != null && result.isSuccess()) {
                    SpUtil.putString(context, SdkConstants.NEW_PHONE_KEY, "");
                    SpUtil.putString(context, SdkConstants.PHONE_KEY, newPhone);
                    SpUtil.putBoolean(context, SdkConstants.SUCCESS_KEY, true);

                    queryCoupon(context, newPhone, callback);
                } else {
                    queryCoupon(context, SpUtil.getString(context, SdkConstants.PHONE_KEY), callback);
                }
            }

            @Override
            public void onFailure(String url, String error, Exception e) {
                queryCoupon(context, SpUtil.getString(context, SdkConstants.PHONE_KEY), callback);
            }
        });
    }

    private void queryCoupon(Context context, String phone, final ResultCallback<TicketBean> callback) {
        // Every syncPhone path ends here, so its callback receives the query result, never the
        // useCoupon reply.
        RequestManager.getInstance().requestTicket(context, ApiUrls.COUPON_QUERY_URL, TicketBean.RequestType.CHECK_COUPONS, null, isGoodsCacheExpired(context), phone, callback);
    }


    /**
     * 显示ShareSuccessDialog
     */
    public AdShareBaseDialog showShareSuccessDialog(final Context context, TicketBean result, final boolean forceFinish) {

        // Returns null instead of a dialog when there is nothing to show, so callers must handle a
        // null return.
        if (result == null || result.getCoupons_info() == null) {
            return null;
        }
        // An unregistered user gets the dialog only when the coupon info is marked default; an
        // unregistered result with is_default false returns null.
        if (!result.isRegistered() && !result.getCoupons_info().isIs_default() || result.isRegistered() && result.getUsable_coupons_num() == 0 && result.getCoupons_info() == null) {
            return null;
        }
        AdShareSuccessDialog successDialog = new AdShareSuccessDialog(context);
        successDialog.show();
        successDialog.show(result);
        // With forceFinish, closing the dialog by cancel or dismiss finishes the host Activity; a
        // non-Activity context is left running.
        if (forceFinish) {
            successDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            });
            successDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            });
        }
        return successDialog;
    }


    /**
     * 保存返回的商品信息
     */
    public void saveGoodsInfo(Context context, ArrayList<TicketBean.GoodsInfoBean> goodsInfoBeans) {
        if (goodsInfoBeans != null && goodsInfoBeans.size() > 0) {
            // The JSON list and the time of writing are saved together; isGoodsCacheExpired reads
            // both to set the flag the next ticket request carries.
            CacheFiles.writeCache(getGoodsCacheKey(), JsonUtil.toJson(goodsInfoBeans));
            SpUtil.putLong(context, SdkConstants.SP_GOODS_UPDATE_MILL_KEY, System.currentTimeMillis());
        }
    }

    /**
     * 获取缓存中的商品信息
     */
    public ArrayList<TicketBean.GoodsInfoBean> getGoodsInfo() {
        String cacheGoods = CacheFiles.readFresh(getGoodsCacheKey());
        try {
            // Returns null when the cached text cannot be parsed, since the exception is only
            // logged.
            return JsonUtil.fromJson(cacheGoods, ArrayList.class, TicketBean.GoodsInfoBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean isGoodsCacheExpired(Context context) {
        String cacheGoods = CacheFiles.readFresh(getGoodsCacheKey());
        long lastUpdateTime = SpUtil.getLong(context, SdkConstants.SP_GOODS_UPDATE_MILL_KEY);

        // Builds today's local midnight: a write at 23:50 yesterday is older than 00:00 today, so
        // a check at 00:10 reports expired after only twenty minutes.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTime(new Date());
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        Logger.info("goods cache =" + cacheGoods);
        // TextUtils.isEmpty runs before equals, so a null cache string counts as expired instead
        // of throwing; the exact text "[{},{}]" also counts as expired.
        return lastUpdateTime < cal.getTimeInMillis() || TextUtils.isEmpty(cacheGoods) || cacheGoods.equals("[{},{}]");
    }

    private String getGoodsCacheKey() {
        // Save, read and expiry check all use this key, so changing the query URL leaves older
        // cached goods unreachable.
        return Base64Util.encodeToString(ApiUrls.COUPON_QUERY_URL);
    }

    /**
     * 分享成功上报服务器
     */
    public void reportShare(final String url, final Handler handler) {
        RequestConfig dispatch = RequestConfig.create();
        // The send runs on the shared executor. The handler gets what 1 with the Boolean result,
        // and nothing at all if send throws, since the exception is only logged.
        dispatch.getExecutor().submitRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean result = HttpClient.getInstance().send(url);
                    Message message = handler.obtainMessage();
                    message.obj = result;
                    message.what = 1;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.info("墙分享上报异常：" + e.toString());
                }
            }
        });
    }
}

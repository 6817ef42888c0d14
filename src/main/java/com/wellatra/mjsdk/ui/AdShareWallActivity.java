/*
 * Shows a wall of shareable ads and turns a set number of WeChat shares into a props claim. A
 * click on a wall item parses the ad's app elements, loads the share image and hands the title,
 * subtitle, landing URL and bitmap to the WeChat share manager. The share outcome comes back
 * through update, which creates the share DAO if needed and sends message 0 to the handler. Case 0
 * records the share and reports it. Case 1 takes a Boolean result, lowers shareCount on success,
 * and when the count reaches zero claims the props and returns any verification key as the
 * activity result.
 */
package com.wellatra.mjsdk.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.wellatra.mjsdk.Sdk;
import com.wellatra.mjsdk.annotations.JsonElement;
import com.wellatra.mjsdk.base.BaseActivity;
import com.wellatra.mjsdk.db.DBErrorDao;
import com.wellatra.mjsdk.db.DBShareDao;
import com.wellatra.mjsdk.db.Dao;
import com.wellatra.mjsdk.interfaces.OnCompleteClickListener;
import com.wellatra.mjsdk.request.BitmapCache;
import com.wellatra.mjsdk.request.ImageCacheKey;
import com.wellatra.mjsdk.request.TicketManager;
import com.wellatra.mjsdk.request.callback2.ResultCallback;
import com.wellatra.mjsdk.request.requestBean.BeanDao;
import com.wellatra.mjsdk.request.requestBean.ShareInfoResolver;
import com.wellatra.mjsdk.request.responseBean.IGetItemTaskListener;
import com.wellatra.mjsdk.request.responseBean.TicketBean;
import com.wellatra.mjsdk.utils.AppInfoUtil;
import com.wellatra.mjsdk.utils.DeviceInfoUtils;
import com.wellatra.mjsdk.utils.EventDispatcher;
import com.wellatra.mjsdk.utils.JsonUtil;
import com.wellatra.mjsdk.utils.Logger;
import com.wellatra.mjsdk.utils.SdkConstants;
import com.wellatra.mjsdk.utils.SettingUtil;
import com.wellatra.mjsdk.utils.ToastUtil;
import com.wellatra.mjsdk.view.EAdsType;
import com.wellatra.mjsdk.view.adwall.AdWallView;
import com.wellatra.mjsdk.wx.WXShareManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * 微信分享墙界面
 */
public class AdShareWallActivity extends BaseActivity implements Observer {
    private AdWallView adsWallView;
    private LinearLayout contentLayout;

    private String adId;//广告id
    /**
     * Overwritten in initView from the "ad_count" extra, which falls back to 1 rather than to this
     * 10.
     */
    private int adCount = 10;//广告条数

    /**
     * Set from the "share_count" extra, which defaults to 1, and lowered by the handler's case 1
     * after each reported success; the props claim starts when it reaches 0.
     */
    private int shareCount = 0;//需分享的广告次数
    private String propsId = "";//商户道具id
    private int propsValue = 0;//道具价值

    /**
     * Created in update on the first successful share, just before message 0 is sent, because the
     * handler's case 0 inserts through it.
     */
    private DBShareDao shareDao;//分享数据dao

    /**
     * Created at the end of initView; the image callbacks post delayed runnables to it, and update
     * sends message 0 to it.
     */
    private ShareHandler handler;
    private ProgressDialog progressDialog;
    /**
     * Cached coupon info; requestTicket fetches only while this is null.
     */
    private TicketBean ticketBean;

    /**
     * The ad from the latest accepted click; the handler reads it to record and report the share
     * and to mark its innovative id in the adapter.
     */
    private Sdk.Response.ImpressionAd impressionAd;

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(layoutParams);

        return contentLayout;
    }

    @Override
    protected void initView() {
        //获取传递的参数
        Intent intent = getIntent();
        EAdsType adsType = EAdsType.WALL_DL;
        adId = intent.getStringExtra("ad_id");
        adCount = intent.getIntExtra("ad_count", 1);
        intent.getIntExtra("shared", 0);
        // For example, a "share_count" of 3 needs three successful reports before the props are
        // claimed.
        shareCount = intent.getIntExtra("share_count", 1);

        propsValue = intent.getIntExtra("props_value", 0);
        propsId = intent.getStringExtra("props_id");

        adsWallView = new AdWallView(this, adsType);
        adsWallView.setShareCount(shareCount);
        contentLayout.addView(adsWallView);

        //注册监听器
        EventDispatcher.getInstance().registerObserver(this);

        adsWallView.setOnAdsWallListener(adsWallListener);
        loadAds();
        handler = new ShareHandler(this);
    }

    /**
     * 加载广告
     */
    private void loadAds() {
        adsWallView.loadAds(adId, adCount);
    }

    /**
     * Wall callbacks: the view click acts as back, an item click starts a share, and dismiss
     * reloads the wall.
     */
    private OnCompleteClickListener adsWallListener = new OnCompleteClickListener() {
        @Override
        public void onViewClick(View view) {//返回键
            finish();
        }

        @Override
        public void onAdapterItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Positions outside 0 to getCount() - 1 are ignored.
            if (position < 0 || position > parent.getCount() - 1) {
                return;
            }
            // Clearing the listener blocks further item clicks until the image load has answered
            // and 1500 ms have passed, so one tap starts one share.
            adsWallView.setOnAdsWallListener(null);//禁用
            // Kept in the field so the handler can record and report this ad once the share result
            // comes back through update.
            impressionAd = adsWallView.getListAdapter().getAd(position - 1);

            BeanDao beanDao = null;
            try {
                beanDao = JsonUtil.parse(BeanDao.class, impressionAd.getApps().getElements());
            } catch (JsonElement.JsonNotInvalidException e) {
                e.printStackTrace();
            }
            // A parse failure leaves beanDao null, and the click is then dropped with item clicks
            // switched back on.
            if (beanDao == null) {
                adsWallView.setOnAdsWallListener(adsWallListener);
                return;
            }

            // Title, subtitle and image come from the parsed app elements, while the shared link
            // is the ad's landing page.
            final ShareInfoResolver shareInfo = new ShareInfoResolver(beanDao);
            final String shareTitle = shareInfo.getShareTitle();
            final String shareUrl = impressionAd.getLandingPageUrl();
            final String shareTxt = shareInfo.getShareSubtitle();
            final String shareImgUrl = shareInfo.getShareImage();
            BitmapCache.getInstance().loadBitmap(AdShareWallActivity.this, shareImgUrl, new ResultCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(String requestUrl, Object object) {
                    if (object instanceof Bitmap) {//图片
                        Bitmap bitmap = (Bitmap) object;
                        // The share goes ahead only when a device IMEI can be read; otherwise a
                        // toast asks the user to grant the permission and retry.
                        if (!TextUtils.isEmpty(DeviceInfoUtils.getImei(AdShareWallActivity.this))) {
                            WXShareManager.getInstance(AdShareWallActivity.this).share(shareTitle, shareTxt, shareUrl, -1, bitmap);
                        } else {
                            ToastUtil.showToast(AdShareWallActivity.this, "设备号获取失败，无法参与免费兑换道具，请开启权限后重试");
                        }
                    }
                    //配置延迟，防止多次点击
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adsWallView.setOnAdsWallListener(adsWallListener);
                        }
                    }, 1500);
                }

                @Override
                public void onFailure(String requestUrl, String reason, Exception exception) {
                    //加载图片失败，使用广告icon代替
                    if (!TextUtils.isEmpty(DeviceInfoUtils.getImei(AdShareWallActivity.this))) {
                        // The fallback bitmap is read from the cache under the key for the
                        // image-or-icon URL.
                        WXShareManager.getInstance(AdShareWallActivity.this).share(shareTitle, shareTxt, shareUrl, -1, BitmapCache.getInstance()
                                .getBitmap(AdShareWallActivity.this, ImageCacheKey.from(shareInfo.getImageOrIcon())));
                    } else {
                        ToastUtil.showToast(AdShareWallActivity.this, "设备号获取失败，无法参与免费兑换道具，请开启权限后重试");
                    }
                    //配置延迟，防止多次点击
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adsWallView.setOnAdsWallListener(adsWallListener);
                        }
                    }, 1500);
                }
            });


        }

        @Override
        public void onDismiss() {
            // The wall is reloaded whenever the wall view reports a dismiss.
            loadAds();
        }
    };

    /**
     * A fetch happens only when no coupon is cached and coupons are enabled in settings. With
     * showOnSuccess, a non-null result hides the progress and shows the coupon dialog, while a
     * null result or a failure hides it and finishes the activity. Without showOnSuccess, a fetch
     * only caches the result and saves its goods info. When no fetch is needed and showOnSuccess
     * is set, the dialog opens at once with whatever ticketBean holds.
     */
    private void requestTicket(final Context context, final boolean showOnSuccess) {
        //优惠卷信息为空且设置开启时，获取优惠卷
        if (ticketBean == null && SettingUtil.getInstance(this).isCouponShown()) {
            TicketManager.getInstance().syncPhone(this, true, new ResultCallback<TicketBean>() {

                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(String requestUrl, TicketBean obj) {
                    if (obj != null) {
                        ticketBean = obj;
                        //保存商品名称
                        if (ticketBean.getGoods_info() != null && ticketBean.getGoods_info().size() > 0) {
                            TicketManager.getInstance().saveGoodsInfo(context, ticketBean.getGoods_info());
                        }

                        if (showOnSuccess) {
                            hideProgress();
                            submitTicket();
                        }
                    } else {
                        if (showOnSuccess) {
                            hideProgress();
                            finish();
                        }
                    }
                }

                @Override
                public void onFailure(String requestUrl, String reason, Exception exception) {
                    if (showOnSuccess) {
                        hideProgress();
                        finish();
                    }
                }
            });

        } else {
            if (showOnSuccess) {
                hideProgress();
                submitTicket();
            }
        }
    }

    /**
     * 显示优惠卷弹窗
     */
    private void submitTicket() {
        // Shows the share-success dialog with the cached coupon, which may be null if
        // requestTicket fetched nothing.
        TicketManager.getInstance().showShareSuccessDialog(this, ticketBean, true);
    }

    /**
     * Holds the activity through a weak reference, so queued messages don't keep a finished
     * activity in memory.
     */
    private static class ShareHandler extends Handler {

        private WeakReference<AdShareWallActivity> activityRef;

        public ShareHandler(AdShareWallActivity activity) {
            activityRef = new WeakReference<AdShareWallActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final AdShareWallActivity activity = activityRef.get();
            switch (msg.what) {
                // Case 0 runs after update has seen a successful share. It needs both the activity
                // and the clicked ad.
                case 0://保存分享数据并上报
                    if (activity != null && activity.impressionAd != null) {
                        //保存数据
                        HashMap params = new HashMap<>();
                        params.put("ad_id", activity.impressionAd.getInnovativeId());
                        params.put("app_key", AppInfoUtil.getAppKey(activity));
                        params.put("package_name", AppInfoUtil.getPackageName(activity));
                        // Stored as whole seconds; for example, 12,345 ms gives "12".
                        params.put("time_mm", String.valueOf(System.currentTimeMillis() / 1000));
                        activity.shareDao.insert(params);

                        // The spinner stays up until case 1 hides it. The report gets the ad's
                        // button URL and this handler.
                        activity.showProgress();
                        //分享成功上报
                        TicketManager.getInstance().reportShare(activity.impressionAd.getApps().getBtnUrl(), activity.handler);
                    } else {//数据异常，无法进行上报
                        Logger.log("墙分享数据异常，无法上报");
                        ToastUtil.showToast(activity, "服务器出错，分享失败");
                    }
                    break;
                case 1://分享上报结果
                    // msg.obj must hold a non-null Boolean, because the cast unboxes it.
                    boolean shareState = (boolean) msg.obj;
                    if (shareState && activity != null) {
                        if (activity.impressionAd != null) {
                            // Marks this ad's innovative id in the adapter as shared.
                            activity.adsWallView.getListAdapter().addInnovativeId(activity.impressionAd.getInnovativeId());
                        }
                        // The guard keeps the count from going below 0. A count that is already 0
                        // skips the decrement and goes straight to the claim, so a "share_count"
                        // extra of 0 claims on the first success.
                        if (activity.shareCount > 0) {
                            activity.shareCount -= 1;//减1
                            activity.adsWallView.setShareCount(activity.shareCount);
                        }
                        activity.hideProgress();
                        //当广告已分享完后
                        if (activity.shareCount == 0) {
                            //领取道具
                            TicketManager.getInstance().claimProps(activity, activity.propsId, activity.propsValue, activity.adId,
                                    true, true, new IGetItemTaskListener() {
                                        @Override
                                        public void getItemTaskFinish(int resultState, String sharedKey) {
                                            // On a 200 result, a non-empty shared key is added to
                                            // the launching intent and returned with RESULT_OK. An
                                            // empty key is instead written to the error table as
                                            // code 1006, and no result is set.
                                            if (resultState == SdkConstants.ErrorCode.CODE_200) {
                                                if (!TextUtils.isEmpty(sharedKey)) {
                                                    Intent data = activity.getIntent();
                                                    data.putExtra("shared_key", sharedKey);
                                                    activity.setResult(Activity.RESULT_OK, data);
                                                } else {//核销码为空
                                                    Dao errorDao = new DBErrorDao(activity);
                                                    HashMap params = new HashMap<>();
                                                    params.put("app_key", AppInfoUtil.getAppKey(activity));
                                                    params.put("package_name", AppInfoUtil.getPackageName(activity));
                                                    params.put("ad_location_id", "");
                                                    params.put("error_num", 1006);
                                                    params.put("error_msg", "share verify code is  null");
                                                    errorDao.insert(params);
                                                }
                                            }
                                        }
                                    });
                        } else {
                            // The toast appears only while more shares are still needed.
                            ToastUtil.showToast(activity, "分享成功");
                        }
                    }else {//分享失败
                        // The null check covers only the spinner; the toast below still gets the
                        // possibly null activity.
                        if(activity != null){
                            activity.hideProgress();
                        }
                        ToastUtil.showToast(activity, "服务器出错，分享失败");
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 显示提示框
     */
    private void showProgress() {
        // The dialog is built once and reused. It can't be dismissed by touching outside it, and
        // show is skipped when it is already up.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("数据加载中，请稍候...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }


    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // Safe to call when no dialog was ever created.
            progressDialog.cancel();
        }
    }

    /**
     * The body runs on the UI thread. arg must be an Object[] whose first item is an int flag.
     * Only flag 1 is handled; its second item is a Bundle whose "shareResult" boolean tells
     * whether the share went through.
     */
    @Override
    public void update(Observable observable, final Object arg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (arg != null) {
                    Object[] objects = (Object[]) arg;
                    final int flag = (int) objects[0];//消息标志
                    if (flag == 1) {
                        Bundle bundle = (Bundle) objects[1];//消息内容
                        boolean shareResult = bundle.getBoolean("shareResult");//获取分享数据
                        if (shareResult) {
                            if (shareDao == null) {
                                shareDao = new DBShareDao(AdShareWallActivity.this);
                            }
                            handler.sendEmptyMessage(0);//存储分享数据
                        } else {
                            ToastUtil.showToast(AdShareWallActivity.this, "分享失败");
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistered first so that no share result reaches update during teardown.
        EventDispatcher.getInstance().unregisterObserver(this);
        super.onDestroy();
    }

}

/*
 * Acts as the single entry point for showing ads and starting the SDK. Banner and feed views are
 * kept per Activity in views, and interstitial dialogs in dialogs; entries stay until
 * destroy(activity) closes them and removes the key. Open-screen and wall ads start their own
 * activities, with their settings packed into Intent extras. initMJSDK queues two background tasks
 * for stored version codes and the resource plugin, then sets up screen, cache, database, network
 * and settings helpers on the calling thread.
 */
package com.wellatra.mjsdk.request;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.wellatra.mjsdk.db.DatabaseHelper;
import com.wellatra.mjsdk.plugin.LoadPluginUtil;
import com.wellatra.mjsdk.plugin.PluginManager;
import com.wellatra.mjsdk.plugin.PluginResourceLoader;
import com.wellatra.mjsdk.request.dispatch.ExecutorManager;
import com.wellatra.mjsdk.ui.AdWallActivity;
import com.wellatra.mjsdk.ui.InterstitialAdDialog;
import com.wellatra.mjsdk.ui.OpenAppAdvActivity;
import com.wellatra.mjsdk.utils.AppInfoUtil;
import com.wellatra.mjsdk.utils.DebugLog;
import com.wellatra.mjsdk.utils.EventDispatcher;
import com.wellatra.mjsdk.utils.ImageCache;
import com.wellatra.mjsdk.utils.Logger;
import com.wellatra.mjsdk.utils.NetworkChangeObserver;
import com.wellatra.mjsdk.utils.ScreenUtil;
import com.wellatra.mjsdk.utils.SettingUtil;
import com.wellatra.mjsdk.utils.SdkConstants;
import com.wellatra.mjsdk.utils.SpUtil;
import com.wellatra.mjsdk.view.AdLayout;
import com.wellatra.mjsdk.view.EAdsType;
import com.wellatra.mjsdk.view.banner.BannerAdView;
import com.wellatra.mjsdk.view.banner.BannerView;
import com.wellatra.mjsdk.view.base.AdsView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>
 * 本类完成广告类型的部署 ，如开屏，横幅，插屏，等等
 * <p>
 */

public final class MJManager {
    /**
     * volatile makes the double-checked lock in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile MJManager instance;
    /**
     * Keyed by the Activity object itself, so each entry holds its Activity until destroy removes
     * it.
     */
    private HashMap<Activity, ArrayList<AdsView>> views = new HashMap<>();
    /**
     * Holds at most one dialog per Activity, which showInterstitialAd reuses.
     */
    private HashMap<Activity, Dialog> dialogs = new HashMap<>();

    private MJManager() {

    }

    /**
     * 单例模式，双重验证
     */
    public static MJManager getInstance() {
        if (null == instance) {
            synchronized (MJManager.class) {
                if (null == instance) {
                    instance = new MJManager();
                }
            }
        }
        return instance;
    }

    /**
     * @param activity        宿主activity
     * @param openID          开屏广告id
     * @param nextClassName   要跳转的activity
     * @param advTips         开屏广告标语
     * @param logoDrawableRes logo资源
     * @param transBgRes      透明背景资源
     * @param nextClassParams 要跳转activity的参数，若跳转的activity没有要接受的参数传null即可
     */
    public void showOpenScreenAdv(@NonNull Activity activity, @NonNull String openID,
                                  String nextClassName, String advTips,
                                  int logoDrawableRes, int transBgRes,
                                  Bundle nextClassParams) {
        Intent intent = new Intent(activity, OpenAppAdvActivity.class);
        intent.putExtra("open_adv_id", openID);
        intent.putExtra("next_class_name", nextClassName);
        intent.putExtra("copy_right_str", advTips);
        intent.putExtra("logo_drawable_res", logoDrawableRes);
        intent.putExtra("trans_bg_drawable_res", transBgRes);
        intent.putExtra("next_class_params", nextClassParams);
        activity.startActivity(intent);
    }

    /**
     * @param activity        宿主activity
     * @param openID          开屏广告id
     * @param nextClassName   要跳转的activity
     * @param advTips         开屏广告标语
     * @param logoDrawableRes logo资源
     * @param nextClassParams 要跳转activity的参数，若跳转的activity没有要接受的参数传null即可
     */
    public void showOpenScreenAdv(@NonNull Activity activity, @NonNull String openID,
                                  String nextClassName, String advTips,
                                  int logoDrawableRes,
                                  Bundle nextClassParams) {
        // The shorter overloads fill in defaults down the chain: no background gives -1, no
        // parameters gives null, no next activity gives null, and no tips or logo gives null and
        // -1.
        showOpenScreenAdv(activity, openID, nextClassName, advTips, logoDrawableRes, -1, nextClassParams);
    }

    /**
     * @param activity        宿主activity
     * @param openID          开屏广告id
     * @param nextClassName   要跳转的activity
     * @param advTips         开屏广告标语
     * @param logoDrawableRes logo资源
     */
    public void showOpenScreenAdv(@NonNull Activity activity, @NonNull String openID, String nextClassName, String advTips, int logoDrawableRes) {
        showOpenScreenAdv(activity, openID, nextClassName, advTips, logoDrawableRes, null);
    }

    /**
     * @param activity        宿主activity
     * @param openID          开屏广告id
     * @param advTips         开屏广告标语
     * @param logoDrawableRes logo资源
     */
    public void showOpenScreenAdv(@NonNull Activity activity, @NonNull String openID, String advTips, int logoDrawableRes) {
        showOpenScreenAdv(activity, openID, null, advTips, logoDrawableRes);
    }

    /**
     * @param activity 宿主activity
     * @param openID   开屏广告id
     */

    public void showOpenScreenAdv(@NonNull Activity activity, @NonNull String openID) {
        showOpenScreenAdv(activity, openID, null, -1);
    }

    /**
     * 显示顶部横幅广告
     *
     * @param context activity
     * @param gameID  广告ID
     */
    public void showTopBannerAd(Activity context, String gameID) {
        showBanner(context, gameID, Gravity.TOP);
    }

    /**
     * 显示底部横幅广告
     *
     * @param context activity
     * @param gameID  广告ID
     */
    public void showBottomBannerAd(Activity context, String gameID) {
        showBanner(context, gameID, Gravity.BOTTOM);
    }

    /**
     * 显示插屏广告，可按返回键关闭
     *
     * @param context activity
     * @param gameID  广告ID
     */

    public void showInterstitialAd(Activity context, String gameID) {
        showInterstitialAd(context, gameID, true);
    }

    /**
     * 显示插屏广告
     *
     * @param context      activity
     * @param gameID       广告ID
     * @param isForceClose true--可按返回键关闭, false--不可按返回键关闭
     */
    public void showInterstitialAd(Activity context, String gameID, boolean isForceClose) {
        // A null activity or empty id only logs and shows nothing; the banner and feed paths share
        // this guard.
        if (context == null || TextUtils.isEmpty(gameID)) {
            Logger.error("context or adID can't be null !");
            return;
        }
        InterstitialAdDialog dialog;
        // One dialog per Activity is reused; a repeat call updates its ad id and count, and sets or
        // clears the Back-holding key listener by its own isForceClose.
        if (dialogs.get(context) instanceof InterstitialAdDialog) {
            dialog = (InterstitialAdDialog) dialogs.get(context);
            dialog.setAdParams(gameID, getCountByAdType(context, EAdsType.INSERT));
        } else {
            dialog = new InterstitialAdDialog(context, gameID, getCountByAdType(context, EAdsType.INSERT));
            dialogs.put(context, dialog);
        }
        // Returning true for the first Back press (repeat count 0) consumes it, so the dialog does
        // not handle it.
        if (!isForceClose) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        } else {
            dialog.setOnKeyListener(null);
        }

    }

    /**
     * 显示可插入信息流广告
     *
     * @param context  activity
     * @param gameID   广告ID
     * @param adLayout 广告布局
     */
    public void showInsertableBannerAd(Activity context, String gameID, AdLayout adLayout) {
        if (context == null || TextUtils.isEmpty(gameID)) {
            Logger.error("context or adID can't be null !");
            return;
        }
        // This overload records the view, so destroy closes it and later showBanner calls see it.
        AdsView bannerAdView = new BannerAdView(context, adLayout, gameID, getCountByAdType(context, EAdsType.INFO));
        ArrayList<AdsView> lists = views.get(context);
        // The list is created on first use; putting it back again just stores the same list under
        // the same key.
        if (null == lists) {
            lists = new ArrayList<>();
        }
        lists.add(bannerAdView);
        views.put(context, lists);
    }

    /**
     * 显示可插入信息流广告
     *
     * @param context  activity
     * @param gameID   广告ID
     * @param adLayout 广告布局
     * @param params   广告自身参数
     */
    public void showInsertableBannerAd(Activity context, String gameID, AdLayout adLayout, RelativeLayout.LayoutParams params) {
        if (context == null || TextUtils.isEmpty(gameID)) {
            Logger.error("context or adID can't be null !");
            return;
        }
        // This overload keeps no reference to the view, so destroy(activity) neither unregisters
        // nor closes it.
        new BannerAdView(context, adLayout, params, gameID, getCountByAdType(context, EAdsType.INFO));
    }

    /**
     * 显示横幅广告
     *
     * @param context     activity
     * @param gameID      广告ID
     * @param gravityType 位置
     */
    private void showBanner(Activity context, String gameID, int gravityType) {
        if (context == null || TextUtils.isEmpty(gameID)) {
            Logger.error("context or adID can't be null !");
            return;
        }
        // Closes the banner recorded for this activity first; feed views and the interstitial
        // dialog stay.
        ArrayList<AdsView> shown = views.get(context);
        // Walks from the end so each remove(i) shifts only entries already visited. With banners
        // at 0 and 2 and a feed view at 1, index 2 and then index 0 are removed, leaving the feed
        // view. A null list starts at -1 and skips the loop.
        for (int i = null == shown ? -1 : shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof BannerView) {
                // The view is taken off EventDispatcher as well as closed, the same pair of steps
                // destroy uses.
                EventDispatcher.getInstance().unregisterObserver(shown.get(i));
                shown.remove(i).onClose();
            }
        }
        BannerView bannerView = new BannerView(context);
        bannerView.setGravity(gravityType);
        // The count comes from the BANNER setting whichever gravity is used.
        bannerView.loadAds(context, gameID, getCountByAdType(context, EAdsType.BANNER));
        ArrayList<AdsView> lists = views.get(context);
        if (null == lists) {
            lists = new ArrayList<>();
        }
        lists.add(bannerView);
        views.put(context, lists);
    }

    /**
     * 显示广告墙
     *
     * @param context activity
     * @param gameID  广告ID
     */
    public void showWallAd(Activity context, String gameID) {
        showWallAd(context, gameID, EAdsType.WALL_DL);
    }

    /**
     * @param context activity
     * @param gameID  广告ID
     * @param adType  广告类型
     */
    private void showWallAd(Activity context, String gameID, EAdsType adType) {
        Intent intent = new Intent(context, AdWallActivity.class);
        intent.putExtra("AD_TYPE", adType);
        intent.putExtra("ad_id", gameID);
        // The count is always looked up for WALL_DL, so every wall type asks for 20.
        intent.putExtra("ad_count", getCountByAdType(context, EAdsType.WALL_DL));
        context.startActivity(intent);
    }

    /**
     * 广告销毁
     *
     * @param context activity
     */
    public void destroy(Activity context) {
        if (views != null && context != null) {
            ArrayList<AdsView> list = views.get(context);
            if (null != list) {
                int size = list.size();
                // Every recorded view is unregistered and closed before the Activity's key is
                // dropped.
                for (int i = 0; i < size; i++) {
                    AdsView ads = list.get(i);
                    EventDispatcher.getInstance().unregisterObserver(ads);
                    ads.onClose();
                    Logger.info("destroy view");
                }
            }
            views.remove(context);
        }
        if (dialogs != null && context != null) {
            Dialog dialog = dialogs.get(context);
            // The dialog is dismissed only while showing, but its entry is removed either way, so
            // the next interstitial call builds a new dialog.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                Logger.info("destroy dialog");
            }
            dialogs.remove(context);
        }

    }

    /**
     * 广告初始化操作
     *
     * @param context activity
     */
    public void initMJSDK(final Context context) {
        //初始化操作
        ExecutorManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Only a stored value below 0 is reset to 0; a value of 0 or higher is left alone.
                if(SpUtil.getInt(context,SdkConstants.SDK_VERSION_CODE_KEY)<0){
                    SpUtil.putInt(context,SdkConstants.SDK_VERSION_CODE_KEY,0);
                }
            }
        });

        // 热更新以 res_version_code 新旧对比决定是否需要更新
        ExecutorManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The plugin is cleared and the code raised to 1 only while the stored code is
                // below 1, so this runs once until that value is lowered again. An exception skips
                // the write, so the next initMJSDK call tries again.
                if(SpUtil.getInt(context,SdkConstants.RES_VERSION_CODE_KEY) < 1) {
                    try {
                        // 首先 获取一个 插件帮助类
                        PluginResourceLoader loader = LoadPluginUtil.getPluginLoader(context,LoadPluginUtil.getDefaultCorePlugin(context));

                        // 第一步，卸载要更新的包
                        loader.clearPlugin(context);
                        // 第二步， 更新 res_version_code
                        SpUtil.putInt(context,SdkConstants.RES_VERSION_CODE_KEY,1);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // 第三步，加载插件资源，读取 ic_launcher
                try {
                    // The fetched drawable is discarded; the call is made for its side effects of
                    // installing the plugin and building its resources and class loader.
                    PluginResourceLoader loader = LoadPluginUtil.getPluginLoader(context,LoadPluginUtil.getDefaultCorePlugin(context));

                    loader.getDrawableByName(context, "ic_launcher",LoadPluginUtil.getDefaultCorePlugin(context));
                } catch (PluginManager.ApkPluginNotInstallException e) {
                    Logger.info("资源包未找到或者sd卡空间不足");
                } catch (PluginManager.ApkPluginNotKnownException e) {
                    Logger.info("使用了未知的资源包");
                } catch (PluginManager.ApkPluginIllegalException e) {
                    Logger.info("使用了非法资源包");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // These run on the calling thread right after both tasks are queued, without waiting for
        // them.
        ScreenUtil.init(context);
        ImageCache.getInstance(context); //初始化ImageCache
        DatabaseHelper.getInstance(context); //初始化sqlite数据库
        NetworkChangeObserver.getInstance(context).flushPendingReports();
        EventDispatcher.getInstance().addObserver(NetworkChangeObserver.getInstance(context)); //广播观察者注册
        SettingUtil.getInstance(context).requestUpdate(context, null); //获取app设置信息

    }

    /**
     * Stores the keys in static fields of AppInfoUtil, shared across the process; channelId may be
     * null, as the two-argument overload passes.
     */
    public void initKeys(@NonNull String appKey, @NonNull String wxAppID, String channelId) {
        AppInfoUtil.appKey = appKey;
        AppInfoUtil.wxAppId = wxAppID;
        AppInfoUtil.channelId = channelId;
    }

    public void initKeys(@NonNull String appKey, @NonNull String wxAppID) {
        initKeys(appKey, wxAppID, null);
    }

    /**
     * 调试log开关
     */
    public void showDebugLog(boolean show) {
        DebugLog.setEnabled(show);
    }

    /**
     * Banner, feed and interstitial types all use the request count from SettingUtil, open-screen
     * types ask for 1 and wall types for 20; a type outside these cases falls through to 0.
     */
    private static int getCountByAdType(Context context, EAdsType type) {
        switch (type) {
            case BANNER:
            case BANNER_DL:
                return SettingUtil.getInstance(context).getAdvRequestCount();
            case INFO:
            case INFO_DL:
            case INFO_SHARE:
            case INFO_DL_SHARE:
                return SettingUtil.getInstance(context).getAdvRequestCount();
            case INSERT:
            case INSERT_DL:
                return SettingUtil.getInstance(context).getAdvRequestCount();
            case OPEN:
            case OPEN_FULL:
                return 1;
            case WALL:
            case WALL_DL:
                return 20;
        }
        return 0;
    }
}

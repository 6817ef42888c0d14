/*
 * Shows an interstitial ad inside a dialog window whose content is a single InsertView.
 * setAdParams stores the ad id and type and starts the InsertView load. When the load fails and
 * fromServer is false, the dialog shows itself if it is not already showing. A close from the ad
 * view calls dismiss, which tells the InsertView it is closing before the dialog goes away.
 * applyWindowParams sizes the window from the default interstitial dimensions scaled against a 720
 * base, then applies the inherited position, gravity, dim and animation settings.
 */
package com.wellatra.mjsdk.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.wellatra.mjsdk.base.BaseDialog;
import com.wellatra.mjsdk.interfaces.EClickType;
import com.wellatra.mjsdk.interfaces.OnClickTypeListener;
import com.wellatra.mjsdk.utils.Logger;
import com.wellatra.mjsdk.view.EAdsType;
import com.wellatra.mjsdk.view.AdSizeHelper;
import com.wellatra.mjsdk.view.base.AdsView;
import com.wellatra.mjsdk.view.insert.InsertView;

public class InterstitialAdDialog extends BaseDialog {

    /**
     * Ad id passed to InsertView.loadAds; it is replaced on every setAdParams call.
     */
    private String adId;
    /**
     * Ad type passed through to loadAds; the constructor always overwrites this default through
     * setAdParams.
     */
    private int adType = 1;
    private InsertView insertView;

    public InterstitialAdDialog(Context context, String advId, int type) {
        super(context);
        setAdParams(advId, type);
    }

    /**
     * 代码式设置广告参数
     */
    public void setAdParams(String advId, int type) {
        // Both fields must be stored before loadInsertAd, which reads them. insertView must
        // already exist, and only initView creates it.
        adId = advId;
        adType = type;
        loadInsertAd();
    }

    @Override
    public void dismiss() {
        // The ad view is told it is closing before the dialog window is removed.
        insertView.onClose();
        super.dismiss();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.log("dialog window focus change " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Starts the load first and attaches the listeners afterwards. The fail listener shows the
     * dialog only for failures not reported from the server, and only when it is hidden, so
     * repeated failures never call show twice.
     */
    protected void loadInsertAd() {
        insertView.loadAds(getContext(), adId, adType);
        insertView.setOnAdFailListener(new AdsView.OnAdFailListener() {
            @Override
            public void onAdFail(boolean fromServer) {
                if (!fromServer && !isShowing()) {
                    show();
                }
            }
        });
        insertView.setListener(new OnClickTypeListener() {
            @Override
            public void onClose() {
                // A close from inside the ad routes through this class's dismiss, so
                // insertView.onClose also runs.
                dismiss();
            }

            @Override
            public void onClick(View view, EClickType type) {
            }
        });
    }

    @Override
    protected void initView() {
        // The view is tagged with this class's name and is the whole dialog content. Touching
        // outside the window does not cancel it.
        insertView = new InsertView(getContext());
        insertView.setTag("InterstitialAdDialog");
        setContentView(insertView);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Logger.log(getClass().getName() + " onSaveInstanceState");
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.log(getClass().getName() + " onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void applyWindowParams(int x, int y) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        Resources resources = getContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // 设置窗口大小
        int content[] = AdSizeHelper.getDefaultSize(EAdsType.INSERT);
        // In landscape the screen height is scaled, in portrait the screen width, and the other
        // side follows the ad's aspect ratio. For a 600x500 default on a 1080-pixel-wide portrait
        // screen, widthRatio = 600/720, width = 900 and height = 500*900/600 = 750.
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            widthRatio = 1.0f * content[1] / 720f;
            lp.height = (int) (widthRatio * dm.heightPixels);
            lp.width = (int) (widthRatio * dm.heightPixels * content[0] / content[1]);
        } else {
            widthRatio = 1.0f * content[0] / 720f;
            lp.width = (int) (dm.widthPixels * widthRatio);
            lp.height = (int) (content[1] * dm.widthPixels * widthRatio / content[0]);
        }
        Logger.log("dialog size :" + content[0] + "x" + content[1]);
        // 设置窗口位置
        lp.x = x;
        lp.y = y;
        // 设置重力方向
        lp.gravity = gravity;
        lp.dimAmount = dimAmount;
        // 添加这个标签，背景后面的内容会变暗；去掉这个标签，背景透明
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // 设置出入场动画
        if (windowAnimations != -1) {
            window.setWindowAnimations(windowAnimations);
        }
        Logger.log("child  window");
    }
}

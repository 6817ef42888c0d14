/*
 * Draws a two-part coupon card: a left panel with a white backing image and a centred shop logo,
 * and a right panel holding the coupon picture. initViews builds both panels, then waits for the
 * left backing image to be laid out and records its measured size in leftWidth, leftHeight and
 * aspectRatio. setCouponInfo logs any missing fields and starts loading the coupon image and the
 * logo through BitmapCache. Each arriving bitmap is sized against the recorded measurements, so
 * the result depends on layout having run first. Failed or empty loads are retried while a
 * per-image counter lasts.
 */
package com.wellatra.mjsdk.view.shareview;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatra.mjsdk.db.AdRecordUtils;
import com.wellatra.mjsdk.plugin.LoadPluginUtil;
import com.wellatra.mjsdk.request.BitmapCache;
import com.wellatra.mjsdk.request.callback2.ResultCallback;
import com.wellatra.mjsdk.request.responseBean.TicketBean;
import com.wellatra.mjsdk.utils.ScreenUtil;

public class RedPacketView extends LinearLayout {
    private TextView titleView;
    private TextView subtitleView;
    private ImageView logoView;
    private ImageView couponImageView;
    /**
     * Measured size of the left white backing image, set once in the global-layout callback; both
     * stay 0 until then.
     */
    private int leftWidth;
    private int leftHeight;
    /**
     * Shape of the coupon slot, half the backing width over its height; it decides whether a
     * coupon image is fitted by width or by height.
     */
    private float aspectRatio = 1;
    /**
     * These retry budgets are never reset, so each image gets at most three extra load attempts
     * over the whole life of this view, shared across setCouponInfo calls.
     */
    private int imageRetryCount = 3;
    private int logoRetryCount = 3;

    public RedPacketView(Context context) {
        super(context);
        initViews();
    }

    public void setCouponInfo(TicketBean.CouponsInfoBean couponInfoBean) {
        if (null == couponInfoBean)
            return;
        // Missing fields are only logged. Loading still goes ahead with the empty URL, and the
        // coupon code is not used in this view beyond the log.
        if (TextUtils.isEmpty(couponInfoBean.getImage_url())) {
            AdRecordUtils.logError(getContext(), "", 1007, "coupons image is null", "", "");
        }
        if (TextUtils.isEmpty(couponInfoBean.getLogo_url())) {
            AdRecordUtils.logError(getContext(), "", 1007, "coupons logo is null", "", "");
        }
        if (TextUtils.isEmpty(couponInfoBean.getCoupons_code())) {
            AdRecordUtils.logError(getContext(), "", 1008, "coupons code is null", "", "");
        }
        loadCouponImage(couponInfoBean.getImage_url());
        loadLogo(couponInfoBean.getLogo_url());
    }

    private void loadCouponImage(String imgUrl) {
        BitmapCache.getInstance().loadBitmap(getContext(), imgUrl, new ResultCallback<Bitmap>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String url, Bitmap bitmap) {
                if (null != bitmap) {
                    showCouponImage(bitmap);
                } else {
                    // A null bitmap counts as a failure and draws on the same retry budget as
                    // onFailure.
                    if (imageRetryCount > 0) {
                        imageRetryCount--;
                        loadCouponImage(url);
                    }
                }
            }

            @Override
            public void onFailure(String url, String msg, Exception e) {
                if (imageRetryCount > 0) {
                    imageRetryCount--;
                    loadCouponImage(url);
                }
            }
        });
    }

    private void loadLogo(String logoUrl) {
        BitmapCache.getInstance().loadBitmap(getContext(), logoUrl, new ResultCallback<Bitmap>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String url, Bitmap bitmap) {
                if (null != bitmap) {
                    showLogo(bitmap);
                } else {
                    // A null logo bitmap draws on the same budget as a failed logo load.
                    if (logoRetryCount > 0) {
                        logoRetryCount--;
                        loadLogo(url);
                    }
                }
            }

            @Override
            public void onFailure(String url, String msg, Exception e) {
                if (logoRetryCount > 0) {
                    logoRetryCount--;
                    loadLogo(url);
                }
            }
        });
    }

    private void showCouponImage(Bitmap bitmap) {
        int w, h;
        // Images wider than aspectRatio are fitted to half the left width, others to the full left
        // height, and both keep the bitmap's proportions. Example: leftWidth 400 and leftHeight
        // 200 give aspectRatio 1. A 300x100 bitmap (ratio 3) becomes 200x66, and a 100x200 bitmap
        // becomes 100x200.
        if (1.0f * bitmap.getWidth() / bitmap.getHeight() > aspectRatio) {
            w = (int) (0.5f * leftWidth / bitmap.getWidth() * bitmap.getWidth());
            h = (int) (0.5f * leftWidth / bitmap.getWidth() * bitmap.getHeight());
        } else {
            w = (int) (1.0f * leftHeight / bitmap.getHeight() * bitmap.getWidth());
            h = (int) (1.0f * leftHeight / bitmap.getHeight() * bitmap.getHeight());
        }
        // The sizes are written into the existing params object directly, without calling
        // setLayoutParams.
        couponImageView.getLayoutParams().width = w;
        couponImageView.getLayoutParams().height = h;
        couponImageView.setImageBitmap(bitmap);
    }

    private void showLogo(Bitmap bitmap) {
        int w, h;
        // The threshold aspectRatio * 2 equals leftWidth / leftHeight, so a logo wider than the
        // backing image's shape is fitted to the full width, and any other logo to the full
        // height. Example: with a 400x200 backing, a 600x100 logo becomes 400x66 and a 100x100
        // logo becomes 200x200.
        if (1.0f * bitmap.getWidth() / bitmap.getHeight() > aspectRatio * 2) {
            w = (int) (1.0f * leftWidth / bitmap.getWidth() * bitmap.getWidth());
            h = (int) (1.0f * leftWidth / bitmap.getWidth() * bitmap.getHeight());
        } else {
            w = (int) (1.0f * leftHeight / bitmap.getHeight() * bitmap.getWidth());
            h = (int) (1.0f * leftHeight / bitmap.getHeight() * bitmap.getHeight());
        }
        logoView.getLayoutParams().width = w;
        logoView.getLayoutParams().height = h;
        logoView.setImageBitmap(bitmap);
    }

    private void initViews() {
        Context context = getContext();
        final int smallMargin = ScreenUtil.dp2px(context, 5);
        int largeMargin = ScreenUtil.dp2px(context, 10);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        //左
        RelativeLayout leftLayout = new RelativeLayout(context);
        LayoutParams leftParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        leftLayout.setLayoutParams(leftParams);
        // The drawable is loaded by name from the core plugin; if loading throws, the trace is
        // printed and the panel has no background.
        try {
            leftLayout.setBackgroundDrawable(LoadPluginUtil.loadMipMapDrawableByName(context, "wellatra_sdk_share_packet_left_bg", LoadPluginUtil.getDefaultCorePlugin(context)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        //左-背景白
        final ImageView leftImage = new ImageView(context);
        RelativeLayout.LayoutParams leftImageParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        leftImageParam.addRule(RelativeLayout.CENTER_VERTICAL);
        leftImageParam.setMargins(smallMargin, smallMargin, smallMargin, smallMargin);
        leftImage.setLayoutParams(leftImageParam);
        try {
            leftImage.setImageDrawable(LoadPluginUtil.loadMipMapDrawableByName(context, "wellatra_sdk_share_packet_left_white_bg", LoadPluginUtil.getDefaultCorePlugin(context)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        leftImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        //右侧中间图片
        couponImageView = new ImageView(context);

        //左侧白底测量完成后，按其尺寸设置右侧图片的大小
        leftImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the measurement and the params replacement
                // happen only on the first layout pass.
                leftImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                leftWidth = leftImage.getMeasuredWidth();
                leftHeight = leftImage.getMeasuredHeight();
                // Example: a 400x200 backing image gives aspectRatio 400 * 0.5 / 200 = 1.
                aspectRatio = leftWidth * 0.5f / leftHeight;
                // The coupon image sits in the right panel but takes its slot size from the left
                // panel, so both halves share the same height.
                RelativeLayout.LayoutParams couponImageParam = new RelativeLayout.LayoutParams(leftWidth / 2, leftHeight);
                couponImageParam.addRule(RelativeLayout.CENTER_VERTICAL);
                couponImageParam.setMargins(smallMargin, 0, largeMargin, 0);
                couponImageView.setLayoutParams(couponImageParam);
            }
        });
        //Left-中央Logo
        LinearLayout logoLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams logoLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        logoLayoutParams.setMargins(smallMargin, 0, largeMargin, 0);
        logoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        logoLayout.setLayoutParams(logoLayoutParams);
        logoLayout.setOrientation(HORIZONTAL);
        logoLayout.setGravity(Gravity.CENTER);

        logoView = new ImageView(context);
        LayoutParams logoViewLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        logoViewLayoutParams.setMargins(smallMargin, 0, smallMargin, 0);
        logoView.setLayoutParams(logoViewLayoutParams);
        logoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logoLayout.addView(logoView);

        leftLayout.addView(leftImage);
        leftLayout.addView(logoLayout);

        //右
        RelativeLayout rightLayout = new RelativeLayout(context);
        LayoutParams rightLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rightLayout.setLayoutParams(rightLayoutParams);
        try {
            rightLayout.setBackgroundDrawable(LoadPluginUtil.loadMipMapDrawableByName(context, "wellatra_sdk_share_packet_right_bg", LoadPluginUtil.getDefaultCorePlugin(context)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // FIT_XY stretches the bitmap into the size showCouponImage sets, and that size already
        // keeps the bitmap's proportions.
        couponImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        rightLayout.addView(couponImageView);

        addView(leftLayout);
        addView(rightLayout);
    }

}

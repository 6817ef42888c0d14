/*
 * Shows a full-size, clickable splash image ad that is built from a cached server response.
 * loadCachedAd reads the cached JSON text and parses it into an Sdk.Response. It accepts the first
 * impression only if its template is OPEN or OPEN_FULL, then resolves the image URL from the
 * banner elements. When the image is shown, a tap opens AdWebViewActivity with the ad's click URL
 * and then tells advClickListener. onSuccess, the network-response callback from AdsView, runs the
 * same checks but only starts an image download. loadFinishListener is the single place the caller
 * learns whether anything was displayed.
 */
package com.wellatra.mjsdk.view.openscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.googlecode.protobuf.format.JsonFormat;
import com.wellatra.mjsdk.Sdk;
import com.wellatra.mjsdk.annotations.JsonElement;
import com.wellatra.mjsdk.request.BitmapCache;
import com.wellatra.mjsdk.request.CacheFiles;
import com.wellatra.mjsdk.request.ImageCacheKey;
import com.wellatra.mjsdk.request.NetworkUtil;
import com.wellatra.mjsdk.request.callback2.ResultCallback;
import com.wellatra.mjsdk.request.requestBean.BeanDao;
import com.wellatra.mjsdk.request.requestBean.ShareInfoResolver;
import com.wellatra.mjsdk.ui.AdWebViewActivity;
import com.wellatra.mjsdk.utils.JsonUtil;
import com.wellatra.mjsdk.utils.Logger;
import com.wellatra.mjsdk.view.EAdsType;
import com.wellatra.mjsdk.view.base.AdsView;

import java.util.List;

/**
 * 开屏样式广告
 */
public class OpenScreenAdvView extends AdsView {
    /**
     * Notified only after AdWebViewActivity has been started, and only if the network was
     * available at tap time; it may stay null.
     */
    private AdvClickListener advClickListener;
    /**
     * Gets one result per loadCachedAd call that runs to its end: either the early false when the
     * elements fail to convert, or loadSucceed at the bottom.
     */
    private LoadFinishListener loadFinishListener;

    /**
     * The ad is shown only from a cached response whose image is already in BitmapCache;
     * onSuccess only starts the image request and displays nothing.
     */
    public OpenScreenAdvView(Context context) {
        super(context);
        initViews(context);
    }

    public OpenScreenAdvView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public OpenScreenAdvView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * The only content child; FIT_XY stretches the ad image to the view bounds and ignores aspect
     * ratio.
     */
    private ImageView imageView;

    /**
     * Shared by all three constructors.
     */
    private void initViews(Context context) {
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addToContainer(imageView, layoutParams);
        // Needs addToContainer to have placed the image in a parent with RelativeLayout params, or
        // the cast throws; that parent is then widened to fill this view.
        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) ((View) imageView.getParent()).getLayoutParams();
        containerParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        containerParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        // A splash ad hides the base view's close button and ad label.
        setAdsCloseButtonVisible(View.GONE);
        setAdsTextVisible(View.GONE);
    }

    /**
     * 开始加载缓存
     */
    public void loadCachedAd(Context context, final String uriCache, final int index) {
        // Turns true only on the path that shows a cached bitmap; every other path reports false.
        boolean loadSucceed = false;
        String requestContent = CacheFiles.readCache(uriCache);
        if (!TextUtils.isEmpty(requestContent)) {
            final Sdk.Response.Builder builder = Sdk.Response.newBuilder();
            try {
                // Malformed JSON throws ParseException, which is caught below, so the listener
                // still gets false.
                JsonFormat.merge(requestContent, builder);
                final Sdk.Response response = builder.build();
                List<Sdk.Response.ImpressionAd> templates = response.getImpAdsList();
                if (templates != null && templates.size() > 0) {
                    // Only the first impression is used; any others in the list are ignored.
                    final Sdk.Response.ImpressionAd imp = templates.get(0);
                    if (imp != null && imp.getBannerAds() != null) {
                        int tid = imp.getBannerAds().getTemplateId();
                        // Any other template id falls through and reports false.
                        if (tid == EAdsType.OPEN.getValue() || tid == EAdsType.OPEN_FULL.getValue()) {
                            BeanDao shareBean = null;
                            try {
                                shareBean = JsonUtil.toBean(BeanDao.class, imp.getBannerAds().getElements());
                            } catch (JsonElement.JsonNotInvalidException e) {
                                e.printStackTrace();
                            }
                            // Like the other failure paths, this reports false to loadFinishListener.
                            if (null == shareBean) {
                                if (loadFinishListener != null)
                                    loadFinishListener.onLoadFinish(false);
                                return;
                            }
                            ShareInfoResolver shareInfo = new ShareInfoResolver(shareBean);
                            // The image URL is carried in the resolver's description field.
                            String imageUrl = shareInfo.getDesc();
                            // 查看图片是否请求成功
                            if (!TextUtils.isEmpty(imageUrl)) {
                                // The lookup uses a key derived from the image URL. On a miss, the
                                // download started below only logs its result, so the image can
                                // appear on a later loadCachedAd call at the earliest.
                                final Bitmap bitmap = BitmapCache.getInstance().getBitmap(context, ImageCacheKey.keyFor(imageUrl));
                                if (bitmap == null) {
                                    Logger.log("请求未获取成功的开屏图片");
                                    // 依旧重新请求
                                    BitmapCache.getInstance().loadBitmap(context, imageUrl, new ResultCallback() {
                                        @Override
                                        public void onStart() {

                                        }

                                        @Override
                                        public void onSuccess(String url, Object result) {
                                            Logger.log("开屏图片请求成功~");
                                        }

                                        @Override
                                        public void onFailure(String url, String reason, Exception e) {
                                            Logger.log("开屏图片请求失败~" + e.toString());
                                        }
                                    });
                                    // Clears a click handler left by an earlier successful load,
                                    // so a tap on the empty view opens nothing.
                                    imageView.setOnClickListener(null);
                                } else {
                                    loadSucceed = true;
                                    imageView.setImageBitmap(bitmap);
                                    imageView.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // With no network the tap is ignored and
                                            // advClickListener is not called.
                                            if (NetworkUtil.isNetworkAvailable(getContext())) {
                                                Intent intent = new Intent(getContext(), AdWebViewActivity.class);
                                                intent.putExtra("REDIRECT_URI", imp.getBannerAds().getClickUrl());
                                                ((Activity) getContext()).startActivityForResult(intent, 0);
                                                if (advClickListener != null) {
                                                    advClickListener.onClick(v);
                                                }
                                            }
                                        }
                                    });
                                    // The impression is reported only once the image is actually
                                    // on screen.
                                    reportImpression(response.getShowUrl(), imp);
                                    Logger.log("加载开屏完成并曝光");
                                }
                            }
                        }
                    }
                }
            } catch (JsonFormat.ParseException e) {
                e.printStackTrace();
            }
        } else {
            Logger.log("未获取到开屏请求缓存直接跳过");
        }
        // Reached by every path except the early return; for example, a cache hit with a matching
        // template but an uncached bitmap reports false here.
        if (loadFinishListener != null)
            loadFinishListener.onLoadFinish(loadSucceed);
    }

    /**
     * Events from the base view are ignored.
     */
    @Override
    protected void handleEvent(int event, Bundle data) {

    }

    @Override
    protected EAdsType getAdType() {
        // The view reports itself as OPEN even though OPEN_FULL templates are also accepted.
        return EAdsType.OPEN;
    }

    /**
     * 请求成功，加载图片
     */
    @Override
    public void onSuccess(String uri, Object result) {
        // Anything that is not an Sdk.Response is ignored. The checks mirror loadCachedAd but stop
        // silently, without notifying loadFinishListener.
        Logger.log("获取开屏返回");
        if (result != null && result instanceof Sdk.Response) {
            List<Sdk.Response.ImpressionAd> templates = ((Sdk.Response) result).getImpAdsList();
            if (templates != null && templates.size() > 0) {
                Sdk.Response.ImpressionAd imp = templates.get(0);
                if (imp != null && imp.getBannerAds() != null) {
                    int tid = imp.getBannerAds().getTemplateId();
                    if (tid == EAdsType.OPEN.getValue() || tid == EAdsType.OPEN_FULL.getValue()) {
                        BeanDao shareBean = null;
                        try {
                            shareBean = JsonUtil.toBean(BeanDao.class, imp.getBannerAds().getElements());
                        } catch (JsonElement.JsonNotInvalidException e) {
                            e.printStackTrace();
                        }
                        // A failed conversion just returns; no listener is told.
                        if (null == shareBean)
                            return;
                        ShareInfoResolver shareInfo = new ShareInfoResolver(shareBean);
                        String imageUrl = shareInfo.getDesc();
                        if (!TextUtils.isEmpty(imageUrl)) {
                            Logger.log("开始加载开屏图片");
                            // 图片请求位尝试
                            BitmapCache.getInstance().loadBitmap(getContext(), imageUrl, new ResultCallback() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onSuccess(String url, Object result) {
                                    Logger.log("开屏图片请求成功~");
                                }

                                @Override
                                public void onFailure(String url, String reason, Exception e) {
                                    Logger.log("开屏图片请求失败~" + e.toString());
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * A failed request is ignored, and loadFinishListener is not called.
     */
    @Override
    public void onFailure(String uri, String reason, Exception e) {

    }

    /**
     * The field is read at tap time, so the listener can be set or replaced after loading.
     */
    public void setOnAdvClickListener(AdvClickListener listener) {
        advClickListener = listener;
    }

    /**
     * The field is read when loadCachedAd reports, so set it before calling that method.
     */
    public void setLoadFinishListener(LoadFinishListener loadFinishListener) {
        this.loadFinishListener = loadFinishListener;
    }

    public interface AdvClickListener {
        void onClick(View view);
    }

    public interface LoadFinishListener {
        void onLoadFinish(boolean loadSucceed);
    }
}

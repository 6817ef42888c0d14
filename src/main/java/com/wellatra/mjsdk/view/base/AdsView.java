/*
 * Base frame for ad views: a RelativeLayout holding a content FrameLayout, a close button at top
 * right and a small ad label at bottom right. Subclasses put their content into the frame, call
 * loadAds and receive the result through the ResultCallback methods. placementId and adCount are
 * kept so that later reloads, such as after the window regains focus, repeat the same request.
 * Clicks come back to onClick, which runs the onClose hook and forwards close, download or detail
 * events to the OnClickTypeListener.
 */
package com.wellatra.mjsdk.view.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatra.mjsdk.Sdk;
import com.wellatra.mjsdk.interfaces.EClickType;
import com.wellatra.mjsdk.interfaces.OnClickTypeListener;
import com.wellatra.mjsdk.plugin.LoadPluginUtil;
import com.wellatra.mjsdk.request.callback2.ResultCallback;
import com.wellatra.mjsdk.request.dispatch.RequestManager;
import com.wellatra.mjsdk.request.requestBean.RequestBean;
import com.wellatra.mjsdk.utils.Logger;
import com.wellatra.mjsdk.view.EAdsType;

import java.util.Observable;
import java.util.Observer;

public abstract class AdsView<T> extends RelativeLayout implements View.OnClickListener, ResultCallback<T>, Observer {

  /**
   * Assigned only after initViews returns, so it is null while the views are being built;
   * initViews uses its parameter instead.
   */
  protected Context context;
  protected FrameLayout container;
  private ImageView closeButton;
  private TextView adsText;

  protected String defaultTextColor = "#ffffff";
  protected String defaultBackgroundColor = "#fffffa";
  protected OnClickTypeListener clickListener;
  protected String placementId = "";
  protected int adCount = 1;

  public AdsView(Context context) {
    this(context, null);
  }

  public AdsView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AdsView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews(context);
    this.context = context;
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN) private void initViews(Context context) {
    LayoutParams params;
    params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    this.setLayoutParams(params);
    this.setBackgroundColor(Color.WHITE);
    container = new FrameLayout(context);
    container.setForegroundGravity(Gravity.CENTER);
    // Descendants cannot take focus. Taps on the frame go to onClick, which reports them as DETAIL
    // unless the id matches the download id.
    container.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    try {
      // Ids and the close drawable are looked up by name in the core plugin. If a lookup fails,
      // the stack trace is printed and the default id or image is kept.
      container.setId(LoadPluginUtil.getIdByName(context, "mjsdk_cotainer_id",
              LoadPluginUtil.getDefaultCorePlugin(context)));
    } catch (Exception e) {
      e.printStackTrace();
    }
    container.setOnClickListener(this);
    // The two-argument addView is not overridden, so the frame is added to this layout itself; the
    // one-argument form routes into the frame.
    addView(container, params);

    closeButton = new ImageButton(context);
    try {
      closeButton.setId(LoadPluginUtil.getIdByName(context, "mjsdk_app_close_id",
              LoadPluginUtil.getDefaultCorePlugin(context)));
    } catch (Exception e) {
      e.printStackTrace();
    }
    closeButton.setOnClickListener(this);
    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    closeButton.setBackground(null);
    try {
      closeButton.setImageDrawable(
              LoadPluginUtil.loadMipMapDrawableByName(context, "wellatra_sdk_close_small_white_icon",
                      LoadPluginUtil.getDefaultCorePlugin(context)));
    } catch (Exception e) {
      e.printStackTrace();
    }
    closeButton.setPadding(10, 5, 5, 10);
    params.addRule(ALIGN_PARENT_RIGHT);
    params.addRule(ALIGN_PARENT_TOP);
    addView(closeButton, params);

    adsText = new TextView(context);

    adsText.setBackground(new MJShapeDrawable(10.0F, "#cccccc", MJShapeDrawable.Type.TOP_LEFT));

    adsText.setText("广告");
    adsText.setShadowLayer(1, 1, 1 , Color.parseColor("#cc000000"));
    adsText.setPadding(2, 0, 2, 0);
    adsText.setTextColor(Color.parseColor(defaultTextColor));
    adsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(0, 0, 0, 0);
    params.addRule(ALIGN_PARENT_RIGHT);
    params.addRule(ALIGN_PARENT_BOTTOM);
    addView(adsText, params);
  }

  public void setAdsCloseButtonVisible(int visible) {
    closeButton.setVisibility(visible);
  }

  public void setAdsTextVisible(int visible) {
    adsText.setVisibility(visible);
  }

  public void setAdsTextColor(String textColor) {
    // Empty input, or a colour equal to the default background, is ignored. Any other string goes
    // to Color.parseColor, which throws on a malformed value.
    if (TextUtils.isEmpty(textColor) || defaultBackgroundColor.equals(textColor))
      return;
    adsText.setTextColor(Color.parseColor(textColor));
  }

  public void setAdsTextSize(float textSize) {
    // Zero is ignored. Other values go through TextView.setTextSize(float), which uses sp units,
    // unlike the 8 dp set at construction.
    if (textSize == 0)
      return;
    adsText.setTextSize(textSize);
  }

  public enum Position {
    LEFT_TOP,
    LEFT_BOTTOM,
    RIGHT_BOTTOM,
  }

  public void setAdsTextPostion(Position position) {
    // addRule keeps earlier rules, so all four parent alignments are cleared first. Without this,
    // moving from right-bottom to left-top would leave both left and right set.
    LayoutParams params = (LayoutParams) adsText.getLayoutParams();
    params.addRule(ALIGN_PARENT_LEFT, 0);
    params.addRule(ALIGN_PARENT_TOP, 0);
    params.addRule(ALIGN_PARENT_RIGHT, 0);
    params.addRule(ALIGN_PARENT_BOTTOM, 0);
    switch (position) {
      case LEFT_TOP:
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(ALIGN_PARENT_TOP);
        break;
      case LEFT_BOTTOM:
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        break;
      case RIGHT_BOTTOM:
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        break;
    }
    adsText.setLayoutParams(params);
  }

  public void setAdsBackground(String backgroundColor) {
    // An empty value restores the default background colour instead of keeping the current one.
    backgroundColor = TextUtils.isEmpty(backgroundColor) ? defaultBackgroundColor : backgroundColor;
    this.setBackgroundColor(Color.parseColor(backgroundColor));
  }

  public void setAdsCloseIcon(Drawable drawable) {
    if (null == drawable)
      return;
    closeButton.setImageDrawable(drawable);
  }

  @Override
  public void addView(View child) {
    container.addView(child);
  }

  @Override public void update(Observable observable, Object data) {
    // Expects data as an Object[] holding an Integer event code and then a Bundle, both passed to
    // handleEvent; null data is ignored.
    if (null == data) {
      return;
    }
    Object[] objects = (Object[]) data;
    int length = objects.length;
    if (length > 0) {
      handleEvent((Integer) objects[0], (Bundle) objects[1]);
    }
  }

  protected abstract void handleEvent(int event, Bundle data);

  public void addToContainer(View view, FrameLayout.LayoutParams params) {
    container.addView(view, params);
  }

  public void setListener(OnClickTypeListener listener) {
    this.clickListener = listener;
  }

  protected int[] getSize() {
    // Default is null; BannerAdView overrides it with the scaled INFO size its onMeasure depends
    // on.
    return null;
  }

  @Override public void onFailure(String className, String message, Exception e) {
  }

  @Override public void onStart() {

  }

  public void loadAds(Context ctx, String placementId, int adCount) {
    // These are stored before the request so that focus and pager reloads repeat the same
    // placement and count. One impression entry is built, and this view is passed as the callback,
    // with the request tagged by getAdType's value.
    this.placementId = placementId;
    this.adCount = adCount;
    RequestBean request =
        new RequestBean.DataBuilder(ctx)
            .addImpression(placementId, adCount)
            .build();
    RequestManager.getInstance().request(ctx, "http://r.adsdk.example/sdk?pf=android&sv=android_v1.0",
        request, getAdType().getValue(), this);
  }

  protected abstract EAdsType getAdType();

  protected void reportImpression(String pos, Sdk.Response.ImpressionAd impressionAd) {
    // The impression's sequence number is appended to pos as a seqs parameter before the exposure
    // is reported under this view's placementId.
    RequestManager.getInstance().reportExposure(context, placementId,
        pos + "&seqs=" + impressionAd.getImpressionSeqNo(), impressionAd);
  }

  private boolean firstWindowFocus = true;
  private long lastRefreshTime;
  private static final long REFRESH_INTERVAL_MS = 5 * 1000L;
  protected OnAdFailListener adFailListener;

  public interface OnAdFailListener {
    void onAdFail(boolean isShown);
  }

  public void setOnAdFailListener(OnAdFailListener listener) {
    this.adFailListener = listener;
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    Logger.log("adsView hasFocus " + hasFocus);
    long curTime = System.currentTimeMillis();
    // A reload needs an earlier focus gain and more than 5 s since the last refresh. First focus
    // at t=0 records 0; a regain at 3000 ms does nothing; one at 7000 ms reloads and records 7000.
    // Losing focus never reloads.
    if (hasFocus && !firstWindowFocus && curTime - lastRefreshTime > REFRESH_INTERVAL_MS) {
      loadAds(context, placementId, adCount);
      lastRefreshTime = curTime;
    }
    // The first focus comes with the first load, so the interval counts from it.
    if (hasFocus && firstWindowFocus) {
      firstWindowFocus = false;
      lastRefreshTime = curTime;
    }
    super.onWindowFocusChanged(hasFocus);
  }

  public void onClose() {
  }

  @Override public void onClick(View v) {
    // The onClose hook runs before the listener, so a subclass such as the pager stops auto-scroll
    // first. With no listener, only the hook runs and all other clicks are dropped.
    if (v.equals(closeButton)) {
      onClose();
      if (null != clickListener)
        clickListener.onClose();
    } else {
      if (null != clickListener) {
        try {
          // Only a view whose id matches the plugin's download id counts as DOWNLOAD; every other
          // click is DETAIL. A failed id lookup sends no event.
          if (v.getId() == LoadPluginUtil.getIdByName(v.getContext(), "mjsdk_app_download_id",
                  LoadPluginUtil.getDefaultCorePlugin(v.getContext()))) {
            clickListener.onClick(v, EClickType.DOWNLOAD);
          } else {
            clickListener.onClick(v, EClickType.DETAIL);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

      }
    }
  }
}

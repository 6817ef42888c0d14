/*
 * A banner ad pager that stays hidden while a request runs and when it fails, and shows itself
 * when a response arrives. When the response holds ads, the view adds itself to the Activity's
 * window at banner size and installs an AdsPagerAdapter over those ads. The value from setGravity
 * places the window vertically and is always combined with horizontal centring. onClose takes it
 * out of the window again.
 */
package com.wellatra.mjsdk.view.banner;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.WindowManager;

import com.wellatra.mjsdk.Sdk;
import com.wellatra.mjsdk.utils.Logger;
import com.wellatra.mjsdk.view.AdSizeHelper;
import com.wellatra.mjsdk.view.EAdsType;
import com.wellatra.mjsdk.view.adapter.AdsPagerAdapter;
import com.wellatra.mjsdk.view.base.AdsPagerView;

import java.util.List;

/**
 * 该类代表一个BannerView，即广告条
 * 
 */
public class BannerView extends AdsPagerView<Sdk.Response> {
  /**
   * Only read by addToWindow. setGravity stores it without calling super, so it does not change
   * this view's own layout gravity.
   */
  private int gravity = Gravity.TOP;

  /**
   * 构造一个广告条 默认位居于顶部，水平居中
   */
  public BannerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

  }

  public BannerView(Context context) {
    this(context, null);
  }

  public BannerView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  @Override
  public void onStart() {
    setVisibility(GONE);
  }

  @Override
  public void onSuccess(String requestSeq, Sdk.Response rsp) {
    // A non-null response with an empty ad list leaves the view visible, but no adapter is set.
    if (null != rsp) {
      setVisibility(VISIBLE);
      List items = rsp.getImpAdsList();
      if (items.size() > 0) {
        // The view is attached to the window before the adapter is installed.
        addToWindow();
        AdsPagerAdapter adapter = new AdsPagerAdapter(context, items, rsp.getShowUrl(), placementId);
        setAdapter(adapter);
      }
    } else {
      setVisibility(GONE);
    }
  }

  @Override
  public void onFailure(String requestSeq, String cause, Exception ex) {
    setVisibility(GONE);
  }

  @Override
  public void setGravity(int gravity) {
    this.gravity = gravity;
  }

  /**
   * 添加到Activity的Window中
   */
  private void addToWindow() {
    // Adds the view only when it is not already attached. The context must be an Activity: the
    // cast is inside the try, so a failed cast or add is silently ignored.
    if (context != null && getParent() == null) {
      onClose();
      WindowManager.LayoutParams params = new WindowManager.LayoutParams();

      int[] size = AdSizeHelper.getScaledSize(context, EAdsType.BANNER);
      params.width = size[0];
      params.height = size[1];
      params.gravity = gravity | Gravity.CENTER_HORIZONTAL;
      // The window takes no focus, touches outside it go to the windows behind, and it still gets
      // told about outside touches.
      params.flags =
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
              | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

      try {
        ((Activity) context).getWindowManager().addView(this, params);
      } catch (Throwable e) {
        // ignored
      }
    }
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    Logger.log(getClass().getName() + " onSaveInstanceState");
    return super.onSaveInstanceState();
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    Logger.log(getClass().getName() + " onRestoreInstanceState");
    super.onRestoreInstanceState(state);
  }

  @Override
  protected EAdsType getAdType() {
    return EAdsType.BANNER;
  }

  /**
   * Events are ignored for banners.
   */
  @Override
  protected void handleEvent(int event, Bundle params) {}

  @Override
  public void onClose() {
    try {
      // Removal happens only while the view is attached. removeViewImmediate detaches it at once,
      // and any exception is swallowed.
      if (context != null && getParent() != null) {
        super.onClose();
        ((Activity) context).getWindowManager().removeViewImmediate(this);
      }
    } catch (Exception e) {}
  }
}

/*
 * The base item view for an insert ad. It is a RelativeLayout whose children are built when
 * setupView is called with the parent it will sit in. buildView is the extension point that
 * subclasses override. Here it only adds an image at the full root width with a 4:3 aspect,
 * stretched with FIT_XY, showing a default drawable loaded from the core plugin. Sizes come from
 * the width of the given parent's grandparent and fall back to the screen width.
 */
package com.wellatra.mjsdk.view.banner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatra.mjsdk.plugin.LoadPluginUtil;
import com.wellatra.mjsdk.plugin.Plugin;
import com.wellatra.mjsdk.utils.ScreenUtil;

/**
 * 插屏的基础样式 布局使用了相对布局形式，图片固定在左侧
 * 
 */
public class BannerInsertItemView extends RelativeLayout {

  protected ImageView imageAdv;

  protected TextView tvTitle;

  protected TextView tvDesc;

  protected float scale = 1f;

  public BannerInsertItemView(Context context) {
    super(context);
  }

  /**
   * Resolves a named id through the default core plugin. It throws when the lookup fails, and each
   * caller catches that.
   */
  protected int getResId(Context context, String resId) throws Exception {
    Plugin pluginName = LoadPluginUtil.getDefaultCorePlugin(context);
    return LoadPluginUtil.getIdByName(context, resId, pluginName);
  }

  public void setupView(Context context, ViewGroup parent) {
    buildView(context, parent);
  }

  protected void buildView(Context context, ViewGroup parent) {
    addImageView(context, parent);
  }

  // 添加图片并设置默认图片
  protected void addImageView(Context context, ViewGroup parent) {
    imageAdv = new ImageView(context);
    try {
      // If this fails the image keeps no id, and subclass layout rules that refer to this id
      // cannot find it.
      imageAdv.setId(getResId(context, "mjsdk_app_image_id"));
    } catch (Exception e) {
      e.printStackTrace();
    }
    int[] size = getImageSize(parent);
    LayoutParams imageParam = new LayoutParams(size[0], size[1]);
    imageAdv.setScaleType(ImageView.ScaleType.FIT_XY);

    try {
      Plugin pluginName = LoadPluginUtil.getDefaultCorePlugin(context);
      imageAdv.setImageDrawable(LoadPluginUtil.getPluginLoader(context, pluginName)
          .getDrawableByName(context, "wellatra_sdk_insert_default_image", pluginName));
    } catch (Exception e) {

      e.printStackTrace();

    }

    addView(imageAdv, imageParam);
  }

  protected int[] getImageSize(ViewGroup parent) {
    int[] size = new int[2];
    int width = getFractionWidth(parent, 1f);
    size[0] = width;
    // The height is three quarters of the width: a width of 720 gives 540.
    size[1] = (int) ((width * 3) / 4f);
    return size;
  }

  protected int getScaledSize(float x) {
    // Uses this view's own parent as the root, so it can only be called once the view is attached.
    // With no parent it throws NullPointerException.
    return scaleSize((ViewGroup) getParent(), x);
  }

  protected int scaleSize(ViewGroup root, float x) {
    int rootWidth = ((View) root.getParent().getParent()).getWidth();
    if (rootWidth > 0) {
      // Scales design units from a 720-wide baseline: x = 45 at a root width of 1080 gives 67.
      return (int) (x * rootWidth / 720f);
    }
    // The root width is 0 before layout, so the screen width is used instead.
    return (int) (x * ScreenUtil.getScreenWidth(root.getContext()) / 720f);
  }

  protected int getFractionWidth(ViewGroup root, float fraction) {
    int rootWidth = ((View) root.getParent().getParent()).getWidth();

    if (rootWidth > 0) {
      // For example, a fraction of 0.375 on a root width of 720 gives 270.
      return (int) (fraction * rootWidth);
    }
    return (int) (fraction * ScreenUtil.getScreenWidth(root.getContext()));
  }

  public ImageView getImageAdv() {
    return imageAdv;
  }

  public TextView getmTvTitle() {
    return tvTitle;
  }

  public TextView getmTvDesc() {
    return tvDesc;
  }

}

/*
 * Extends the base insert item with a vertical text column to the right of a smaller image. The
 * image is 0.375 of the root width with a 4:3 aspect and uses a different default icon. The title
 * and description go into the column through addTitle and addDesc. These are hooks that subclasses
 * override to change margins, or to add more views after the column is built.
 */
package com.wellatra.mjsdk.view.banner;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatra.mjsdk.plugin.LoadPluginUtil;
import com.wellatra.mjsdk.plugin.Plugin;
import com.wellatra.mjsdk.utils.ScreenUtil;

/**
 * 带有标题和描述的布局
 */
public class BannerInsertItemViewWithWords extends BannerInsertItemView {

  protected LinearLayout textLayout;

  public BannerInsertItemViewWithWords(Context context) throws Exception {
    super(context);
  }

  /**
   * The order is padding, then the image from super.buildView, then the text column. The column's
   * layout rules refer to the image id, so the image must exist first.
   */
  @Override
  protected void buildView(Context context, ViewGroup parent) {
    /**
     * 内边距
     */

    setPadding(ScreenUtil.dp2px(context, getScaledSize(5.5f)), ScreenUtil.dp2px(context, getScaledSize(5.5f)),
        ScreenUtil.dp2px(context, getScaledSize(5.5f)), ScreenUtil.dp2px(context, getScaledSize(5.5f)));
    super.buildView(context, parent);
    textLayout = new LinearLayout(context);
    addTextLayout(context, parent, textLayout);
  }

  @Override
  protected void addImageView(Context context, ViewGroup parent) {
    super.addImageView(context, parent);
    // 图片右边距
    ((LayoutParams) imageAdv.getLayoutParams()).rightMargin = ScreenUtil.dp2px(context, getScaledSize(8));

    // Runs after super has set the base default image, so this icon replaces it. If loading fails,
    // the base image stays.
    try {
      Plugin pluginName = LoadPluginUtil.getDefaultCorePlugin(context);
      imageAdv.setImageDrawable(LoadPluginUtil.getPluginLoader(context, pluginName)
          .getDrawableByName(context, "wellatra_sdk_insert_banner_default_icon", pluginName));
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  @Override
  protected int[] getImageSize(ViewGroup parent) {
    int[] size = new int[2];
    // A root width of 720 gives 270 wide and 202 high, since 270 × 3 / 4 = 202.5 is truncated.
    int width = getFractionWidth(parent, 0.375f);
    size[0] = width;
    size[1] = (int) ((width * 3) / 4f);
    return size;
  }

  // 标题和描述的布局，位于图片右侧
  protected void addTextLayout(Context context, ViewGroup parent, LinearLayout textLayout) {
    textLayout.setOrientation(LinearLayout.VERTICAL);
    textLayout.setGravity(Gravity.CENTER_VERTICAL);
    // MATCH_PARENT together with RIGHT_OF, ALIGN_TOP and ALIGN_BOTTOM limits the column to the
    // space right of the image and to the image's height.
    LayoutParams layoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    try {
      layoutParam.addRule(RelativeLayout.RIGHT_OF, getResId(context, "mjsdk_app_image_id"));
      layoutParam.addRule(RelativeLayout.ALIGN_TOP, getResId(context, "mjsdk_app_image_id"));
      layoutParam.addRule(RelativeLayout.ALIGN_BOTTOM, getResId(context, "mjsdk_app_image_id"));
    } catch (Exception e) {
      // If the id lookup fails the rules are left out, and the column fills the whole item over
      // the image.
      e.printStackTrace();
    }
    addView(textLayout, layoutParam);

    // The title is added before the description, which sets their top-to-bottom order in the
    // vertical column.
    addTitleView(context, textLayout);
    addDescView(context, textLayout);

  }

  private void addTitleView(Context context, ViewGroup layout) {
    tvTitle = new TextView(context);
    tvTitle.setTextColor(Color.BLACK);
    tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
    tvTitle.setSingleLine();
    tvTitle.setGravity(Gravity.CENTER_VERTICAL);
    // With no font padding and zero padding, the title is only as tall as its text.
    tvTitle.setIncludeFontPadding(false);
    tvTitle.setPadding(0, 0, 0, 0);
    tvTitle.setEllipsize(TextUtils.TruncateAt.END);
    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    addTitle(layout, param);
  }

  protected void addTitle(ViewGroup layout, LinearLayout.LayoutParams param) {
    // Each margin is first scaled from 720-wide design units, then converted from dp to pixels.
    param.bottomMargin = ScreenUtil.dp2px(getContext(), getScaledSize(2.5f));
    param.topMargin = ScreenUtil.dp2px(getContext(), getScaledSize(5f));
    layout.addView(tvTitle, param);
  }

  private void addDescView(Context context, ViewGroup layout) {
    tvDesc = new TextView(context);
    tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.5f);
    tvDesc.setTextColor(Color.parseColor("#868686"));
    tvDesc.setLineSpacing(ScreenUtil.dp2px(getContext(), getScaledSize(2f)), 1);
    tvDesc.setMaxLines(2);
    // setLines(2) keeps the description two lines tall even for short text, and setMaxEms(12) caps
    // its width.
    tvDesc.setLines(2);
    tvDesc.setMaxEms(12);
    tvDesc.setEllipsize(TextUtils.TruncateAt.END);
    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    addDesc(layout, param);
  }

  protected void addDesc(ViewGroup layout, LinearLayout.LayoutParams param) {
    param.setMargins(0, 0, 0, ScreenUtil.dp2px(getContext(), getScaledSize(5f)));// 底部边距
    layout.addView(tvDesc, param);
  }

}

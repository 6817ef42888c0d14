/*
 * Extends the title and description layout with a green "share now" button at the end of the text
 * column. A click on the button is forwarded to the listener set through setOnAdClickListener, and
 * a click with no listener is ignored. The whole item shows the pressed state of its children and
 * keeps focus away from them.
 */
package com.wellatra.mjsdk.view.banner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.wellatra.mjsdk.interfaces.OnViewClickListener;
import com.wellatra.mjsdk.plugin.LoadPluginUtil;
import com.wellatra.mjsdk.view.base.MJShapeDrawable;

/**
 * 带有“立即分享”按钮的布局
 * 
 */
public class BannerInsertItemViewWithBtn extends BannerInsertItemViewWithWords {

  protected Button btnShare;

  private OnViewClickListener adClickListener;

  public BannerInsertItemViewWithBtn(Context context) throws Exception {
    super(context);
  }

  /**
   * 移除标题的顶层边距
   */
  @Override
  protected void addTitle(ViewGroup parent, LinearLayout.LayoutParams titleParam) {
    super.addTitle(parent, titleParam);
    // The params object is the one now held by the title, so zeroing it after super.addTitle still
    // takes effect at the next layout.
    titleParam.topMargin = 0;
  }

  @Override
  protected void addTextLayout(Context context, ViewGroup parent, LinearLayout textLayout) {
    super.addTextLayout(context, parent, textLayout);

    // The button is added after the title and description, so it is the last child of the vertical
    // text column.
    addShareButton(context, textLayout, parent);
  }

  private void addShareButton(Context context, ViewGroup layout, ViewGroup parent) {
    Button button = new Button(context);
    btnShare = button;
    try {
      button.setId(LoadPluginUtil.getIdByName(context, "mjsdk_app_download_id",
          LoadPluginUtil.getDefaultCorePlugin(context)));
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The width is 0.234375 of the root width (168 at 720). The height is 45 design units scaled
    // to the root width.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getFractionWidth(parent, 0.234375f), getScaledSize(45));
    button.setLayoutParams(params);
    button.setTextColor(Color.WHITE);
    button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.5f);

    StateListDrawable drawable = new StateListDrawable();
    // Order matters: the empty state set matches every state, so the pressed state must be added
    // before it or it would never be chosen.
    drawable.addState(new int[] {android.R.attr.state_pressed}, new MJShapeDrawable(getScaledSize(8),
        "#418800", MJShapeDrawable.Type.DEFAULT));
    drawable.addState(new int[] {}, new MJShapeDrawable(getScaledSize(8), "#62d300", MJShapeDrawable.Type.DEFAULT));
    button.setBackgroundDrawable(drawable);

    button.setText("立即分享");
    button.setPadding(0, 0, 0, 0);

    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    // Added with the params set above, not with the params assigned just before this line.
    layout.addView(button);
    setBackgroundColor(Color.parseColor("#fffffa"));
    // The item shows pressed while the button is pressed, and the item keeps focus instead of the
    // button.
    this.setAddStatesFromChildren(true);
    this.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

    button.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (null != adClickListener) {
          adClickListener.onViewClick(v);
        }
      }
    });
  }

  public Button getmBtnShare() {
    return btnShare;
  }

  public void setOnAdClickListener(OnViewClickListener listener) {
    this.adClickListener = listener;
  }
}

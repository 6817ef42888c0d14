/*
 * Builds a coupon dialog with a header (title image, close button and a content area that
 * subclasses fill), then a goods title strip and a row of two goods views over a gradient bar.
 * initView creates every view, hands the empty content area to fillContent, and ends with
 * setContentView. Afterwards, getContentContainer and viewStack let subclasses swap views inside
 * that area. bindGoodsList fills the two goods views from server data and wires their clicks to an
 * in-app web page or a click report. Drawables and view ids come from the core plugin by name, and
 * each lookup failure is only printed, so that part simply lacks its image or id.
 */
package com.wellatra.mjsdk.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.wellatra.mjsdk.base.BaseDialog;
import com.wellatra.mjsdk.plugin.LoadPluginUtil;
import com.wellatra.mjsdk.request.dispatch.RequestManager;
import com.wellatra.mjsdk.request.responseBean.TicketBean;
import com.wellatra.mjsdk.utils.ScreenUtil;
import com.wellatra.mjsdk.utils.SettingUtil;
import com.wellatra.mjsdk.view.shareview.GoodsView;

import java.util.List;
import java.util.Stack;

/***
 * 基础领券弹框
 */
public abstract class AdShareBaseDialog extends BaseDialog {
    /**
     * The two goods views filled by bindGoodsList, left and right in the bottom row.
     */
    private GoodsView goodsView1;
    private GoodsView goodsView2;
    private ImageView goodsTitleIcon;
    private ImageView titleImage;
    /**
     * Area under the title image where subclasses place their current content view; see
     * getContentContainer.
     */
    private RelativeLayout contentLayout;
    /**
     * Views shown in the content area, with the current one on top; created in initView and
     * managed by subclasses.
     */
    protected Stack<View> viewStack;

    public AdShareBaseDialog(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        // Created first so the stack already exists when fillContent below hands the content area
        // to the subclass.
        viewStack = new Stack<>();

        widthRatio = 0.8f;
        alpha = 1;
        // A touch outside the window does not cancel the dialog; the close button dismisses it.
        setCanceledOnTouchOutside(false);
        LinearLayout root = new LinearLayout(context);
        root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout headTitleContainer = new RelativeLayout(context);
        headTitleContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        try {
            // Each plugin lookup has its own try so one missing resource leaves only that view
            // without its drawable while the layout still builds.
            headTitleContainer.setBackgroundDrawable(LoadPluginUtil.loadMipMapDrawableByName(context, "wellatra_sdk_share_top_bg", LoadPluginUtil.getDefaultCorePlugin(context)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        titleImage = new ImageView(context);
        try {
            // This id is also the anchor for the content area's BELOW rule further down, so the
            // content sits under the title image.
            titleImage.setId(LoadPluginUtil.getIdByName(context, "mjsdk_app_image_id", LoadPluginUtil.getDefaultCorePlugin(context)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Leaves 20 dp above and below the title image inside the header.
        titleParams.setMargins(0, ScreenUtil.dp2px(context, 20), 0, ScreenUtil.dp2px(context, 20));
        titleImage.setLayoutParams(titleParams);
        titleImage.setScaleType(ImageView.ScaleType.CENTER);
        try {
            titleImage.setImageDrawable(LoadPluginUtil.loadMipMapDrawableByName(context, "wellatra_sdk_share_title", LoadPluginUtil.getDefaultCorePlugin(context)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageButton closeButton = new ImageButton(context);
        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton.setLayoutParams(btnParams);
        // No background, so only the icon shows; the 5 dp padding on each side enlarges the touch
        // area.
        closeButton.setBackgroundDrawable(null);
        int padding = ScreenUtil.dp2px(context, 5);
        closeButton.setPadding(padding, padding, padding, padding);
        closeButton.setScaleType(ImageView.ScaleType.CENTER);

        try {
            closeButton.setImageDrawable(LoadPluginUtil.loadMipMapDrawableByName(context, "wellatra_sdk_share_close_btn", LoadPluginUtil.getDefaultCorePlugin(context)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guard keeps dismiss from running on a dialog that is not on screen.
                if (isShowing()) {
                    dismiss();
                }
            }
        });
        headTitleContainer.addView(titleImage);
        headTitleContainer.addView(closeButton);

        contentLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams contentParam = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        try {
            // Looks up the same id given to titleImage, placing the content area below it inside
            // the header's RelativeLayout.
            contentParam.addRule(RelativeLayout.BELOW, LoadPluginUtil.getIdByName(context, "mjsdk_app_image_id", LoadPluginUtil.getDefaultCorePlugin(context)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        contentLayout.setLayoutParams(contentParam);
        // The subclass fills the content area before it is attached to the header.
        fillContent(contentLayout);
        headTitleContainer.addView(contentLayout);

        goodsTitleIcon = new ImageView(context);
        LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        goodsTitleIcon.setLayoutParams(lineLayoutParams);
        goodsTitleIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        try {
            goodsTitleIcon.setImageDrawable(LoadPluginUtil.loadMipMapDrawableByName(context, "wellatra_sdk_share_goods_title_icon", LoadPluginUtil.getDefaultCorePlugin(context)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        RelativeLayout downloadContainer = new RelativeLayout(context);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        downloadContainer.setLayoutParams(linearParams);

        LinearLayout goodsInfoContainer = new LinearLayout(context);
        // Declared outside the try so the ALIGN_BOTTOM rule below can use it; if the lookup throws
        // it stays 0.
        int goodsViewId = 0;
        try {
            goodsViewId = LoadPluginUtil.getIdByName(context, "mjsdk_app_download_id", LoadPluginUtil.getDefaultCorePlugin(context));
            goodsInfoContainer.setId(goodsViewId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RelativeLayout.LayoutParams goodsContainerParam = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        goodsInfoContainer.setOrientation(LinearLayout.HORIZONTAL);
        goodsInfoContainer.setLayoutParams(goodsContainerParam);
        try {
            goodsInfoContainer.setBackgroundDrawable(LoadPluginUtil.loadMipMapDrawableByName(context, "wellatra_sdk_share_bottom_bg", LoadPluginUtil.getDefaultCorePlugin(context)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fixed name and price strings are passed to createGoodsView; images and click handling
        // come later from bindGoodsList.
        goodsView1 = createGoodsView("福建黑叶荔枝2斤", "29.9", 0);
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Width 0 with weight 1 on both goods views splits the row into two equal halves.
        layoutParams1.weight = 1;
        layoutParams1.gravity = Gravity.CENTER;
        goodsView1.setLayoutParams(layoutParams1);
        goodsInfoContainer.addView(goodsView1);

        goodsView2 = createGoodsView("泰国进口椰青2个装", "18.0", 0);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.weight = 1;
        layoutParams2.gravity = Gravity.CENTER;
        goodsView2.setLayoutParams(layoutParams2);
        goodsInfoContainer.addView(goodsView2);
        downloadContainer.addView(goodsInfoContainer);


        LinearLayout progressBarContainer = new LinearLayout(context);
        progressBarContainer.setOrientation(LinearLayout.HORIZONTAL);
        // With weightSum 688 and the bar's weight 438, the bar takes 438/688 of the row, about 64%
        // of its width, centred horizontally.
        progressBarContainer.setWeightSum(688);
        progressBarContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        View progressBar = new View(context);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(0, ScreenUtil.dp2px(context, 4));
        progressParams.weight = 438;
        // Left-to-right gradient between the two colours, drawn as the background of the 4 dp tall
        // bar.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.parseColor("#ff004b"), Color.parseColor("#ff8e00")});
        progressBar.setBackgroundDrawable(gradientDrawable);
        progressBarContainer.addView(progressBar, progressParams);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Lays the bar over the bottom edge of the goods row by aligning both bottoms.
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, goodsViewId);
        downloadContainer.addView(progressBarContainer, layoutParams);

        // This order fixes the vertical stack: header with content, goods title strip, then the
        // goods row with its bar.
        root.addView(headTitleContainer);
        root.addView(goodsTitleIcon);
        root.addView(downloadContainer);

        setContentView(root);
    }

    /**
     * Returns the content area built in initView, where subclasses add and remove views.
     */
    protected ViewGroup getContentContainer() {
        return contentLayout;
    }

    /**
     * 父布局头部内容填充
     */
    protected abstract void fillContent(ViewGroup content);

    /**
     * Hook for building each goods view; the base version returns a plain GoodsView on the
     * dialog's context.
     */
    protected GoodsView createGoodsView(String text, String price, int imageResId) {
        return new GoodsView(context);
    }

    /**
     * Needs at least two items: null or a shorter list leaves both views as they are, and items
     * after the second are ignored. For example, three items bind items 0 and 1 only.
     */
    public void bindGoodsList(List<TicketBean.GoodsInfoBean> goods) {
        if (goods == null || goods.size() < 2) {
            return;
        }
        bindGoodsView(goodsView1, goods.get(0));
        bindGoodsView(goodsView2, goods.get(1));
    }

    private void bindGoodsView(final GoodsView view, final TicketBean.GoodsInfoBean goodsInfo) {
        view.loadImage(goodsInfo.getImage_url());
        // A click handler is set only when there is a click URL and the coupon click setting
        // allows it; otherwise the view just shows its image.
        if (!TextUtils.isEmpty(goodsInfo.getClick_url()) && SettingUtil.getInstance(context).isCouponAdvClickable()) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // TYPE_INFO opens the URL in AdWebViewActivity under the REDIRECT_URI extra;
                    // any other type reports the click instead.
                    if (goodsInfo.getClick_type() == TicketBean.GoodsInfoBean.TYPE_INFO) {
                        Intent intent = new Intent(context, AdWebViewActivity.class);
                        intent.putExtra("REDIRECT_URI", goodsInfo.getClick_url());
                        context.startActivity(intent);
                    } else {
                        // Disabling the view first stops further clicks, so each view reports its
                        // click once.
                        view.setEnabled(false);
                        RequestManager.getInstance().reportClick(goodsInfo.getClick_url());
                    }
                }
            });
        }
    }
}

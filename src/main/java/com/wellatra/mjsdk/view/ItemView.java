/*
 * Builds one row of an information-feed ad list in code. The row has a rounded icon at the left, a
 * column with a title and a one-line subtitle to its right, and an initially hidden download
 * button at the far right. View ids come from the core plugin's resources through LoadPluginUtil,
 * and a failed lookup is printed and skipped. bindAd parses an ad's JSON elements, sets the texts
 * at once and loads the icon asynchronously, reporting the row position to an
 * ImageLoadFinishListener when the icon arrives.
 */
package com.wellatra.mjsdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatra.mjsdk.Sdk;
import com.wellatra.mjsdk.annotations.JsonElement;
import com.wellatra.mjsdk.interfaces.OnViewClickListener;
import com.wellatra.mjsdk.plugin.LoadPluginUtil;
import com.wellatra.mjsdk.request.BitmapCache;
import com.wellatra.mjsdk.request.callback2.ResultCallback;
import com.wellatra.mjsdk.request.requestBean.BeanDao;
import com.wellatra.mjsdk.request.requestBean.ShareInfoResolver;
import com.wellatra.mjsdk.utils.JsonUtil;
import com.wellatra.mjsdk.utils.ScreenUtil;
import com.wellatra.mjsdk.view.roundedimageview.RoundedImageView;

/**
 * 描  述：用于展示信息流广告
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class ItemView extends RelativeLayout implements View.OnClickListener {

    private String adId = "";

    private TextView titleView, subtitleView;

    /**
     * 用于展示广告列表广告图片
     */
    private RoundedImageView iconView;

    private OnViewClickListener clickListener;

    private Context context;

    public ItemView(Context context) throws Exception {
        super(context);
        initViews(context);
        // The field is set only after initViews returns, which is why initViews uses its own
        // parameter; setAdsDownloadButtonVisible and bindAd read the field later.
        this.context = context;
    }

    /**
     * 图片大小
     */
    private int iconSize;

    private void initViews(Context context) throws Exception {
        this.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
        iconView = new RoundedImageView(context);
        try {
            // The text column below is placed RIGHT_OF this same id, so that rule only works if
            // the icon carries it.
            iconView.setId(LoadPluginUtil.getIdByName(context, "mjsdk_app_icon_id", LoadPluginUtil.getDefaultCorePlugin(context)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        iconView.setCornerRadius(5);
        try {
            // Default logo shown until bindAd's bitmap arrives; if the lookup fails, the icon
            // stays empty.
            iconView.setImageDrawable(LoadPluginUtil.getPluginLoader(context, LoadPluginUtil.getDefaultCorePlugin(context)).getDrawableByName(context, "wellatra_sdk_logo_default_icon", LoadPluginUtil.getDefaultCorePlugin(context)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starting icon size in pixels, used by setIconBitmap until the first layout replaces it
        // with the measured width.
        iconSize = ScreenUtil.dp2px(context, 40);
        RelativeLayout.LayoutParams iconLayout = new RelativeLayout.LayoutParams(iconSize, iconSize);
        iconLayout.addRule(RelativeLayout.CENTER_VERTICAL);
        // This 20, like the button's right padding, is raw pixels, unlike the dp-converted sizes.
        iconLayout.setMargins(20, 0, 0, 0);
        this.addView(iconView, iconLayout);

        iconView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the width is read only once;
                // removeGlobalOnLayoutListener is the older name of removeOnGlobalLayoutListener.
                iconView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                iconSize = iconView.getMeasuredWidth();
            }
        });

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.setMargins(ScreenUtil.dp2px(context, 10), 0, 0, 0);
        linearLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        try {
            linearLayoutParams.addRule(RelativeLayout.RIGHT_OF, LoadPluginUtil.getIdByName(context, "mjsdk_app_icon_id", LoadPluginUtil.getDefaultCorePlugin(context)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        linearLayout.setLayoutParams(linearLayoutParams);

        titleView = new TextView(context);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTextColor(Color.BLACK);
        // Placeholder texts stay visible until bindAd succeeds.
        titleView.setText("示例商城");
        linearLayout.addView(titleView, titleParams);

        subtitleView = new TextView(context);
        RelativeLayout.LayoutParams subtitleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        subtitleView.setTextColor(Color.parseColor("#878787"));
        // The subtitle is cut to one line of at most 20 ems, ending with an ellipsis.
        subtitleView.setMaxEms(20);
        subtitleView.setMaxLines(1);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setText("示例商城xxxxxxx");
        linearLayout.addView(subtitleView, subtitleParams);

        addView(linearLayout);

        ImageView btn = new ImageView(context);
        try {
            btn.setId(LoadPluginUtil.getIdByName(context, "mjsdk_app_download_id", LoadPluginUtil.getDefaultCorePlugin(context)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        RelativeLayout.LayoutParams btnparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnparams.addRule(RelativeLayout.CENTER_VERTICAL);
        btn.setPadding(0, 0, 20, 0);
        addView(btn, btnparams);

        this.setBackgroundColor(Color.parseColor("#fffffa"));

        // Only this button gets the listener, so taps elsewhere on the row never reach
        // clickListener.
        btn.setClickable(true);
        btn.setOnClickListener(this);
        // INVISIBLE, unlike GONE, keeps the button's space in the layout;
        // setAdsDownloadButtonVisible can show it later.
        btn.setVisibility(View.INVISIBLE);

    }

    public void setClickListener(OnViewClickListener clickListener) {
        this.clickListener = clickListener;
    }

    // Expects a View visibility constant such as View.VISIBLE; finds the button again by its
    // plugin id and does nothing if the id or the view is not found.
    public void setAdsDownloadButtonVisible(int visible) {
        View view = null;
        try {
            view = findViewById(LoadPluginUtil.getIdByName(context, "mjsdk_app_download_id", LoadPluginUtil.getDefaultCorePlugin(context)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (view != null) {
            view.setVisibility(visible);
        }
    }

    public void setADID(String adId) {
        this.adId = adId;
    }

    @Override
    public void onClick(View v) {
        // Without a listener the click is dropped.
        if (clickListener != null) {
            clickListener.onViewClick(v);
        }
    }

    public void bindAd(Sdk.Response.ImpressionAd recommendAd, String template, final int position) {
        if (recommendAd == null) {
            return;
        }
        recommendAd.getBannerAds();
        BeanDao dao = null;
        try {
            // A JSON error is printed and leaves dao null, so the method returns below without
            // touching the views.
            dao = JsonUtil.fromJson(BeanDao.class, recommendAd.getBannerAds().getElements());
        } catch (JsonElement.JsonNotInvalidException e) {
            e.printStackTrace();
        }
        if (null == dao) return;
        ShareInfoResolver resolver = new ShareInfoResolver(dao);
        // The icon loads asynchronously while the texts below are set straight away, so the title
        // can appear before the image.
        BitmapCache.getInstance().loadBitmap(context, resolver.getIconOrImage(), new ResultCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String responseString, Object meta) {
                // Only a Bitmap result updates the icon and notifies the listener with the
                // position given to bindAd; a failure leaves the earlier or default icon.
                if (meta instanceof Bitmap) {
                    if (ItemView.this.iconView != null) {
                        setIconBitmap((Bitmap) meta);
                        if (imageLoadListener != null) {
                            imageLoadListener.onImageLoadFinish(position);
                        }
                    }
                }
            }

            @Override
            public void onFailure(String responseString, String message, Exception e) {

            }
        });
        titleView.setText(resolver.getTitle());
        subtitleView.setText(resolver.getDesc());
    }

    private void setIconBitmap(Bitmap resource) {
        // A bitmap at least as wide as the icon is shrunk to fit whole; a narrower one is enlarged
        // and cropped to fill it. With iconSize 120, a 200-wide image fits inside and an 80-wide
        // one is cropped.
        if (resource.getWidth() >= iconSize) {
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        iconView.setImageBitmap(resource);
    }

    private ImageLoadFinishListener imageLoadListener;
    public void setImageLoadFinishListener(ImageLoadFinishListener listener){
        this.imageLoadListener = listener;
    }
    // Called with the position passed to bindAd once that row's icon bitmap has been set.
    public interface ImageLoadFinishListener{
        void onImageLoadFinish(int position);
    }

}

/*
 * Builds an ad card entirely in code. A grey header holds a rounded icon, a title and a one-line
 * description, and a body holds a longer intro text above a bottom-centred button. initView
 * creates the views and gives them resource ids looked up by name in the core plugin; the relative
 * layout rules refer to those ids. bindAd parses an impression ad's elements into a
 * ShareInfoResolver, fills the texts, and loads the icon through BitmapCache, then reports the
 * page position to an optional listener. The button is hidden at construction, and when shown and
 * clicked it opens ShareActivity with data from the bound ad.
 */
package com.wellatra.mjsdk.view.insert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatra.mjsdk.Sdk;
import com.wellatra.mjsdk.annotations.JsonElement;
import com.wellatra.mjsdk.plugin.LoadPluginUtil;
import com.wellatra.mjsdk.request.BitmapCache;
import com.wellatra.mjsdk.request.callback2.ResultCallback;
import com.wellatra.mjsdk.request.requestBean.BeanDao;
import com.wellatra.mjsdk.request.requestBean.ShareInfoResolver;
import com.wellatra.mjsdk.utils.JsonUtil;
import com.wellatra.mjsdk.utils.ScreenUtil;
import com.wellatra.mjsdk.view.base.MJShapeDrawable;
import com.wellatra.mjsdk.view.roundedimageview.RoundedImageView;
import com.wellatra.mjsdk.wx.ShareActivity;

public class InsertPage extends LinearLayout {
    /**
     * Called after a successful icon load with the position given to bindAd, so a pager holding
     * several pages can tell which one finished.
     */
    public interface OnImageLoadFinishListener {
        void onLoadFinished(int position);
    }

    private OnImageLoadFinishListener imageLoadListener;

    private RoundedImageView iconView;
    private TextView nameView;
    private TextView descView;
    private TextView introView;
    private Button downloadButton;
    private ShareInfoResolver bannerBean;
    private Sdk.Response.ImpressionAd.BannerAd bannerAd;
    /**
     * Icon edge in pixels. It starts as 40dp converted to pixels and is replaced by the measured
     * width after the first layout; setIconBitmap compares bitmap widths against it.
     */
    private int iconSize;
    private Context context;
    private String adId = "";

    public InsertPage(Context context) throws Exception {
        this(context, null);
    }

    public InsertPage(Context context, AttributeSet attrs) throws Exception {
        this(context, attrs, 0);
    }

    public InsertPage(Context context, AttributeSet attrs, int defStyleAttr) throws Exception {
        super(context, attrs, defStyleAttr);
        // Set before initView because every id, drawable and dp lookup there reads this field.
        this.context = getContext();
        initView();
    }


    /**
     * Resolves a resource id by name within the default core plugin. Each caller in initView
     * catches and logs a failure, so the view is still built, only without that id or layout rule.
     */
    private int getIdentifier(String name) throws Exception {
        return LoadPluginUtil.getIdByName(context,name, LoadPluginUtil.getDefaultCorePlugin(context));
    }


    private void initView() {
        setOrientation(LinearLayout.VERTICAL);

        RelativeLayout titleContainer = new RelativeLayout(context);
        try {
            titleContainer.setId(getIdentifier("mjsdk_app_insert_container_title_id"));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        RelativeLayout.LayoutParams titleContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        int hMargin = ScreenUtil.dp2px(context, 25);
        int vMargin = ScreenUtil.dp2px(context, 5);
        // The 25dp value is the left padding and the 5dp value the right padding, so the icon sits
        // 25dp in from the left edge.
        titleContainer.setPadding(hMargin, 0, vMargin, 0);
        titleContainer.setGravity(Gravity.CENTER_VERTICAL);
        titleContainer.setLayoutParams(titleContainerParams);
        titleContainer.setBackgroundColor(Color.parseColor("#e6e6e6"));

        iconView = new RoundedImageView(context);
        try {
            iconView.setId(getIdentifier("mjsdk_app_icon_id"));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        iconView.setCornerRadius(5);
        iconSize = ScreenUtil.dp2px(context, 40);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        iconView.setLayoutParams(iconParams);
        try {
            // Default plugin icon, shown until a bitmap loaded by bindAd replaces it; if this
            // lookup fails the icon starts empty.
            iconView.setImageDrawable(LoadPluginUtil.getPluginLoader(context, LoadPluginUtil.getDefaultCorePlugin(context)).getDrawableByName(context, "wellatra_sdk_logo_default_icon", LoadPluginUtil.getDefaultCorePlugin(context)));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        titleContainer.addView(iconView);
        // Replaces the 40dp estimate with the icon's real measured width once, then unregisters
        // itself so later layout passes don't run it again.
        iconView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                iconView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                iconSize = iconView.getMeasuredWidth();
            }
        });

        nameView = new TextView(context);
        try {
            nameView.setId(getIdentifier("mjsdk_app_name_id"));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        nameView.setText("示例商城");
        nameView.setTextColor(Color.BLACK);
        nameView.setPadding(vMargin, 0, 0, 0);
        RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        try {
            // Both rules anchor the title to the icon's id; if the lookup throws, neither rule is
            // added and the title keeps its default position.
            nameParams.addRule(RelativeLayout.RIGHT_OF, getIdentifier("mjsdk_app_icon_id"));
            nameParams.addRule(RelativeLayout.ALIGN_TOP, getIdentifier("mjsdk_app_icon_id"));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        nameView.setLayoutParams(nameParams);
        titleContainer.addView(nameView);

        descView = new TextView(context);
        descView.setPadding(vMargin, 0, 0, 0);
        try {
            descView.setId(getIdentifier("mjsdk_app_des_id"));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        RelativeLayout.LayoutParams descParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        descView.setTextColor(Color.parseColor("#646464"));
        descView.setMaxEms(20);
        descView.setMaxLines(1);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        descView.setText("示例商城xxxxxxx");
        try {
            // Places the description under the title, in the same column to the right of the icon.
            descParams.addRule(RelativeLayout.RIGHT_OF, getIdentifier("mjsdk_app_icon_id"));
            descParams.addRule(RelativeLayout.BELOW, getIdentifier("mjsdk_app_name_id"));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        descView.setLayoutParams(descParams);
        titleContainer.addView(descView);

        RelativeLayout bodyContainer = new RelativeLayout(context);
        RelativeLayout.LayoutParams bodyContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        bodyContainer.setLayoutParams(bodyContainerParams);

        downloadButton = new Button(context);
        try {
            downloadButton.setId(getIdentifier("mjsdk_app_download_id"));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // The width is 300 raw pixels rather than dp, so the button's physical size changes with
        // screen density.
        RelativeLayout.LayoutParams downloadButtonParams = new RelativeLayout.LayoutParams(300, RelativeLayout.LayoutParams.WRAP_CONTENT);
        downloadButtonParams.setMargins(0, 0, 0, ScreenUtil.dp2px(context, 15));
        downloadButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        downloadButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        downloadButton.setLayoutParams(downloadButtonParams);
        downloadButton.setTextColor(Color.WHITE);
        downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        downloadButton.getPaint().setFakeBoldText(true);
        downloadButton.setBackgroundDrawable(new MJShapeDrawable(9, "#62d39d", MJShapeDrawable.Type.DEFAULT));
        downloadButton.setText("我要分享");
        downloadButton.setPadding(0, 5, 0, 5);
        bodyContainer.addView(downloadButton);

        introView = new TextView(context);
        introView.setLineSpacing(10f, 1.1f); //行距
        RelativeLayout.LayoutParams introParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        try {
            introParams.addRule(RelativeLayout.BELOW, getIdentifier("mjsdk_app_insert_container_title_id"));
            // Places the intro above the button so that long text stops short of it instead of
            // running beneath it.
            introParams.addRule(RelativeLayout.ABOVE, getIdentifier("mjsdk_app_download_id"));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // The intro gets 25dp margins on the left, right and bottom, and 10dp (twice the 5dp
        // value) on top.
        introParams.setMargins(hMargin, vMargin * 2, hMargin, hMargin);
        introView.setLayoutParams(introParams);
        introView.setText("示例商城是基于人与人的信任关系，以消费者为中心，注重产品口碑和品质的社会化电商平台。示例商城提供了海量一手正品货源供个人开店者分销，无需囤货，让开店变的零门槛。");
        introView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        introView.setTextColor(Color.parseColor("#878787"));
        bodyContainer.addView(introView);

        // Header and body start at zero height and split the page 8:17 by weight; for example, a
        // 500px-tall page gives the header 160px and the body 340px.
        LayoutParams titleHeightParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        titleHeightParams.weight = 8;
        addView(titleContainer, titleHeightParams);
        LayoutParams bodyHeightParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        bodyHeightParams.weight = 17;
        addView(bodyContainer, bodyHeightParams);

        downloadButton.setOnClickListener(new OnClickListener() {   // 下围裙点击事件。
            @Override
            public void onClick(View v) {
                // Clicks go straight to share, which reads the fields that bindAd fills.
                share();
            }
        });


        // The button starts hidden; callers show it through setAdsDownloadButtonVisible.
        setAdsDownloadButtonVisible(GONE);
    }

    public void setADID(String adID) {
        adId = adID;
    }

    /**
     * Title, description and image come from the parsed elements, while the link comes from the
     * banner's button URL. resID is fixed at -1, and the activity is started from the view's own
     * context.
     */
    private void share() {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra("title", bannerBean.getTitle());
        intent.putExtra("url", bannerAd.getBtnUrl());
        intent.putExtra("content", bannerBean.getDesc());
        intent.putExtra("resID", -1);
        intent.putExtra("imageUrl", bannerBean.getImageOrIcon());
        context.startActivity(intent);
    }


    /**
     * 设置广告下围裙显示隐藏
     * @param visibility
     */
    public void setAdsDownloadButtonVisible(int visibility) {
        // Looks the button up by its plugin id rather than using the downloadButton field. If the
        // lookup throws, view stays null and the visibility is left unchanged.
        View view = null;
        try {
            view = findViewById(getIdentifier("mjsdk_app_download_id"));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (view != null) {
            view.setVisibility(visibility);
        }
    }


    /**
     * 绑定广告
     *
     * @param ad
     * @param position
     */
    public void bindAd(Sdk.Response.ImpressionAd ad, String requestId, final int position) {
        // A null ad leaves the page and its fields exactly as they were.
        if (ad != null) {
            BeanDao bean = null;
            try {
                // A parse exception is logged and bean stays null, so the method returns before
                // changing any field or text.
                bean = JsonUtil.fromJson(BeanDao.class, ad.getBannerAds().getElements());
            } catch (JsonElement.JsonNotInvalidException e1) {
                e1.printStackTrace();
            }
            if (null == bean) {
                return;
            }
            bannerBean = new ShareInfoResolver(bean);
            bannerAd = ad.getBannerAds();
            // The icon loads asynchronously with the icon URL preferred, whereas share prefers the
            // image URL. The texts below are set at once, before the bitmap arrives.
            BitmapCache.getInstance().loadBitmap(context, bannerBean.getIconOrImage(), new ResultCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(String tagUrl, Object resultData) {
                    // A result that is not a Bitmap leaves the icon unchanged, but the listener is
                    // still notified.
                    if (resultData instanceof Bitmap) {
                        Bitmap bitmap = (Bitmap) resultData;
                        setIconBitmap(bitmap);
                    }
                    boolean isHasFocus = false;
                    Context cxt = getContext();
                    if (cxt instanceof Activity) {
                        Activity activity = (Activity) cxt;
                        isHasFocus = activity.hasWindowFocus();
                    } else if (cxt instanceof ContextThemeWrapper) {
                        Context baseC = ((ContextThemeWrapper) cxt).getBaseContext();
                        if (baseC instanceof Activity) {
                            Activity activity = (Activity) baseC;
                            isHasFocus = activity.hasWindowFocus();
                        }
                    }
                    // The listener field is read when the load finishes, so a listener set after
                    // bindAd still receives this position.
                    if (null != imageLoadListener) {
                        imageLoadListener.onLoadFinished(position);
                    }
                }

                @Override
                public void onFailure(String tagUrl, String errorContent, Exception errorData) {

                }
            });
            // Texts are only set after bean parsing succeeds; otherwise the default texts from
            // initView stay in place.
            nameView.setText(bannerBean.getTitle());
            descView.setText(bannerBean.getDesc());

            introView.setText(bannerBean.getContent());
        }
    }

    /**
     * For example, with iconSize at 120px, a 200px-wide bitmap is shown whole with CENTER_INSIDE,
     * while an 80px-wide one is scaled up and cropped with CENTER_CROP.
     */
    private void setIconBitmap(Bitmap bitmap) {
        // 图片不小于图标尺寸时完整显示，否则裁剪填充
        if (bitmap.getWidth() >= iconSize) {
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        iconView.setImageBitmap(bitmap);
    }

    /**
     * 设置图片加载监听
     *
     * @param listener
     */
    public void setImageLoadFinishListener(OnImageLoadFinishListener listener) {
        // Only one listener is held: each call replaces the previous one, and null turns the
        // callback off.
        this.imageLoadListener = listener;
    }
}

/*
 * Builds one ad row for the ad wall: a fixed-size image on the left and, to its right, a vertical
 * column with a logo, a two-line title and an action button. All of it is made in code, with
 * placeholder drawables taken from the core plugin. The constructor records the ad type before
 * init runs, because init reads it to add a share-state icon and a share click handler for WALL_DL
 * rows. bindAd later parses the ad's element JSON, fills the title and loads the main image and
 * logo through BitmapCache. A successful main-image load schedules a delayed exposure report on a
 * background executor.
 */
package com.wellatra.mjsdk.view.adwall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatra.mjsdk.Sdk;
import com.wellatra.mjsdk.annotations.JsonElement;
import com.wellatra.mjsdk.interfaces.OnViewClickListener;
import com.wellatra.mjsdk.plugin.LoadPluginUtil;
import com.wellatra.mjsdk.request.BitmapCache;
import com.wellatra.mjsdk.request.callback2.ResultCallback;
import com.wellatra.mjsdk.request.dispatch.ExecutorManager;
import com.wellatra.mjsdk.request.dispatch.RequestManager;
import com.wellatra.mjsdk.request.requestBean.BeanDao;
import com.wellatra.mjsdk.request.requestBean.ShareInfoResolver;
import com.wellatra.mjsdk.utils.JsonUtil;
import com.wellatra.mjsdk.utils.ScreenUtil;
import com.wellatra.mjsdk.utils.SettingUtil;
import com.wellatra.mjsdk.view.AdSizeHelper;
import com.wellatra.mjsdk.view.EAdsType;
import com.wellatra.mjsdk.view.base.MJShapeDrawable;

public class AdItemView extends RelativeLayout
{

    public AdItemView(Context context, EAdsType adsType)
    {
        super(context);

        // The field initializer has already set adsType to WALL by now; it must be overwritten
        // before init, which chooses the WALL_DL branch from it.
        this.adsType = adsType;

        init(context);
    }

    /**
     * Resolves a view id from its resource name in the default core plugin; throws when the lookup
     * fails, and every caller catches and logs that.
     */
    private int getResId(Context context, String idName) throws Exception
    {
        return LoadPluginUtil.getIdByName(context,
                idName,
                LoadPluginUtil.getDefaultCorePlugin(context));
    }

    private void init(Context context)
    {
        // AbsListView params because the row is handed to a list as an item: full width, height
        // following content.
        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        appImage = new ImageView(context);
        try
        {
            // The layout rules below resolve the same name, so the column and share icon can sit
            // beside the image only when this lookup succeeds.
            appImage.setId(getResId(context, "mjsdk_app_image_id"));
        } catch (Exception e1)
        {
            e1.printStackTrace();
        }

        // size[0] is the image width and size[1] its height; both later drive the logo and button
        // heights.
        int[] size = getSize();

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size[0], size[1]);
        appImage.setLayoutParams(layoutParams);
        // FIT_XY stretches the bitmap to exactly size[0] by size[1], ignoring its aspect ratio.
        appImage.setScaleType(ScaleType.FIT_XY);
        try
        {
            appImage.setImageDrawable(LoadPluginUtil.getPluginLoader(context,
                    LoadPluginUtil.getDefaultCorePlugin(context))
                    .getDrawableByName(context, "wellatra_sdk_share_default_image", LoadPluginUtil.getDefaultCorePlugin(context)));
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        LinearLayout childContainer = new LinearLayout(context);
        int pd = ScreenUtil.dp2px(context, 7.5f);
        childContainer.setPadding(pd, pd, pd, ScreenUtil.dp2px(context, 5));
        RelativeLayout.LayoutParams containerRP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        childContainer.setOrientation(LinearLayout.VERTICAL);
        childContainer.setGravity(13);
        try
        {
            // The column fills the space to the right of the image, starting at the image's top
            // edge.
            containerRP.addRule(RelativeLayout.RIGHT_OF, getResId(context, "mjsdk_app_image_id"));
            containerRP.addRule(RelativeLayout.ALIGN_TOP, getResId(context, "mjsdk_app_image_id"));
        } catch (Exception e1)
        {
            e1.printStackTrace();
        }

        childContainer.setLayoutParams(containerRP);

        //logo 布局
        logoView = new ImageView(context);
        // Logo height scales with the image height: size[1] = 180 gives 50 px, and 360 gives 100
        // px.
        RelativeLayout.LayoutParams imgP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) (size[1] * 50.f / 180));
        logoView.setBackgroundColor(Color.WHITE);

        logoView.setLayoutParams(imgP);
        logoView.setScaleType(ScaleType.CENTER_CROP);

        try
        {
            logoView.setImageDrawable(LoadPluginUtil.getPluginLoader(context,
                    LoadPluginUtil.getDefaultCorePlugin(context))
                    .getDrawableByName(context, "wellatra_sdk_adwall_logo_default_icon", LoadPluginUtil.getDefaultCorePlugin(context)));
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        childContainer.addView(logoView);

        //文字介绍
        titleText = new TextView(context);
        RelativeLayout.LayoutParams textP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleText.setLayoutParams(textP);
        titleText.setText("奢侈啊啊啊啊\n啊啊啊啊啊啊");
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        // Fixing two lines keeps every row the same height even for short titles; bindAd inserts a
        // break so long titles use the second line.
        titleText.setLines(2);
        titleText.setGravity(Gravity.CENTER);
        titleText.setMaxLines(2);
        titleText.setMaxEms(12);
        titleText.setPadding(0, ScreenUtil.dp2px(context, 5), 0, ScreenUtil.dp2px(context, 5));

        childContainer.addView(titleText);

        //下载按钮
        downloadButton = new Button(context);
        try
        {
            downloadButton.setId(getResId(context, "mjsdk_app_download_id"));
        } catch (Exception e1)
        {
            e1.printStackTrace();
        }
        // Button height is 30/180 of the image height, so size[1] = 180 gives a 30 px button.
        RelativeLayout.LayoutParams buttonRP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) (size[1] * 30.f / 180));
        buttonRP.setMargins(0, ScreenUtil.dp2px(context, 5), 0, 0);
        buttonRP.addRule(RelativeLayout.CENTER_IN_PARENT);
        downloadButton.setLayoutParams(buttonRP);
        downloadButton.setTextColor(Color.WHITE);
        downloadButton.setIncludeFontPadding(false);
        // Raw pixel size tied to the button height: a 30 px button gets 25 px text, and font
        // padding is off above so the text fits.
        downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (size[1] * 30.f / 180) - 5);

        MJShapeDrawable drawable = new MJShapeDrawable(ScreenUtil.dp2px(context, 4), "#62d300", MJShapeDrawable.Type.DEFAULT);

        downloadButton.setBackgroundDrawable(drawable);
        downloadButton.setText("了解详情");
        downloadButton.setPadding(0, 0, 0, 0);
        childContainer.addView(downloadButton);

        addView(appImage);
        addView(childContainer);

        // WALL_DL rows overlay a share icon on the column area and turn the button into a share
        // action.
        if (adsType == EAdsType.WALL_DL)
        {
            shareIcon = new ImageView(context);

            RelativeLayout.LayoutParams shareIconParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

            try
            {
                // The icon spans the same area as the column, right of the image and matched to
                // its top and bottom; being added after the column, it draws on top.
                shareIconParam.addRule(RelativeLayout.RIGHT_OF, getResId(context, "mjsdk_app_image_id"));
                shareIconParam.addRule(RelativeLayout.ALIGN_TOP, getResId(context, "mjsdk_app_image_id"));
                shareIconParam.addRule(RelativeLayout.ALIGN_BOTTOM, getResId(context, "mjsdk_app_image_id"));
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                shareIcon.setImageDrawable(LoadPluginUtil.loadMipMapDrawableByName(context,
                        "wellatra_sdk_adwall_has_shared_icon",
                        LoadPluginUtil.getDefaultCorePlugin(context)));
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            shareIcon.setScaleType(ScaleType.CENTER_CROP);
            shareIcon.setLayoutParams(shareIconParam);

            addView(shareIcon);

            this.downloadButton.setText("我要分享");
            // The listener is read at click time, so setOnAdClickListener may be called after
            // construction. setOnClickListener also marks the button clickable, which is why
            // setShareVisibility has to run after it.
            downloadButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (null != clickListener)
                        clickListener.onViewClick(view);
                }
            });

            // Starts with the icon hidden and the button disabled until a caller changes them.
            setShareVisibility(View.INVISIBLE);
        }
        setBackgroundColor(Color.parseColor("#fffffa"));
        // The row shows its children's pressed states, and blocking descendant focus keeps the
        // button from taking focus, so taps on the row still reach the list's item handling.
        setAddStatesFromChildren(true);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Shows or hides the share icon (no effect on rows without one) but always disables the
     * button, whatever the visibility, so callers wanting it clickable must call
     * setButtonClickable(true) afterwards.
     */
    public void setShareVisibility(int visibility)
    {
        if (shareIcon != null)
            shareIcon.setVisibility(visibility);
        setButtonClickable(false);
    }

    public void setButtonClickable(boolean isEnable)
    {
        this.downloadButton.setClickable(isEnable);
    }

    /**
     * shareUrl is the base of the exposure report URL. If the element JSON fails to parse, the row
     * keeps its placeholders and nothing is loaded or reported.
     */
    public void bindAd(final Sdk.Response.ImpressionAd ad, final String shareUrl)
    {
        BeanDao dao = null;
        try
        {
            dao = JsonUtil.fromJson(BeanDao.class, ad.getApps().getElements());
        } catch (JsonElement.JsonNotInvalidException e)
        {
            e.printStackTrace();
        }

        if (null == dao)
            return;

        ShareInfoResolver sf = new ShareInfoResolver(dao);

        String title = sf.getTitle();

        // Titles longer than six characters are broken after the sixth: "ABCDEFGHIJ" becomes
        // "ABCDEF\nGHIJ"; the two-line limit cuts anything that would need a third line.
        if (title.length() > 6)
        {
            String tt = title.substring(0, 6);
            tt += "\n";
            tt += title.substring(6);
            this.titleText.setText(tt);
        }
        else
            this.titleText.setText(title);

        //图片
        BitmapCache.getInstance().loadBitmap(this.getContext(), sf.getImageOrIcon(), new ResultCallback()
        {

            @Override
            public void onSuccess(String url, Object response)
            {
                if (response instanceof Bitmap)
                {
                    appImage.setImageBitmap((Bitmap) response);
                }

                //the following statement is used to do event tracking when showed.
                ExecutorManager.getInstance().execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // The sleep runs on the executor thread, delaying the report by the
                            // configured exposure time without blocking the UI; if interrupted,
                            // the report is sent at once.
                            Thread.sleep(SettingUtil.getInstance(getContext()).getExposureTime());
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        // "&seqs=" plus the impression sequence number is appended, so shareUrl is
                        // expected to carry a query already: "...?a=1" becomes "...?a=1&seqs=7".
                        RequestManager.getInstance().reportExposure(getContext(),
                                ad.getInnovativeId(),
                                shareUrl + "&seqs=" + ad.getImpressionSeqNo(),
                                ad);
                    }
                });
            }

            @Override
            public void onFailure(String url, String response, Exception error)
            {

            }

            @Override
            public void onStart()
            {

            }
        });

        // The logo is loaded independently; its result does not affect the exposure report.
        BitmapCache.getInstance().loadBitmap(this.getContext(), sf.getIconOrImage(), new ResultCallback()
        {

            @Override
            public void onSuccess(String url, Object response)
            {
                if (response instanceof Bitmap)
                {
                    logoView.setImageBitmap((Bitmap) response);
                }
            }

            @Override
            public void onFailure(String url, String response, Exception error)
            {

            }

            @Override
            public void onStart()
            {

            }
        });

    }


    /**
     * Null or empty text leaves the current label in place.
     */
    public void setButtonText(String text)
    {
        if (TextUtils.isEmpty(text))
            return;

        downloadButton.setText(text);
    }


    /**
     * Image width is 21/30 of the wall's scaled width, and its height is the wall's full scaled
     * height; a 600×180 wall gives a 420×180 image and sets scale to 1.0.
     */
    private int[] getSize()
    {
        int[] wh = new int[2];
        int[] clientSize = AdSizeHelper.getScaledSize(getContext(), EAdsType.WALL);

        wh[0] = (int) (clientSize[0] * 21.f / 30);
        scale = wh[0] * 1.f / 420;
        wh[1] = clientSize[1];

        return wh;
    }

    public void setOnAdClickListener(OnViewClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    private ImageView appImage;
    private TextView titleText;
    private Button downloadButton;
    private OnViewClickListener clickListener;
    /**
     * Image width relative to 420 px, set by getSize; 1.0 until then.
     */
    private float scale = 1.f;
    private EAdsType adsType = EAdsType.WALL;
    private ImageView shareIcon;
    private ImageView logoView;
}

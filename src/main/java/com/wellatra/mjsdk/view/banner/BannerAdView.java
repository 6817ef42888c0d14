/*
 * Shows INFO-type ads as a paged banner inside an AdLayout. Each constructor lets the base classes
 * build the pager, close button and label, then installs a close listener, attaches itself to the
 * given parent and requests ads. The request reports back to onSuccess, which hands the returned
 * impressions to an AdsBannerInsertAdapter. Pressing close stops auto-scroll in the pager base,
 * then hides this view through the listener. onMeasure derives the height from the scaled INFO
 * size so the banner keeps that aspect ratio.
 */
package com.wellatra.mjsdk.view.banner;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.wellatra.mjsdk.Sdk;
import com.wellatra.mjsdk.interfaces.ContainerViewAttacher;
import com.wellatra.mjsdk.interfaces.EClickType;
import com.wellatra.mjsdk.interfaces.OnClickTypeListener;
import com.wellatra.mjsdk.view.AdLayout;
import com.wellatra.mjsdk.view.AdSizeHelper;
import com.wellatra.mjsdk.view.EAdsType;
import com.wellatra.mjsdk.view.adapter.AdsBannerInsertAdapter;
import com.wellatra.mjsdk.view.base.AdsPagerView;

import java.util.List;

/**
 * Content：信息流广告展示视图
 */
public class BannerAdView extends AdsPagerView<Sdk.Response>
        implements ContainerViewAttacher<AdLayout, RelativeLayout.LayoutParams> {

    /**
     * The view is attached before loadAds starts, so it is already in the layout when results
     * arrive; it fills the parent's width and starts with a height of 0.
     */
    public BannerAdView(Context context, AdLayout container, String placementId, int adCount) {
        super(context);
        init();
        attachView(context, container);
        loadAds(context, placementId, adCount);
    }

    public BannerAdView(Context context,
                        AdLayout relativeLayout,
                        LayoutParams layoutParams,
                        String placementId,
                        int adCount) {
        super(context);
        init();
        attachViewWithParams(context, relativeLayout, layoutParams);
        loadAds(context, placementId, adCount);
    }

    private void init() {
        setUpListener();
    }

    /**
     * Click events are ignored here; only close is handled, by setting the whole banner to GONE so
     * it no longer takes layout space.
     */
    private void setUpListener() {
        setListener(new OnClickTypeListener() {
            @Override
            public void onClick(View view, EClickType clickType) {

            }

            @Override
            public void onClose() {
                BannerAdView.this.setVisibility(GONE);
            }
        });
    }

    @Override
    public void attachView(Context context, AdLayout container) {
        if (null == context || null == container)
            return;
        container.addView(this, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    @Override
    public void attachViewWithParams(Context ctx, AdLayout parentContainer, LayoutParams layoutParams) {
        if (null == ctx || null == parentContainer)
            return;
        if (null != layoutParams)
            parentContainer.addView(this, layoutParams);
        else
            parentContainer.addView(this, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    @Override
    public void onSuccess(String url, Sdk.Response response) {
        // A null response or an empty impression list changes nothing, so the pages already shown
        // stay in place.
        if (null == response)
            return;
        List<Sdk.Response.ImpressionAd> list = response.getImpAdsList();
        if (null != list && list.size() > 0) {
            setAdapter(new AdsBannerInsertAdapter(getContext(),
                    list, response.getShowUrl(), placementId));
        }
    }

    @Override
    protected void reloadIfLastPage(int position) {
    }

    @Override
    protected void handleEvent(int event, Bundle data) {
    }

    @Override protected EAdsType getAdType() {
        return EAdsType.INFO;
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only an AT_MOST height is rewritten. For example, a scaled size of {640, 100} and a
        // width of 1080 give 100*1080/640 = 168 with integer division. With an AT_MOST limit of
        // 400 the height becomes min(168, 400) = 168, passed on as an UNSPECIFIED spec. A zero
        // width uses size[1] unscaled.
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode == MeasureSpec.AT_MOST) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int nestedHeight = 0;

            int[] sizes = getSize();

            // Work out how much space the child thinks it needs, based on its
            // aspect ratio and the width it has been allocated.
            if (widthSize > 0) {
                nestedHeight = sizes[1] * widthSize / sizes[0];
            } else {
                nestedHeight = sizes[1];
            }
            heightMeasureSpec =
                    MeasureSpec.makeMeasureSpec(Math.min(nestedHeight, heightSize), MeasureSpec.UNSPECIFIED);
            setMeasuredDimension(widthSize, MeasureSpec.getSize(heightMeasureSpec));
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override protected int[] getSize() {
        return AdSizeHelper.getScaledSize(getContext(), EAdsType.INFO);
    }
}

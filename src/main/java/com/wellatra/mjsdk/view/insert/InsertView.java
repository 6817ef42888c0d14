/*
 * Shows the impression ads of an Sdk.Response in a pager through AdsInsertPagerAdapter. Request
 * callbacks store the response, rebuild the adapter and tell adFailListener whether any ads can be
 * shown. On save, the response is written as protobuf JSON along with the current page; on restore
 * it is parsed back, the adapter is rebuilt and that page is selected again.
 */
package com.wellatra.mjsdk.view.insert;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;

import com.googlecode.protobuf.format.JsonFormat;
import com.wellatra.mjsdk.Sdk;
import com.wellatra.mjsdk.plugin.LoadPluginUtil;
import com.wellatra.mjsdk.view.EAdsType;
import com.wellatra.mjsdk.view.adapter.AdsInsertPagerAdapter;
import com.wellatra.mjsdk.view.base.AdsPagerView;

import java.util.List;

public class InsertView extends AdsPagerView<Sdk.Response> {

    /**
     * 在代码中new时调用
     * @param context
     */
    public InsertView(Context context) {
        super(context);
        initView();
    }

    private void initView(){
        try {
            // The close icon comes from the core plugin's mipmaps; a failed lookup is logged and
            // this class sets no icon.
            setAdsCloseIcon(LoadPluginUtil.loadMipMapDrawableByName(context,"wellatra_sdk_close_small_white_icon",LoadPluginUtil.getDefaultCorePlugin(context)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        setBackgroundColor(Color.parseColor(defaultBackgroundColor));
    }

    /**
     * 恢复状态
     *
     * @param state
     */
    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // A null state returns before even the superclass restore runs.
        if (null == state) {
            return;
        }
        // The cast relies on the state being the SaveState produced by onSaveInstanceState below.
        SaveState savedState = (SaveState) state;

        super.onRestoreInstanceState(savedState.getSuperState());
        try {
            Sdk.Response.Builder responseBuilder = Sdk.Response.newBuilder();
            JsonFormat.merge(savedState.getResponseJson(), responseBuilder);
            response = responseBuilder.build();
            updateAdapter();
            // The page is set only after the adapter is rebuilt, so the saved index refers to the
            // restored ad list.
            setCurrentPage(savedState.getCurrentPage());
        } catch (JsonFormat.ParseException e) {
            e.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }


    /**
     * 保存状态
     *
     * @return
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SaveState savedState = null;
        // With no response yet, null is returned, so superState is not saved either.
        if (null != response) {
            savedState = new SaveState(superState, JsonFormat.printToString(response), viewPager.getCurrentItem());
        }

        return savedState;
    }

    /**
     * 请求开始
     */
    @Override
    public void onStart() {

    }


    /**
     * 解析成功
     *
     * @param requestType
     * @param response
     */
    @Override
    public void onSuccess(String requestType, Sdk.Response response) {
        if (null != response) {
            this.response = response;
            // A response that arrives later replaces the earlier one entirely.
            updateAdapter();
        } else {
            if (adFailListener != null) {
                adFailListener.onAdFail(true);
            }
        }
    }

    /**
     * 更新数据源
     */
    private void updateAdapter(){
        List<Sdk.Response.ImpressionAd> ads = response.getImpAdsList();
        // A non-empty list always replaces the adapter. An empty list keeps whatever adapter
        // exists and reports failure only if none was ever set, for example when the first
        // response has zero ads.
        if (ads.size() > 0) {
            setAdapter(new AdsInsertPagerAdapter(context, ads, response.getShowUrl(), placementId));
            if (adFailListener != null){
                adFailListener.onAdFail(false);
            }
        } else {
            if (adFailListener != null){
                if (getAdapter() == null){
                    adFailListener.onAdFail(true);
                }else{
                    adFailListener.onAdFail(false);
                }
            }
        }
    }

    /**
     * 解析失败
     *
     * @param requestType
     * @param content
     * @param error
     */
    @Override
    public void onFailure(String requestType, String content, Exception error) {
        // Every request failure is reported as a failed ad, even when an earlier adapter is still
        // showing.
        if (adFailListener != null) {
            adFailListener.onAdFail(true);
        }
    }

    @Override
    protected void handleEvent(int eventType, Bundle bundle) {

    }


    /**
     * 获取广告形式
     *
     * @return
     */
    @Override
    protected EAdsType getAdType() {
        return EAdsType.INSERT;
    }
}

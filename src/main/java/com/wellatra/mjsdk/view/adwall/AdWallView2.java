/*
 * Builds the ad wall screen: a title bar with a centered heading, a close label on the right and a
 * small badge at the top left, above a ListView of ad rows. In WALL mode a SkeletonAdapter with no
 * ads is installed at once. loadAds sends an impression request with this view as its
 * ResultCallback, and onSuccess replaces the adapter with one built from the returned ads and show
 * URL. Empty or failed responses leave the list unchanged, and taps on the close label go to the
 * listener given to setOnAdsWallListener.
 */
package com.wellatra.mjsdk.view.adwall;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatra.mjsdk.Sdk;
import com.wellatra.mjsdk.interfaces.OnCompleteClickListener;
import com.wellatra.mjsdk.interfaces.OnItemViewClickListener;
import com.wellatra.mjsdk.plugin.LoadPluginUtil;
import com.wellatra.mjsdk.request.ApiUrls;
import com.wellatra.mjsdk.request.callback2.ResultCallback;
import com.wellatra.mjsdk.request.dispatch.RequestManager;
import com.wellatra.mjsdk.request.requestBean.RequestBean;
import com.wellatra.mjsdk.utils.ScreenUtil;
import com.wellatra.mjsdk.view.EAdsType;
import com.wellatra.mjsdk.view.base.MJShapeDrawable;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class AdWallView2 extends LinearLayout implements ResultCallback<Sdk.Response>, Observer
{

    public AdWallView2(Context context, EAdsType adsType) throws Exception
    {
        super(context);

        this.context = context;

        this.adsType = adsType;

        initView();
    }

    private int getResId(Context context, String idName) throws Exception
    {
        return LoadPluginUtil.getIdByName(context,
                idName,
                LoadPluginUtil.getDefaultCorePlugin(context));
    }

    private void initView()
    {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(lp);

        //title bar
        RelativeLayout titleBar = new RelativeLayout(context);
        // Title bar is 50 dp tall and spans the full width.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ScreenUtil.dp2px(context, 50));
        titleBar.setBackgroundColor(Color.parseColor("#fffffa"));
        titleBar.setLayoutParams(rlp);

        titleText = new TextView(context);
        RelativeLayout.LayoutParams tvp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvp.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.titleText.setLayoutParams(tvp);
        this.titleText.setText("精彩推荐");
        this.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        this.titleText.setTextColor(Color.parseColor("#2e95fe"));

        titleBar.addView(titleText);

        //关闭按钮
        TextView close = new TextView(context);
        try
        {
            close.setId(getResId(context, "mjsdk_app_close_tv_id"));
        } catch (Exception e1)
        {
            e1.printStackTrace();
        }
        RelativeLayout.LayoutParams rcfg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rcfg.setMargins(0, 0, ScreenUtil.dp2px(context, 10), 0);
        rcfg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rcfg.addRule(RelativeLayout.CENTER_VERTICAL);
        close.setLayoutParams(rcfg);
        close.setText("关闭");
        close.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        close.setTextColor(Color.parseColor("#2e95fe"));

        titleBar.addView(close);

        TextView push = new TextView(context);

        // The badge is 27×17 dp, pinned to the bar's top-left corner, over a translucent grey
        // shape drawable.
        RelativeLayout.LayoutParams pushConfig = new RelativeLayout.LayoutParams(ScreenUtil.dp2px(context, 27), ScreenUtil.dp2px(context, 17));
        pushConfig.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        pushConfig.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        push.setGravity(Gravity.CENTER);
        push.setLayoutParams(pushConfig);
        push.setText("推广");
        push.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        push.setTextColor(Color.WHITE);

        MJShapeDrawable drawable = new MJShapeDrawable(ScreenUtil.dp2px(context, 5), "#7fcccccc", MJShapeDrawable.Type.BOTTOM_RIGHT);
        push.setBackgroundDrawable(drawable);
        titleBar.addView(push);

        //listview
        listView = new ListView(context);
        // Padding and divider height here are raw pixels (20 px), not dp, so their visible size
        // changes with screen density.
        listView.setId(android.R.id.list);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        listView.setLayoutParams(lp);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setPadding(20, 20, 20, 20);
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(20);
        listView.setVerticalScrollBarEnabled(false);
        listView.setBackgroundColor(Color.TRANSPARENT);
        listView.setOverScrollMode(OVER_SCROLL_NEVER);

        this.addView(titleBar);
        this.addView(listView);

        this.setBackgroundColor(Color.parseColor("#f2f2f2"));

        //click listener

        close.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener is read at click time; while it is null, the tap is ignored.
                if (null != adsWallListener)
                    adsWallListener.onViewClick(v);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Rejects taps when no adapter is set or the position falls outside 0 to count-1.
                if (adapter == null)
                    return;
                if (position < 0 || position > parent.getCount() - 1)
                    return;
            }
        });

        // Only WALL mode gets an empty skeleton adapter up front; other types show an empty list
        // until onSuccess installs one.
        if (adsType == EAdsType.WALL)
        {
            adapter = new SkeletonAdapter(context, null, null, adsType);
            this.setListAdapter(adapter);
        }

    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        return super.onSaveInstanceState();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Null is ignored, so the list keeps whatever adapter it already has.
     */
    public void setListAdapter(BaseAdapter adapter)
    {
        if (adapter == null)
            return;

        listView.setAdapter(adapter);

    }

    /**
     * A null divider keeps the current drawable; a negative height is clamped to 0.
     */
    public void setDivider(int height, Drawable divider)
    {
        if (divider != null)
            listView.setDivider(divider);
        if (height <= 0)
            height = 0;
        listView.setDividerHeight(height);
    }

    public void setListPadding(int left, int top, int right, int bottom)
    {
        listView.setPadding(left, top, right, bottom);
    }


    @Override
    public void update(Observable observable, Object data)
    {
    }

    /**
     * Callback that does nothing, handed to the adapter by setOnAdsWallListener so item-level
     * clicks have a receiver.
     */
    private OnItemViewClickListener emptyListener = new OnItemViewClickListener()
    {
        @Override
        public void onItemViewClick(View v, Object data, int position)
        {
        }
    };

    /**
     * Only an adapter that exists at call time receives emptyListener; one built later by
     * onSuccess is not given it.
     */
    public void setOnAdsWallListener(OnCompleteClickListener adsWallListener)
    {
        this.adsWallListener = adsWallListener;

        if (adapter != null)
            adapter.setOnAdItemClickListener(emptyListener);
    }

    /**
     * params[0] must be an Integer: an empty array throws ArrayIndexOutOfBoundsException and any
     * other type throws ClassCastException. The request is always sent with the WALL type value,
     * whatever adsType this view was built with, and its result returns to onSuccess or onFailure
     * here.
     */
    public void loadAds(String url, Object... params)
    {
        RequestBean b = new RequestBean.DataBuilder(context).addImpression(url,
                (Integer) params[0]).build();
        String address = ApiUrls.SDK_URL;
        RequestManager.getInstance().request(context, address, b, EAdsType.WALL.getValue(), this);
    }

    @Override
    public void onStart()
    {

    }

    @Override
    public void onSuccess(String url, Sdk.Response response)
    {
        // A null response or an empty ad list returns early, keeping the current adapter, which is
        // the empty skeleton in WALL mode.
        if (response == null)
            return;

        List<Sdk.Response.ImpressionAd> adsList = response.getImpAdsList();
        if (adsList == null || adsList.size() <= 0)
            return;

        // Each successful load builds a fresh adapter with this view's adsType and the response's
        // show URL, replacing the previous one.
        adapter = new SkeletonAdapter(context, adsList, response.getShowUrl(), adsType);

        setListAdapter(adapter);

    }

    @Override
    public void onFailure(String url, String json, Exception error)
    {
    }

    private OnCompleteClickListener adsWallListener;
    private Context context;
    private ListView listView;
    /**
     * Current adapter; null until WALL setup or the first successful load.
     */
    private SkeletonAdapter adapter;
    private TextView titleText;
    private EAdsType adsType = EAdsType.WALL;

    private int adCount = 3;
}

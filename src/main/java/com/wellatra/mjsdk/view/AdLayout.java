/*
 * A RelativeLayout that fills its parent and can be passed wherever a ResultCallback is expected;
 * all three callbacks are empty, so it ignores request results.
 */
package com.wellatra.mjsdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.wellatra.mjsdk.request.callback2.ResultCallback;

/**
 * 描  述：内置广告显示容器布局格式
 */
@SuppressWarnings("unused")
public class AdLayout extends RelativeLayout implements ResultCallback {

    private Context context;

    public AdLayout(Context context) {
        // Every constructor ends in the three-argument one, so initLayout runs once whichever
        // constructor is used.
        this(context, null);
    }

    public AdLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initLayout();
    }

    private void initLayout(){
        // A parent that adds this view with its own parameters replaces these.
        this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onSuccess(String responseString, Object meta) {

    }

    @Override
    public void onFailure(String responseString, String type, Exception e) {

    }
}

package com.wellatra.mjsdk.interfaces;

import android.view.View;

/**
 * 功能描述：一些View的点击事件
 *
 */

public interface OnViewClickListener {

    /**
     * View点击事件
     *
     * @param v 被点击的View
     */
    void onViewClick(View v);
}

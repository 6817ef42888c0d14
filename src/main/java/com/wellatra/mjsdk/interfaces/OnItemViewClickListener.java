/*
 * Click callback for an adapter item, carrying its bound data and position.
 */
package com.wellatra.mjsdk.interfaces;

import android.view.View;

/**
 * 功能描述： Adapter的点击事件
 *
 */

public interface OnItemViewClickListener {
    void onItemViewClick(View v, Object data, int position);
}

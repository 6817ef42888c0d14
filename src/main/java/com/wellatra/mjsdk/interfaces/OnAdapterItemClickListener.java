/*
 * Listener for an adapter item click that also receives plain view clicks through the inherited
 * callback.
 */
package com.wellatra.mjsdk.interfaces;

import android.view.View;
import android.widget.AdapterView;

/**
 * 功能描述：Adapter 中 ItemView 的点击事件
 *
 */

public interface OnAdapterItemClickListener extends OnViewClickListener {
    void onAdapterItemClick(AdapterView<?> parent, View v, int position, long id);
}

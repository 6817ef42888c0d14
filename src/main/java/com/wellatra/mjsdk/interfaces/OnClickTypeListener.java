package com.wellatra.mjsdk.interfaces;

import android.view.View;

/**
 * 功能描述：点击事件监听器
 *
 */

public interface OnClickTypeListener {
    /**
     * 点击事件
     * @param view 点击的View
     * @param eClickType 点击的View类型
     */
    void onClick(View view,EClickType eClickType);

    /**
     * 关闭回调
     */
    void onClose();
}

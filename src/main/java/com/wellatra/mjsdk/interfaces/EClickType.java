package com.wellatra.mjsdk.interfaces;

/**
 * 功能描述：点击类型
 *
 */

public enum EClickType {
    /**
     * 关闭按钮
     */
    CLOSE,

    /**
     * 下载按钮
     */
    DOWNLOAD,

    /**
     * 详情按钮
     */
    DETAIL,

    /**
     * 非以上三种
     */
    NONE
}

/*
 * Maps the integer ad-type codes to enum constants, each carrying the target types it supports.
 * valueOf(int) turns a code into a constant, getValues expands a code into every code of its
 * family, and getSupportTargetType lists a code's target types. An unknown code becomes NONE in
 * valueOf, an empty list in getValues and null in getSupportTargetType.
 */
package com.wellatra.mjsdk.view;

import java.util.ArrayList;

/**
 * 描  述：广告类型及其支持的target类型
 */
public enum EAdsType {

    /**
     * Each constant pairs a TypeCode value with its target-type array; only NONE carries null.
     */
    OPEN(TypeCode.OPEN, new int[]{TargetType.CONTENT}),						// 开奖广告
    OPEN_FULL(TypeCode.OPEN_FULL, new int[]{TargetType.CONTENT}),                 // 全屏开奖广告

    BANNER(TypeCode.BANNER, new int[]{TargetType.CONTENT}),            // 内置横幅广告
    BANNER_DL(TypeCode.BANNER_DL, new int[]{TargetType.CONTENT}),            // 内置横幅广告APK下载
    INSERT(TypeCode.INSERT, new int[]{TargetType.CONTENT}),                // 内置插屏广告
    INSERT_DL(TypeCode.INSERT_DL, new int[]{TargetType.CONTENT}),              // 内置插屏广告APK下载
    WALL(TypeCode.WALL, new int[]{TargetType.CONTENT}),                    // 内置轮播广告
    /**
     * The only constant listing DOWNLOAD; the other download-suffixed types list CONTENT, or SHARE
     * for INFO_DL_SHARE.
     */
    WALL_DL(TypeCode.WALL_DL, new int[]{TargetType.DOWNLOAD}),                // 内置轮播广告APK下载
    INFO(TypeCode.INFO, new int[]{TargetType.CONTENT}),                   // 内置信息流广告
    INFO_DL(TypeCode.INFO_DL, new int[]{TargetType.CONTENT}),                // 内置信息流广告APK下载
    INFO_SHARE(TypeCode.INFO_SHARE, new int[]{TargetType.SHARE}),             // 内置信息流广告-分享
    INFO_DL_SHARE(TypeCode.INFO_DL_SHARE, new int[]{TargetType.SHARE}),                // 内置信息流广告APK下载-分享
    NONE(TypeCode.NONE, null),                    // 无效广告

    ;

    /**
     * The codes must stay distinct, because valueOf and getValues switch on them and duplicate
     * case labels would not compile.
     */
    private static class TypeCode {
        /**
         * 无效广告
         */
        static final int NONE = 0x00;

        /**
         * 内置横幅广告
         */
        static final int BANNER = 0x01;
        /**
         * 内置横幅广告APK下载
         */
        static final int BANNER_DL = 0x03;
        /**
         * 内置插屏广告APK下载
         */
        static final int INSERT_DL = 0x05;
        /**
         * 内置插屏广告
         */
        static final int INSERT = 0x07;
        /**
         * 内置信息流广告
         */
        static final int INFO = 0x09;
        /**
         * 内置信息流广告APK下载
         */
        static final int INFO_DL = 0x0B;
        /**
         * 内置信息流广告-分享
         */
        static final int INFO_SHARE = 0x0E;
        /**
         * 内置轮播广告APK下载
         */
        static final int WALL_DL = 0x0D;
        /**
         * 内置开奖广告
         */
        static final int OPEN = 0x13;
        /**
         * 内置信息流广告APK下载-分享
         */
        static final int INFO_DL_SHARE = 0x12;
        /**
         * 全屏开奖广告
         */
        static final int OPEN_FULL = 0x11;
        /**
         * 轮播广告
         */
        static final int WALL = -0x03;
    }

    /**
     * Codes stored in targetTypes; their meanings are listed on that field.
     */
    private static class TargetType {
        static final int CONTENT = 1;
        static final int DOWNLOAD = 2;
        static final int SHARE = 3;
    }

    /**
     * The code passed to the constructor and returned by getValue; valueOf(int) maps it back to
     * the constant.
     */
    private int value;
    /**
     * target类型
     * 1： H5 or 内容广告
     * 2： 应用下载广告
     * 3： 分享
     */
    private int[] targetTypes;

    EAdsType(int value, int[] targetTypes) {
        this.value = value;
        this.targetTypes = targetTypes;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns the shared array itself, so changing its contents changes it for every later caller.
     */
    public int[] getTargetTypes() {
        return targetTypes;
    }

    /**
     * Overloads Enum.valueOf(String) with a lookup by code; it never returns null, since any
     * unmatched code, such as 0x02, falls through to NONE.
     */
    public static EAdsType valueOf(int value) {
        switch (value) {
            case TypeCode.OPEN:
                return OPEN;
            case TypeCode.OPEN_FULL:
                return OPEN_FULL;

            case TypeCode.BANNER:
                return BANNER;
            case TypeCode.BANNER_DL:
                return BANNER_DL;
            case TypeCode.INSERT:
                return INSERT;
            case TypeCode.INSERT_DL:
                return INSERT_DL;
            case TypeCode.WALL:
                return WALL;
            case TypeCode.WALL_DL:
                return WALL_DL;
            case TypeCode.INFO:
                return INFO;
            case TypeCode.INFO_DL:
                return INFO_DL;
            case TypeCode.INFO_SHARE:
                return INFO_SHARE;
            case TypeCode.INFO_DL_SHARE:
                return INFO_DL_SHARE;
            case TypeCode.NONE:
            default:
                return NONE;
        }
    }

    /**
     * 同一类型广告的全部类型值
     */
    public static ArrayList<Integer> getValues(int value) {
        // Any code in a family returns the whole family in a fixed order: INFO_SHARE (0x0E) gives
        // [0x0B, 0x0E, 0x12, 0x09]. A code outside every family gives an empty list, never null.
        ArrayList<Integer> list = new ArrayList<>(4);
        switch (value) {
            case TypeCode.OPEN:
            case TypeCode.OPEN_FULL:
                // OPEN_FULL comes before OPEN, whichever of the two was passed.
                list.add(TypeCode.OPEN_FULL);
                list.add(TypeCode.OPEN);
                break;
            case TypeCode.BANNER:
            case TypeCode.BANNER_DL:
                list.add(TypeCode.BANNER);
                list.add(TypeCode.BANNER_DL);
                break;
            case TypeCode.WALL:
            case TypeCode.WALL_DL:
                list.add(TypeCode.WALL);
                list.add(TypeCode.WALL_DL);
                break;
            case TypeCode.INSERT:
            case TypeCode.INSERT_DL:
                list.add(TypeCode.INSERT_DL);
                list.add(TypeCode.INSERT);
                break;
            case TypeCode.INFO:
            case TypeCode.INFO_DL:
            case TypeCode.INFO_SHARE:
            case TypeCode.INFO_DL_SHARE:
                list.add(TypeCode.INFO_DL);
                list.add(TypeCode.INFO_SHARE);
                list.add(TypeCode.INFO_DL_SHARE);
                list.add(TypeCode.INFO);
                break;
            default:
                break;
        }
        return list;
    }

    /**
     * 根据广告类型判定广告target 类型
     */
    public static ArrayList<Integer> getSupportTargetType(int adType) {
        ArrayList<Integer> list = null;
        // NONE, which every unknown code maps to, has a null target array, so the result is null
        // rather than an empty list; WALL_DL (0x0D) gives [2].
        EAdsType type = valueOf(adType);
        if (type != null) {
            int[] targetTypes = type.getTargetTypes();
            if (targetTypes != null) {
                list = new ArrayList<>();
                for (int targetType : targetTypes) {
                    list.add(targetType);
                }
            }
        }
        return list;
    }

}

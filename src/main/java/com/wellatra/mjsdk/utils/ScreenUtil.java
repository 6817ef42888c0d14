/*
 * Reads screen facts from the display metrics and from the platform's own resources looked up by
 * name. init caches width, height and diagonal in static fields, which stay 0 until it has run
 * once; the other methods query the context on every call.
 */
package com.wellatra.mjsdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * Screen metrics. init fills the static size fields that the ad request reads.
 */
public class ScreenUtil {
    public static int screenWidth;
    public static int screenHeight;
    /** The screen's diagonal in inches. */
    public static float physicalSize;

    public static void init(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // Each side in inches is pixels over dots per inch: a 1080 x 1920 screen at 480 dpi gives
        // 2.25 and 4.0, and a diagonal of about 4.59.
        double x = dm.widthPixels / (double) dm.xdpi;
        double y = dm.heightPixels / (double) dm.ydpi;
        physicalSize = (float) Math.sqrt(x * x + y * y);
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 2.5 gives 7.5
        // + 0.5, so 8.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** A device without hardware Back and Menu keys has a navigation bar on screen. */
    public static boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        // The platform's config_showNavigationBar resource wins when it exists; the key check is
        // used only when its id is 0.
        if (id > 0) {
            return res.getBoolean(id);
        }
        return !ViewConfiguration.get(context).hasPermanentMenuKey()
                && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    /** The content starts below the status bar unless the activity's window is full screen. */
    public static boolean needStatusBarOffset(Context context) {
        if (context instanceof Activity) {
            int flags = ((Activity) context).getWindow().getAttributes().flags;
            // Any activity window without FLAG_FULLSCREEN needs the offset; other contexts never
            // do.
            return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
        }
        return false;
    }

    public static int getStatusBarHeight(Context context) {
        return dimension(context, "status_bar_height");
    }

    /** Width and height of the navigation bar, in pixels. */
    public static int[] getNavigationBarSize(Context context) {
        return new int[]{getScreenWidth(context), dimension(context, "navigation_bar_height")};
    }

    private static int dimension(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 for a name the system lacks, and the size then counts as 0
        // pixels.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}

/*
 * Opens another installed app through a URI built from a scheme and its package name, and passes a
 * string payload as an extra. The installed check runs first, so a missing app shows a toast
 * instead of a failed start. The four-argument overload only fixes the scheme to mjsdk.
 */
package com.wellatra.mjsdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

/**
 * 深度链接工具类
 */
public class DeepLinkUtils {

    /**
     * 以 mjsdk 协议跳转到其他应用
     *
     * @param context
     * @param packageName
     * @param deeplinkuri
     * @param deeplinkparams
     */
    public static void deepLinkIntent(Context context, String packageName, String deeplinkuri, String deeplinkparams) {
        String scheme = "mjsdk";
        deepLinkIntent(context, scheme, packageName, deeplinkuri, deeplinkparams);
    }

    /**
     * 跳转到其他应用
     *
     * @param context
     * @param scheme 协议
     * @param packageName 包名
     * @param deeplinkuri 拼接在包名之后的路径，可为 null
     * @param deeplinkparams 通过 deep_link_params 传递的参数
     */
    public static void deepLinkIntent(Context context, String scheme, String packageName, String deeplinkuri, String deeplinkparams) {
        if(!hasAppInstalled(context, packageName)){
            Toast.makeText(context, "应用未安装", Toast.LENGTH_SHORT).show();
            return;
        }

        if (deeplinkuri == null) deeplinkuri = "";
        Uri uri = Uri.parse(scheme + "://" + packageName + deeplinkuri);
        Logger.f("uri:" + uri.toString());

        // No action is set, so the target is found by matching this URI against the intent filters
        // of installed apps.
        Intent intent2 = new Intent(null, uri);
        intent2.putExtra("deep_link_params", deeplinkparams);
        // NEW_TASK lets a non-Activity context, such as the application context, start the
        // activity.
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            context.startActivity(intent2);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.f("应用打开失败");
        }
    }

    /**
     * 根据包名判断app是否安装
     *
     * @param context     上下文
     * @param packageName 包名
     * @return 是否已安装
     */
    public static boolean hasAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            // A missing package raises NameNotFoundException, which is reported as not installed.
            info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

            if (info != null) {
                Logger.f("应用存在");
                return true;
            } else {
                Logger.f("应用不存在");
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Logger.f("应用不存在");
        }
        return false;
    }
}

/*
 * Reads the SDK identifiers from the host app's manifest meta-data, and the app version fields
 * from PackageManager. The three identifier getters cache the first non-empty value in public
 * static fields. Later calls then skip PackageManager, and a value assigned to those fields
 * beforehand is returned as is. The version getters query PackageInfo on every call and fall back
 * to fixed values when the lookup fails.
 */
package com.wellatra.mjsdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * APP 信息工具类
 */
public class AppInfoUtil {

    private static final String appKeyMetaKey = "MJSDK_APPKEY";
    private static final String wxAppIdMetaKey = "WEIXIN_APP_ID";
    private static final String channelMetaKey = "MJSDK_CHANNEL";
    
    public static String appKey = null;
	public static String wxAppId = null;
    public static String channelId = null;

    public static String getAppKey(Context appContext) {
        String v = appKey;
        if (null != appContext && null == appKey) {
            appContext = appContext.getApplicationContext();
            try {
                // metaData is null when the manifest declares no meta-data, which raises a
                // NullPointerException. The explicit throw on an empty value sends that case to
                // the same catch and log message. Nothing is cached in either case, so every call
                // repeats the lookup and returns the empty or null v.
                v = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(appKeyMetaKey);
                if (null == appKey && !TextUtils.isEmpty(v))
                    appKey = v;
                else throw new NullPointerException();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (NullPointerException e){
                Logger.f("APP Key can not be  null");
                e.printStackTrace();
            }
            Logger.d( "appKey : " + v);
        }
        return v;
    }

    public static String getWxAppId(Context appContext) {
        String v = wxAppId;
        if (null != appContext && null == wxAppId) {
            appContext = appContext.getApplicationContext();
            try {
                // Same flow as getAppKey: an empty or absent value is logged and is not cached.
                v = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(wxAppIdMetaKey);
                if (null == wxAppId && !TextUtils.isEmpty(v))
                    wxAppId = v;
                else throw new NullPointerException();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (NullPointerException e){
                Logger.f("WX Key can not be  null");
                e.printStackTrace();
            }
            Logger.d( "wx appKey : " + v);
        }
        return v;
    }
    
    public static String getChannelId(Context appContext) {
        String v = channelId;
        if (null != appContext && null == channelId) {
            appContext = appContext.getApplicationContext();
            try {
                ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                // Bundle.getInt returns 0 for an absent key, so a missing channel becomes "0",
                // which is non-empty and is cached. A null metaData throws, and the generic
                // handler catches it.
                v = String.valueOf(appInfo.metaData.getInt(channelMetaKey));
                if (null == channelId && !TextUtils.isEmpty(v))
                    channelId = v;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }
            Logger.d( "app channel id: " + v);
        }
        return v;
    }

    /**
     * 获取sdk版本信息
     */
    public static String getSdkVersion() {
        return "android_v1.0";
    }

    /**
     * 获得应用程序的versionName
     *
     * @param context
     */
    public static String getVersionName(Context context) {
    	// getPackageInfo runs twice here; when it yields null, "1.0" is returned.
    	if (null != getPackageInfo(context))
    		return getPackageInfo(context).versionName;
    	else return "1.0";
    }

    /**
     * 获得应用程序的versionCode
     *
     * @param context
     */
    public static int getVersionCode(Context context) {
    	if (null != getPackageInfo(context))
    		return getPackageInfo(context).versionCode;
    	else return 1;
    }

    public static String getPackageName(Context context) {
    	if (null != getPackageInfo(context))
    		return getPackageInfo(context).packageName;
    	else return "";
    }

    /**
     * Returns null whenever the lookup throws, including for a null context, whose
     * getPackageManager call throws a NullPointerException into the catch.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }
}

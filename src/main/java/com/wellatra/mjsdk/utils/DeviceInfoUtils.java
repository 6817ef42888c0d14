/*
 * Reads device, network, screen and location details from Android system services and Build
 * constants through independent static helpers that share no state except one static location
 * listener. Identifier helpers mostly replace a missing value with an empty string, while the JSON
 * helper returns null on any exception and the IP helper returns an empty string when nothing
 * matches. Screen helpers map the current Configuration onto the SDK's Device enums. getLocation
 * registers the shared listener, then reads a cached fix and passes it through offsetCoordinates
 * before returning {latitude, longitude}.
 */
package com.wellatra.mjsdk.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.wellatra.mjsdk.Sdk;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 设备基础信息管理
 */
public class DeviceInfoUtils {

    /**
     * 由 IMEI、android id 和 sim 卡序列号生成设备唯一标识(UUID)
     */
    public static String getDeviceUuid(Context context) {

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice = tm.getDeviceId();// 取出IMEI
        if (tmDevice == null) tmDevice = "";

        String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (androidId == null) androidId = "";

        String tmSerial = tm.getSimSerialNumber();
        if (tmSerial == null) tmSerial = "";

        // The UUID is deterministic: the android id's hash fills the high 64 bits, and the low 64
        // bits combine the IMEI hash shifted into the upper half with the SIM serial hash. The
        // same three inputs therefore always give the same id. Null inputs were replaced with
        // empty strings above so that hashCode cannot throw.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String uniqueId = deviceUuid.toString();
        Logger.debug("IMEI标识(DeviceId)：" + tmDevice + ",androidid:" + androidId + ",simNum:" + tmSerial + " , uuid:" + uniqueId);
        return uniqueId;
    }

    public static int getSdkVersion() {
        int version = Build.VERSION.SDK_INT;
        Logger.debug("设备版本：" + version);
        return version;
    }

    public static String getDeviceModel() {
        String model = Build.MODEL;//设备型号
        Logger.debug("设备型号：" + model);
        return model;
    }

    public static String getDeviceBrand() {
        String brand = Build.BRAND;// 设备品牌
        Logger.debug("设备品牌：" + brand);
        return brand;
    }

    /**
     * 设备操作系统版本
     */
    public static String getOsVersion() {
        String os = Build.VERSION.RELEASE;//系统版本
        Logger.debug("系统版本：" + os);
        return os;
    }

    public static String getOsDisplayVersion() {
        String os = Build.DISPLAY;//系统版本名
        Logger.debug("系统版本名：" + os);
        return os;
    }

    /**
     * 设备部分基础信息
     */
    public static String getDeviceInfoSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("Product: " + Build.PRODUCT);
        sb.append(", CPU_ABI: " + Build.CPU_ABI);
        sb.append(", TAGS: " + Build.TAGS);
        // Unlike the other entries, VERSION_CODES.BASE is a fixed platform constant, not a value
        // read from this device. VERSION.SDK is the string form of the API level.
        sb.append(", VERSION_CODES.BASE: " + Build.VERSION_CODES.BASE);
        sb.append(", MODEL: " + Build.MODEL);
        sb.append(", SDK: " + Build.VERSION.SDK);
        sb.append(", VERSION.RELEASE: " + Build.VERSION.RELEASE);
        sb.append(", DEVICE: " + Build.DEVICE);
        sb.append(", DISPLAY: " + Build.DISPLAY);
        sb.append(", BRAND: " + Build.BRAND);
        sb.append(", BOARD: " + Build.BOARD);
        sb.append(", FINGERPRINT: " + Build.FINGERPRINT);
        sb.append(", ID: " + Build.ID);
        sb.append(", MANUFACTURER: " + Build.MANUFACTURER);

        Logger.info("手机基本信息：" + sb.toString());
        return sb.toString();
    }


    /**
     * 获取包含mac地址和设备id的json，出错时返回null
     */
    public static String getMacAndDeviceId(Context context) {
        try {
            JSONObject deviceObject = new JSONObject();
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = telephonyManager.getDeviceId();
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String macAddress = wifiInfo.getMacAddress();

            // The mac entry is written from the raw MAC reading before any fallback is applied.
            deviceObject.put("mac", macAddress);
            // The fallback order for device_id is IMEI, then the Wi-Fi MAC, then the android id.
            // Any exception in the block, such as a missing service, is printed, and the method
            // returns null instead of partial JSON.
            if (TextUtils.isEmpty(deviceId))
                deviceId = macAddress;
            if (TextUtils.isEmpty(deviceId))
                deviceId = android.provider.Settings.Secure.getString(
                        context.getContentResolver(), Settings.Secure.ANDROID_ID);

            deviceObject.put("device_id", deviceId);
            return deviceObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // 获取wifi的mac地址
    public static String getMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String mac = wifiInfo.getMacAddress();
        // Null and empty MAC readings both become an empty string, so the result is never null.
        if (TextUtils.isEmpty(mac))
            mac = "";
        return mac;
    }

    /**
     * 获取当前设备的 android id
     */
    public static String getAndroidId(Context context) {
        String androidDevId = Settings.Secure
                .getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidDevId))
            androidDevId = "";
        return androidDevId;
    }

    public static String getImei(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = telephonyManager.getDeviceId();
        // A null id and this one literal value are both reported as an empty string, so callers
        // only need to test for empty.
        if (deviceId == null || deviceId.equals("000000000000000")) {
            deviceId = "";
        }
        return deviceId;
    }

    /**
     * 获取手机号码
     */
    public static String getPhoneNumber(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = telephonyManager.getLine1Number();
        // Null and empty numbers are both normalised to an empty string.
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = "";
        }
        return phoneNumber;

    }


    /**
     * 取得系统IP地址（第一个非回环的IPv4地址）
     */
    public static String getLocalIpAddress() {
        String ipAddress = "";
        try {
            // Walks interfaces and their addresses in the order the system enumerates them and
            // returns the first address that is both non-loopback and IPv4. With several active
            // interfaces, the result therefore depends on that order. A SocketException is
            // swallowed and, like finding no match, yields the empty string.
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return ipAddress;
    }


    public static Sdk.Request.Device.DeviceOrientation getScreenOrientation( Context context){
        Sdk.Request.Device.DeviceOrientation orientation =  Sdk.Request.Device.DeviceOrientation.kUnknownDeviceOrientation;
        // Only the two Configuration constants are mapped, and any other value, such as undefined,
        // leaves kUnknownDeviceOrientation. Both landscape rotations report kLandscapeLeft,
        // because this Configuration field does not tell them apart.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.debugWithTag("info" , "landscape");
            orientation = Sdk.Request.Device.DeviceOrientation.kLandscapeLeft;
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Logger.debugWithTag("info" , "portrait");
            orientation = Sdk.Request.Device.DeviceOrientation.kPortrait;
        }
        return  orientation;
    }


    /**
     * 获取当前设备类型
     */
    public static Sdk.Request.Device.DeviceType getDeviceType(Context context){
        // The masked size values are ordered undefined(0) < small < normal < large(3) < xlarge(4).
        // For example, an xlarge screen gives 4 >= 3 and is reported as kPad, while an undefined
        // size falls to kPhone.
        boolean isPad = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE; // 屏幕布局不小于大尺寸时视为pad
        if (isPad) {
            return Sdk.Request.Device.DeviceType.kPad;
        } else {
            return Sdk.Request.Device.DeviceType.kPhone;
        }
    }


    /**
     * A single static instance is shared by every getLocation call. Its callbacks do nothing
     * except log a location change.
     */
    private static final LocationListener LOCATION_LISTENER = new LocationListener() {
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        public void onProviderEnabled(String provider) {
        }
        public void onProviderDisabled(String provider) {
        }
        public void onLocationChanged(Location location) {
            Logger.debug("system  location change");
        }
    };

    /**
     * 获取地理位置信息，返回偏移转换后的经纬度数组
     */
    public static double[] getLocation(Context ctx) {
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria(); // criteria封装了选择定位服务的条件
        criteria.setAccuracy(Criteria.ACCURACY_FINE);   // 定位精度
        criteria.setAltitudeRequired(true);     // 是否需要海拔
        criteria.setBearingRequired(true);      // 是否提供方向，不是指“东南西北那个方向”，是gps（从正北开始，顺时针旋转360度）
        criteria.setCostAllowed(false);         // 设置是否允许运营商收费
        criteria.setPowerRequirement(Criteria.POWER_LOW); // 设置电源的消耗要求

        // Passing true limits the choice to enabled providers, so provider is null when none is
        // enabled or none matches.
        String provider = locationManager.getBestProvider(criteria, true);      // getBestProvider  根据条件筛选最符合用户的条件的定位提供器
        // 3600 × 5000 ms is 18,000,000 ms, so updates are requested at most once every five hours
        // and only after a move of about 1000 metres.
        final long minTime = 3600L * 5000L;
        final float minDistance = 1000;
        // The listener only logs. The returned value comes from the last known locations below,
        // not from this request. Android binds the listener to the calling thread's Looper, so a
        // thread without one throws here. The one listener is registered again on each call, which
        // replaces its earlier request. With no enabled provider nothing is requested.
        if (provider != null) {
            locationManager.requestLocationUpdates(provider, minTime, minDistance, LOCATION_LISTENER);
        }

        // The result does not depend on the provider chosen above. Cached fixes are tried in a
        // fixed order of network, GPS, then passive, and the first non-null fix is used however
        // old it is.
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }

        if (location != null) {
            double latitude = location.getLatitude();   // 获取纬度
            double longitude = location.getLongitude(); // 获取经度
            Logger.debug("lat , lng ====" + latitude + "," + longitude);
            double[] coordinates = offsetCoordinates(latitude , longitude);
            return coordinates;
        }
        // With no cached fix from any provider, the raw pair {0.0, 0.0} is returned without
        // offsetting. For comparison, offsetCoordinates(0, 0) would give {0.006, 0.0065}.
        double[] coordinates = {0.0, 0.0};

        return coordinates;
    }

    /**
     * 经纬度坐标偏移转换，返回 {纬度, 经度}
     */
     public static double[] offsetCoordinates(double latitude, double longitude) {
         double pi = 52.35987755982988; // 3000π/180
         // Treats (longitude, latitude) as a point in the plane. z is its distance from the origin
         // plus a small sine term in latitude, and theta is its angle plus a small cosine term in
         // longitude.
         double z = Math.sqrt(longitude * longitude + latitude * latitude) + 0.00002 * Math.sin(latitude * pi);
         double theta = Math.atan2(latitude, longitude) + 0.000003 * Math.cos(longitude * pi);
         // The point is rebuilt from z and theta and then shifted by fixed offsets. At the origin,
         // z = 0 + 0.00002·sin 0 = 0, so both products with z vanish and the result is latitude
         // 0.006, longitude 0.0065.
         longitude = z * Math.cos(theta) + 0.0065;
         latitude = z * Math.sin(theta) + 0.006;
         double[] retValues = {latitude, longitude};
         return retValues;
     }

}

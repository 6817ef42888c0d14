/*
 * Filters an ad response down to the ads whose template and target type fit the requested ad type.
 * It also writes error and exposure rows through Dao implementations. filterAds works on a copy of
 * the response's ad list and reports each rejection or bad URL through logError. It then writes
 * the filtered list back into the response by reflection, so later readers of that response see
 * only accepted ads.
 */
package com.wellatra.mjsdk.db;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.googlecode.protobuf.format.JsonFormat;
import com.wellatra.mjsdk.Sdk;
import com.wellatra.mjsdk.utils.AppInfoUtil;
import com.wellatra.mjsdk.utils.Logger;
import com.wellatra.mjsdk.view.EAdsType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class AdRecordUtils {
    private AdRecordUtils() {

    }

    public static ArrayList<Sdk.Response.ImpressionAd> filterAds(Context context, String adLocationId, int requestAdsType, Sdk.Response responseBody) {
        if (null == responseBody) return null;

        final ArrayList<Integer> acceptTemplates = EAdsType.getValues(requestAdsType);

        // Copied into a mutable list because rejected ads are removed in place below.
        final ArrayList<Sdk.Response.ImpressionAd> impressionAds = new ArrayList<>(responseBody.getImpAdsList());

        for (int i = 0; i < impressionAds.size(); i++) {
            final Sdk.Response.ImpressionAd impressionAd = impressionAds.get(i);
            final int templateId;
            // Wall request types read template and target type from the apps part of an ad, and
            // every other type reads them from the banner part.
            if (requestAdsType == EAdsType.WALL_DL.getValue() || requestAdsType == EAdsType.WALL.getValue()) {
                templateId = impressionAd.getApps().getTemplateId();
            } else {
                templateId = impressionAd.getBannerAds().getTemplateId();
            }
            boolean accept = false;
            // An ad is accepted when its template id is one of the accepted ids and its target
            // type number is in that template's support list; a null support list rejects it.
            for (int j = 0, size = acceptTemplates.size(); j < size; j++) {
                if (acceptTemplates.get(j) == templateId) {
                    final ArrayList<Integer> supportTargetValues = EAdsType.getSupportTargetType(templateId);
                    final int tartgetTypeValue;
                    if (requestAdsType == EAdsType.WALL_DL.getValue() || requestAdsType == EAdsType.WALL.getValue()) {
                        tartgetTypeValue = impressionAd.getApps().getTargetType().getNumber();
                    } else {
                        tartgetTypeValue = impressionAd.getBannerAds().getTargetType().getNumber();
                    }
                    if (null != supportTargetValues && supportTargetValues.contains(tartgetTypeValue)) {
                        accept = true;
                        break;
                    }
                }
            }
            if (!accept) {
                // Stepping i back makes the loop visit the element that shifted into slot i. For
                // example, removing index 2 of 5 moves old index 3 to index 2, which is checked
                // next.
                impressionAds.remove(i);
                i--;
                logError(context, adLocationId, 1002, "require template id " + acceptTemplates.get(0) + "," + acceptTemplates.get(1) + ",response " + templateId, null, JsonFormat.printToString(responseBody));
            }

            if (!TextUtils.isEmpty(impressionAd.getBannerAds().getBtnUrl())
                    && !impressionAd.getBannerAds().getBtnUrl().matches("http[s]?://.+")
                    && !TextUtils.isEmpty(impressionAd.getApps().getBtnUrl())
                    && !impressionAd.getApps().getBtnUrl().matches("http[s]?://.+")) {
                logError(context, adLocationId, 1005, "btn url is not start with http(s)", null, JsonFormat.printToString(responseBody));
            }

            if (!TextUtils.isEmpty(impressionAd.getBannerAds().getClickUrl())
                    && !impressionAd.getBannerAds().getClickUrl().matches("http[s]?://.+")
                    && !TextUtils.isEmpty(impressionAd.getApps().getClickUrl())
                    && !impressionAd.getApps().getClickUrl().matches("http[s]?://.+")) {
                logError(context, adLocationId, 1005, "click url is not start with http(s)", null, JsonFormat.printToString(responseBody));
            }
        }

        try {
            // Protobuf messages expose no setter, so the private repeated field is overwritten by
            // reflection. If this fails, the response keeps its unfiltered ads, although the
            // filtered list is still returned.
            final Field declaredField = Sdk.Response.class.getDeclaredField("impAds_");
            declaredField.setAccessible(true);
            declaredField.set(responseBody, impressionAds);
            Logger.log("过滤后的ads的数量为：" + responseBody.getImpAdsCount());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if (responseBody.getImpAdsCount() == 0) {
            logError(context, adLocationId, responseBody.getCode(), "no response ads", null, null);
        }
        return impressionAds;
    }

    /**
     * Builds one error row keyed by column name and returns the result of the insert. The guard
     * skips only a call where every argument is null and the number is 0.
     */
    public static boolean logError(Context context, String adLocationId, int error_num, String error_msg, String request_info, String error_info) {
        if (null == context && error_num == 0 && null == error_msg && null == request_info && null == error_info) {
            return false;
        }
        Dao dao = new DBErrorDao(context);
        HashMap<String, Object> requestData = new HashMap<>();
        requestData.put(DatabaseConstants.COLUMN_APP_KEY, AppInfoUtil.getAppKey(context));
        requestData.put(DatabaseConstants.COLUMN_PACKAGE_NAME, AppInfoUtil.getPackageName(context));
        requestData.put(DatabaseConstants.COLUMN_AD_LOCATION_ID, adLocationId);
        requestData.put(DatabaseConstants.COLUMN_ERROR_NUM, error_num);
        requestData.put(DatabaseConstants.COLUMN_ERROR_MSG, error_msg);
        requestData.put(DatabaseConstants.COLUMN_REQUEST_INFO, request_info);
        requestData.put(DatabaseConstants.COLUMN_ERROR_INFO, error_info);

        return dao.insert(requestData);
    }

    public static boolean logExposure(Context context, @NonNull String url, String adId, Sdk.Response.ImpressionAd requestInfo) {
        if (!url.matches("http[s]?://.+")) {
            return false;
        }

        Dao dao = new DBExposureDao(context);

        HashMap<String, Object> requestData = new HashMap<>();
        requestData.put(DatabaseConstants.COLUMN_APP_KEY, AppInfoUtil.getAppKey(context));
        requestData.put(DatabaseConstants.COLUMN_PACKAGE_NAME, AppInfoUtil.getPackageName(context));
        requestData.put(DatabaseConstants.COLUMN_AD_ID, adId);
        requestData.put(DatabaseConstants.COLUMN_REQUEST_INFO, requestInfo);

        requestData.put(DatabaseConstants.COLUMN_EXP_INFO, url.substring(url.indexOf("?") + 1));
        requestData.put(DatabaseConstants.COLUMN_EXP_BASE, url.split("\\?")[0] + "/off?");

        return dao.insert(requestData);
    }

}

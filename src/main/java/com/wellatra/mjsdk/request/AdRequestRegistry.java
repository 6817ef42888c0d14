/*
 * Keeps one default ad request per ad type and recovers a cached default response for a type.
 * getEntries fills the shared list lazily with BANNER, INSERT and INFO entries. findResponse scans
 * that same list, so it returns null until getEntries has run once. Responses come from
 * DefaultAdCache, keyed by request URL.
 */
package com.wellatra.mjsdk.request;

import android.content.Context;
import android.text.TextUtils;

import com.googlecode.protobuf.format.JsonFormat;
import com.wellatra.mjsdk.Sdk;
import com.wellatra.mjsdk.request.requestBean.RequestBean;
import com.wellatra.mjsdk.utils.DefaultAdCache;
import com.wellatra.mjsdk.view.EAdsType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 各类型广告（Banner, Insert, Info）的默认请求参数，以及按广告类型查找缓存的默认广告。
 */
public final class AdRequestRegistry {

    private static final String BANNER_REQUEST_KEY = "YOUR_BANNER_REQUEST_KEY"; // 请自己替换
    private static final String INSERT_REQUEST_KEY = "YOUR_INSERT_REQUEST_KEY"; // 请自己替换
    private static final String INFO_REQUEST_KEY = "YOUR_INFO_REQUEST_KEY"; // 请自己替换

    /**
     * Shared by findResponse and getEntries; it starts empty and is replaced by buildEntries the
     * first time getEntries finds it empty.
     */
    private static List<AdRequestEntry> requestEntries = new ArrayList<>();

    public static Sdk.Response findResponse(Context context, Integer adsType) {
        Map<String, Sdk.Response> cacheAds = DefaultAdCache.getInstance(context).getDefaultAds();
        if (cacheAds == null) {
            return null;
        }

        // The first entry with a non-empty URL and a matching type wins. adsType is unboxed for
        // the == test, so a null type throws NullPointerException. Every entry reports the same
        // SDK_URL, so the type only decides whether any match exists.
        AdRequestEntry entry = null;
        for (AdRequestEntry requestEntry : requestEntries) {
            if (requestEntry != null && !TextUtils.isEmpty(requestEntry.getUrl())
                    && adsType == requestEntry.type) {
                entry = requestEntry;
                break;
            }
        }
        if (entry != null) {
            for (String key : cacheAds.keySet()) {
                if (entry.getUrl().equals(key)) {
                    try {
                        Sdk.Response.Builder builder = Sdk.Response.newBuilder();
                        // Round-trips the cached message through JSON into a new builder, so the
                        // caller gets a separate Response. On a parse error the stack trace is
                        // printed and the method ends with null.
                        JsonFormat.merge(JsonFormat.printToString(cacheAds.get(key)), builder);
                        return builder.build();
                    } catch (JsonFormat.ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return null;
    }

    private AdRequestRegistry() {
    }

    public static List<AdRequestEntry> getEntries(Context context) {
        if (requestEntries == null || requestEntries.isEmpty()) {
            requestEntries = buildEntries(context);
        }
        return requestEntries;
    }

    private static List<AdRequestEntry> buildEntries(Context context) {
        List<AdRequestEntry> entries = new ArrayList<>();
        // Each entry holds a request with a single impression for its key, passing 1 to
        // addImpression.
        entries.add(new AdRequestEntry(EAdsType.BANNER.getValue(),
                new RequestBean.DataBuilder(context).addImpression(BANNER_REQUEST_KEY, 1).build()));
        entries.add(new AdRequestEntry(EAdsType.INSERT.getValue(),
                new RequestBean.DataBuilder(context).addImpression(INSERT_REQUEST_KEY, 1).build()));
        entries.add(new AdRequestEntry(EAdsType.INFO.getValue(),
                new RequestBean.DataBuilder(context).addImpression(INFO_REQUEST_KEY, 1).build()));
        return entries;
    }

    public static class AdRequestEntry {
        private RequestBean request;
        private int type;

        public AdRequestEntry(int type, RequestBean request) {
            this.type = type;
            this.request = request;
        }

        /**
         * Every entry returns this same URL whatever its type, and it is the key looked up in the
         * default-ad cache.
         */
        public String getUrl() {
            return ApiUrls.SDK_URL;
        }

        public RequestBean getRequest() {
            return request;
        }

        public int getType() {
            return type;
        }
    }
}

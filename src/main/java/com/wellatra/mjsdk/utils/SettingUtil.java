/*
 * Keeps the ad configuration in two slots, a current setting and a pending new one, held in static
 * fields and mirrored in SharedPreferences under separate keys. getInstance loads both slots from
 * storage once. fetchRemoteSetting sends the current version to the config endpoint. When the
 * reply is newer than both slots, it stores the reply as pending and promotes it to current at
 * once. The value getters read the pending slot first, then the current one, then fixed defaults,
 * and a static requested flag stops requestUpdate from fetching again after one non-null reply.
 */
package com.wellatra.mjsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.wellatra.mjsdk.annotations.JsonElement;
import com.wellatra.mjsdk.request.ApiUrls;
import com.wellatra.mjsdk.request.callback2.ResultCallback;
import com.wellatra.mjsdk.request.dispatch.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置工具类
 */
public class SettingUtil {

    /**
     * Preference keys for the current and the pending setting JSON; promoteNewSetting moves data
     * from the second key to the first.
     */
    private static final String advSettingKey = "sp_adv_setting";
    private static final String newAdvSettingKey = "sp_new_adv_setting";
    /**
     * 当前广告设置
     */
    private static AdvSetting currentSetting;
    /**
     * 新的广告设置
     */
    private static AdvSetting newSetting;

    /**
     * Set only after a non-null reply, so a failed or empty fetch leaves it false and the next
     * requestUpdate tries again.
     */
    private static boolean requested = false;

    /**
     * onError receives current -1 when no context was given. onLoaded receives success false and a
     * new version of -1 when the reply was null.
     */
    public interface LoadCallback {
        /**
         * 加载失败
         * @param current 设备当前版本号
         * @param e 异常
         */
        void onError(int current, Exception e);

        /**
         * 加载完成
         * @param success 请求是否成功
         * @param current 设备当前版本号
         * @param neww 远程下发的最新版本号
         * @param setting 远程下发的数据
         */
        void onLoaded(boolean success, int current, int neww, AdvSetting setting);
    }

    /**
     * Implemented by AdvSetting; the SettingUtil getters of the same names add a
     * pending-then-current lookup and their own defaults on top.
     */
    public static interface SettingValues {
        int getSettingVersion();

        int getDefaultAdVersionCode();

        int getAdvRequestCount();

        boolean isCouponShown();

        long getExposureTime();

        long getAdvShownPeriod();

        boolean isCouponAdvClickable();

        boolean isCouponShownAgain();
    }

    /**
     * volatile, so the double-checked lock in getInstance never publishes a partly built instance.
     */
    private static volatile SettingUtil instance;

    /**
     * Returns null for a null context. Otherwise the context is used only on the first call, which
     * loads both slots and registers the DefaultAdCache observer once. Load failures are only
     * logged, and the instance is still returned.
     */
    public static SettingUtil getInstance(Context context) {
        if (null == context)
            return null;
        if (instance == null) {
            synchronized (SettingUtil.class) {
                if (instance == null) {
                    instance = new SettingUtil();
                    if (!ensureCurrentLoaded(context)) {
                        Logger.f("加载当前配置失败");
                    }
                    if (!ensureNewLoaded(context)) {
                        Logger.f("加载新配置失败");
                    }
                    EventDispatcher.getInstance().registerObserver(DefaultAdCache.getInstance(context));
                }
            }
        }
        return instance;
    }
    
    public void requestUpdate(Context context, LoadCallback callback) {
    	// The flag is set only inside the reply handler, so each call made before the first reply
    	// arrives starts its own request.
    	if (!isRequested())
    		fetchRemoteSetting(context, callback);
    }

    public void fetchRemoteSetting(final Context context, final LoadCallback callback) {
    	if (null != context) {
    		// Captured before the request, so the callbacks report the version that was sent; it
    		// is -1 when no current setting exists.
    		final int currentVersion = getCurrentVersion();
    		RequestManager.getInstance().requestConfig(context, ApiUrls.CONFIG_URL, currentVersion, new ResultCallback() {
    			
    			@Override
    			public void onSuccess(String url, Object result) {
    				AdvSetting ns = (AdvSetting) result;
    				if (null == ns) {
    					if (null != callback)
    						callback.onLoaded(false, currentVersion, -1, null);
    				} else if (null == currentSetting || currentSetting.version < ns.version) {
    					if (null != newSetting && ns.version <= newSetting.version)
    						Logger.f("最新默认配置已经在更新");
    					else
    						Logger.f("开始更新默认配置");
    					if (null != callback)
    						callback.onLoaded(true, currentVersion, ns.version, ns);
    				} else if (null != callback) {
    					callback.onLoaded(true, currentVersion, ns.version, ns);
    				}

    				if (null != ns) {
    					Logger.f("保存新设置");
    					Logger.f(ns.toString());
    					// Stored only when strictly newer than both slots: with current 3 and
    					// pending 5, a reply of 5 is ignored and a reply of 6 replaces the pending
    					// one. Promotion follows at once, so the pending slot stays filled only if
    					// promotion fails.
    					if ((null == currentSetting || currentSetting.version < ns.version)
    							&& (null == newSetting || newSetting.version < ns.version)) {
    						newSetting = ns;
    						saveNewSetting(context, ns);
    						promoteNewSetting(context);
    						Logger.f("保存新设置成功");
    					}
    					// Marked for any non-null reply, newer or not, so no later requestUpdate
    					// call fetches again.
    					markRequested();
    				}
    			}
    			
    			@Override
    			public void onStart() {}
    			
    			// Passes the version that was sent together with the exception; neither slot
    			// changes.
    			@Override
    			public void onFailure(String url, String error, Exception e) {
    				if (null != callback)
    					callback.onError(currentVersion, e);
    			}
    		});
    	} else {
    		if (null != callback)
    			callback.onError(-1, new NullPointerException("Context is null"));
    	}
    }

    /**
     * 从SharePreference中读取设置
     *
     * @param context
     * @param current true 读取当前设置，false 读取新设置
     */
    public static AdvSetting readSetting(Context context, boolean current) {
        AdvSetting advsetting = null;
        SharedPreferences sp;
        JSONObject jsonAdvSetting = null;

        if (null != context) {
            sp = context.getSharedPreferences(SdkConstants.SP_NAME, Context.MODE_PRIVATE);
            String v;
            // Null is returned when the key is absent or empty, or when the JSON lacks any field
            // that fromJson reads. getInt, getBoolean and getJSONObject throw JSONException on a
            // missing key, and that exception is caught here.
            if (null != sp && !TextUtils.isEmpty(v = sp.getString((current ? advSettingKey : newAdvSettingKey), null)))
                try {
                    jsonAdvSetting = new JSONObject(v);
                    advsetting = AdvSetting.fromJson(jsonAdvSetting);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
        return advsetting;
    }

    public static boolean ensureCurrentLoaded(Context context) {
        // Reads storage only while the slot is empty, so a later change to the stored JSON is not
        // picked up. Returns true when the slot already held a value.
        if (null == currentSetting) {
            currentSetting = readSetting(context, true);
            return null != currentSetting;
        }

        return true;
    }

    public static boolean ensureNewLoaded(Context context) {
        if (null == newSetting) {
            newSetting = readSetting(context, false);
            return null != newSetting;
        }

        return true;
    }

    /**
     * Copies the pending setting into the current key and removes the pending key in one commit,
     * then swaps the in-memory slots. If toJson fails, neither storage nor memory changes, and
     * with no pending setting in memory or storage it does nothing.
     */
    public synchronized void promoteNewSetting(Context context) {
        if (null == newSetting)
            ensureNewLoaded(context);

        if (null != newSetting && null != context) {
            SharedPreferences sp = context.getApplicationContext().getSharedPreferences(SdkConstants.SP_NAME, Context.MODE_PRIVATE);
            if (null != sp)
                try {
                    sp.edit().putString(advSettingKey, newSetting.toJson().toString())
                            .remove(newAdvSettingKey).commit();
                    currentSetting = newSetting;
                    newSetting = null;
                    Logger.f("更新默认配置成功");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }

    }

    /**
     * 保存新设置
     */
    public synchronized boolean saveNewSetting(Context context, AdvSetting advSetting) {
        // Writes only the pending key and returns the commit result. It returns false for a null
        // setting, a null context or a JSON failure. The in-memory pending slot is set by the
        // caller, not here.
        if (null != advSetting && null != context) {
            SharedPreferences sp = context.getApplicationContext().getSharedPreferences(SdkConstants.SP_NAME, Context.MODE_PRIVATE);
            if (null != sp)
                try {
                    return sp.edit().putString(newAdvSettingKey, advSetting.toJson().toString())
                            .commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
        return false;
    }

    public static class AdvSetting implements SettingValues {

        public static class AdvSettingData {

            /**
             * These field names match the JSON keys that toJson and fromJson use, and all seven
             * keys must be present for fromJson to succeed.
             */
            private int defaultAdVersion;
            @JsonElement(type = int.class, required = true)
            private int adRequestCount;
            private boolean displayCoupon;
            @JsonElement(type = long.class, required = true)
            private long exposurePeriod;
            @JsonElement(type = long.class, required = true)
            private long adSwitchInterval;
            private boolean isCouponAdClickable;
            private boolean displayCouponAgain;

            public int getDefaultAdVersion() {
                return defaultAdVersion;
            }

            public void setDefaultAdVersion(int defaultAdVersion) {
                this.defaultAdVersion = defaultAdVersion;
            }

            public int getAdRequestCount() {
                return adRequestCount;
            }

            public void setAdRequestCount(int adRequestCount) {
                this.adRequestCount = adRequestCount;
            }

            public boolean getDisplayCoupon() {
                return displayCoupon;
            }

            public void setDisplayCoupon(boolean displayCoupon) {
                this.displayCoupon = displayCoupon;
            }

            public long getExposurePeriod() {
                return exposurePeriod;
            }

            public void setExposurePeriod(long exposurePeriod) {
                this.exposurePeriod = exposurePeriod;
            }

            public long getAdSwitchInterval() {
                return adSwitchInterval;
            }

            public void setAdSwitchInterval(long adSwitchInterval) {
                this.adSwitchInterval = adSwitchInterval;
            }

            public boolean getIsCouponAdClickable() {
                return isCouponAdClickable;
            }

            public void setIsCouponAdClickable(boolean isCouponAdClickable) {
                this.isCouponAdClickable = isCouponAdClickable;
            }

            public boolean getDisplayCouponAgain() {
                return displayCouponAgain;
            }

            public void setDisplayCouponAgain(boolean displayCouponAgain) {
                this.displayCouponAgain = displayCouponAgain;
            }
        }

        /**
         * The setting version, compared against both slots to decide whether a reply is stored.
         */
        @JsonElement(type = int.class, defaultValue = 0, required = true)
        private int version;
        @JsonElement(type = AdvSettingData.class, required = true)
        private AdvSettingData data;

        @Override
        public int getSettingVersion() {
            return version;
        }

        /**
         * These null-data fallbacks (-1, 1, false) are reachable through
         * getPendingDefaultAdVersion. The other SettingUtil getters check data first and use their
         * own defaults.
         */
        @Override
        public int getDefaultAdVersionCode() {
            return null == data ? -1 : data.getDefaultAdVersion();
        }

        @Override
        public int getAdvRequestCount() {
            return null == data ? 1 : data.getAdRequestCount();
        }

        @Override
        public boolean isCouponShown() {
            return null != data && data.getDisplayCoupon();
        }

        @Override
        public long getExposureTime() {
            return null == data ? 1 : data.getExposurePeriod();
        }

        @Override
        public long getAdvShownPeriod() {
            return null == data ? 1 : data.getAdSwitchInterval();
        }

        @Override
        public boolean isCouponAdvClickable() {
            return null != data && data.getIsCouponAdClickable();
        }

        @Override
        public boolean isCouponShownAgain() {
            return null != data && data.getDisplayCouponAgain();
        }

        private JSONObject toJson() throws JSONException {
            JSONObject jsonSetting = new JSONObject();

            jsonSetting.put("version", version);
            JSONObject jsonDatatt;
            jsonSetting.put("data", jsonDatatt = new JSONObject());
            if (null != data) {
                jsonDatatt.put("defaultAdVersion", data.defaultAdVersion);
                jsonDatatt.put("adRequestCount", data.adRequestCount);
                jsonDatatt.put("displayCoupon", data.displayCoupon);
                jsonDatatt.put("exposurePeriod", data.exposurePeriod);
                jsonDatatt.put("adSwitchInterval", data.adSwitchInterval);
                jsonDatatt.put("isCouponAdClickable", data.isCouponAdClickable);
                jsonDatatt.put("displayCouponAgain", data.displayCouponAgain);
            }
            return jsonSetting;
        }

        private static AdvSetting fromJson(JSONObject obj) throws JSONException {
            if (null == obj)
                return null;

            AdvSetting advSetting = new AdvSetting();
            // version is required; JSON without it throws JSONException to the caller.
            advSetting.version = obj.getInt("version");
            // data is replaced with a fresh object before filling, so a parsed setting never has
            // null data.
            advSetting.setData(new AdvSettingData());
            AdvSettingData datatt = advSetting.getData();
            JSONObject jsonData = obj.getJSONObject("data");
            if (null != jsonData) {
                datatt.defaultAdVersion = jsonData.getInt("defaultAdVersion");
                datatt.adRequestCount = jsonData.getInt("adRequestCount");
                datatt.displayCoupon = jsonData.getBoolean("displayCoupon");
                datatt.exposurePeriod = jsonData.getLong("exposurePeriod");
                datatt.adSwitchInterval = jsonData.getLong("adSwitchInterval");
                datatt.isCouponAdClickable = jsonData.getBoolean("isCouponAdClickable");
                datatt.displayCouponAgain = jsonData.getBoolean("displayCouponAgain");
            }
            return advSetting;
        }

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public AdvSettingData getData() {
            return data;
        }

        public void setData(AdvSettingData data) {
            this.data = data;
        }
    }

    /**
     * 获取即将更新的新设置默认广告版本号
     * @return 没有新设置时为 0
     */
    public int getPendingDefaultAdVersion() {
        // 0 means there is no pending setting; a pending setting with null data gives -1 through
        // getDefaultAdVersionCode.
        int defaultAdVersion = 0;
        if (null != newSetting) {
            defaultAdVersion = newSetting.getDefaultAdVersionCode();
        }

        return defaultAdVersion;
    }

    public int getCurrentVersion() {
        // -1 when nothing is current; fetchRemoteSetting sends this value, so a first run reports
        // -1.
        return null == currentSetting ? -1 : currentSetting.getVersion();
    }

    /**
     * 获取已经更新完成的当前设置显示默认的广告版本号
     * @return 没有当前设置时为 -1
     */
    public int getCurrentDefaultAdVersion() {
        int defaultAdVersion = -1;
        if (null != currentSetting && null != currentSetting.data) {
            defaultAdVersion = currentSetting.getDefaultAdVersionCode();
        }

        return defaultAdVersion;
    }

    public int getAdvRequestCount() {
        // The pending slot wins over the current one: with a pending count of 3 and a current
        // count of 2, this returns 3. Promotion clears the pending slot, so the current slot
        // usually answers, and 1 applies when neither slot has data.
        if (null != newSetting && null != newSetting.data)
            return newSetting.getAdvRequestCount();

        if (null != currentSetting && null != currentSetting.data)
            return currentSetting.getAdvRequestCount();

        return 1;
    }

    public boolean isCouponShown() {
        if (null != newSetting && null != newSetting.data)
            return newSetting.isCouponShown();

        if (null != currentSetting && null != currentSetting.data)
            return currentSetting.isCouponShown();

        // Defaults to true when no slot has data, while AdvSetting.isCouponShown with null data
        // gives false.
        return true;
    }

    public long getExposureTime() {
        if (null != newSetting && null != newSetting.data)
            return newSetting.getExposureTime();

        if (null != currentSetting && null != currentSetting.data)
            return currentSetting.getExposureTime();

        // Falls back to 1000 when neither slot has data, whereas AdvSetting on its own would give
        // 1.
        return 1000;
    }

    public long getAdvShownPeriod() {
        if (null != newSetting && null != newSetting.data)
            return newSetting.getAdvShownPeriod();

        if (null != currentSetting && null != currentSetting.data)
            return currentSetting.getAdvShownPeriod();

        // Falls back to 20000 when neither slot has data.
        return 20000;
    }

    public boolean isCouponAdvClickable() {
        if (null != newSetting && null != newSetting.data)
            return newSetting.isCouponAdvClickable();

        if (null != currentSetting && null != currentSetting.data)
            return currentSetting.isCouponAdvClickable();

        return false;
    }

    public boolean isCouponShownAgain() {
        if (null != newSetting && null != newSetting.data)
            return newSetting.isCouponShownAgain();

        if (null != currentSetting && null != currentSetting.data)
            return currentSetting.isCouponShownAgain();

        return false;
    }

    /**
     * Instance methods over a static flag, so every instance and caller in the process sees the
     * same answer.
     */
    public boolean isRequested() {
    	return requested;
    }

    public void markRequested() {
    	requested = true;
    }
}

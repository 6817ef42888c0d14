/*
 * Keeps two sets of default ad responses, each keyed by request URL. savedAdMap is the last
 * complete set, persisted under DEFAULT_ADV_KEY. adMap is a set still being filled, persisted
 * under NEW_DEFAULT_ADV_KEY. updateDefaultAds requests every registered entry missing from adMap
 * and then fetches its image. Once every entry has a response and a cached bitmap, saveAds
 * promotes adMap to the saved set, removes the pending key, sets adMap to null and promotes
 * pending settings. Notifications from an Observable start the update, and asynchronous callbacks
 * compare object identity so that results landing after adMap was replaced are discarded.
 */
package com.wellatra.mjsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.wellatra.mjsdk.Sdk.Response;
import com.wellatra.mjsdk.Sdk.Response.ImpressionAd;
import com.wellatra.mjsdk.annotations.JsonElement;
import com.wellatra.mjsdk.request.AdRequestRegistry;
import com.wellatra.mjsdk.request.AdRequestRegistry.AdRequestEntry;
import com.wellatra.mjsdk.request.BitmapCache;
import com.wellatra.mjsdk.request.callback2.ResultCallback;
import com.wellatra.mjsdk.request.dispatch.RequestManager;
import com.wellatra.mjsdk.request.requestBean.BeanDao;
import com.wellatra.mjsdk.request.requestBean.ShareInfoResolver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * 默认广告缓存
 * 
 */
public class DefaultAdCache implements Observer {

	/**
	 * volatile so the double-checked locking in getInstance never hands out a partially
	 * constructed object.
	 */
	private volatile static DefaultAdCache instance;
	private static Context appContext;
	/**
	 * Both maps are static and reassigned, not edited, by saveAds and clearAds; callbacks rely on
	 * the reference changing to detect that they are stale.
	 */
	private static Map<String, Response> adMap = new HashMap<String, Response>();
	private static Map<String, Response> savedAdMap = new HashMap<String, Response>();
	public final static String NEW_DEFAULT_ADV_KEY = "sp_new_default_adv";
	public final static String DEFAULT_ADV_KEY = "sp_default_adv";
	
	/**
	 * Restores both maps from SharedPreferences; adMap keeps its empty default when no pending set
	 * is stored or it fails to parse.
	 */
	private DefaultAdCache(Context appContext) throws Exception {
		if (instance != null) {
			throw new Exception(DefaultAdCache.class.getSimpleName() + " is single instance mode, do not break it!");
		}
		DefaultAdCache.appContext = appContext;
		savedAdMap = loadSavedAds(true);
		Map<String, Response> newAds = loadSavedAds(false);
		if (newAds != null) {
			adMap = newAds;
		}
	}

	/**
	 * Returns null when context is null on the first call, or when construction throws. After the
	 * first success, context is ignored.
	 */
	public static DefaultAdCache getInstance(Context context) {
		if (instance == null) {
			synchronized (DefaultAdCache.class) {
				if (instance == null) {
					try {
						if(context == null){
							return null;
						}
						instance = new DefaultAdCache(context.getApplicationContext());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return instance;
	}
	
	public synchronized void updateDefaultAds() {
		Logger.log("开始更新默认广告");
		// Stays true only when this pass started no response or image request; otherwise the
		// callbacks decide later whether everything is cached.
		boolean shouldSave = true;
		List<AdRequestEntry> adRequestEntries = AdRequestRegistry.getEntries(appContext);
		for (final AdRequestEntry entry : adRequestEntries) {
			final String url = entry.getUrl();
			if(adMap.get(url) == null) {
				shouldSave = false;
				// Captures the map current at request time, so onSuccess writes only if adMap is
				// still that same object, not one replaced by saveAds or clearAds.
				final Map<String, Response> currentMap = adMap;
				Logger.log("默认广告url：" + url);
				RequestManager.getInstance().requestWithoutCache(appContext, url, entry.getRequest(), entry.getType(), new ResultCallback() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(String tag, Object data) {
						if(currentMap == adMap){
							Logger.log("加载默认广告img：" + tag);
							// 同步缓存数据
							currentMap.put(tag, (Response) data);
							// Persists the partial set after each response, so the constructor can
							// resume from it after a restart.
							saveNewAds(currentMap);
							// 加载广告图片
							requestAdImage(tag, (Response) data);
						}
					}

					@Override
					public void onFailure(String tag, String message, Exception exception) {
						Logger.log("加载默认广告失败：" + tag);
					}
				});
			} else {
				// 广告数据已缓存但图片未缓存时重新请求图片
				if(!BitmapCache.getInstance().hasBitmap(appContext, getImageUrl(adMap.get(url)))){
					shouldSave = false;
					requestAdImage(url, adMap.get(url));
				}
			}
		}
		
		// Reached with shouldSave true only when every registered URL already had a response and
		// an image; allAdsCached still checks that the counts match.
		if (shouldSave && allAdsCached()) {
			saveAds();
		} 
	}
	
	/**
	 * On success it saves only if adMap still maps url to this exact response. Otherwise the
	 * freshly loaded bitmap is deleted, because the entry was replaced or cleared meanwhile.
	 * Responses without an image URL start no load.
	 */
	private void requestAdImage(final String url, final Response response){
		String imgUrl = getImageUrl(response);
		if(!TextUtils.isEmpty(imgUrl)){
			Logger.log("请求默认广告img：" + imgUrl);
			BitmapCache.getInstance().loadBitmap(appContext, imgUrl, new ResultCallback() {
				
				@Override
				public void onSuccess(String tag, Object data) {
					// 如果该url缓存的广告仍然相同
					synchronized (DefaultAdCache.this) {
						if(adMap.get(url) == response) {
							if (allAdsCached()) {
								saveAds();
							}
							Logger.log("请求默认广告img成功：" + tag);
						} else {
							BitmapCache.getInstance().deleteBitmap(appContext, tag, true);
						}
					}
				}
				
				@Override
				public void onStart() {
				}
				
				@Override
				public void onFailure(String tag, String message, Exception exception) {
				}

			}, true);
		}
	}
	
	/**
	 * A null registry or a null adMap counts as complete. Otherwise the entry count must equal
	 * adMap's size, so 3 entries against 2 responses gives false. Each entry also needs a response
	 * whose image is in BitmapCache.
	 */
	private synchronized boolean allAdsCached() {
		List<AdRequestEntry> adRequestEntries = AdRequestRegistry.getEntries(appContext);
		if (adRequestEntries == null) {
			return true;
		}
		if (adMap == null) {
			return true;
		}
		if (adRequestEntries.size() != adMap.keySet().size()) {
			return false;
		}
		for (AdRequestEntry entry : adRequestEntries) {
			if (adMap.get(entry.getUrl()) == null) {
				return false;
			}
			String key = getImageUrl(adMap.get(entry.getUrl()));
			if (!BitmapCache.getInstance().hasBitmap(appContext, key)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * commit writes synchronously; the complete set and the removal of the pending key go in one
	 * edit.
	 */
	private synchronized void saveAds() {
		if (adMap != null) {
			appContext.getSharedPreferences(SdkConstants.SP_NAME, Context.MODE_PRIVATE).edit()
					.putString(DEFAULT_ADV_KEY, JsonUtil.toJson(adMap)).remove(NEW_DEFAULT_ADV_KEY).commit();
			savedAdMap = adMap;
			adMap = null;
			// 保存广告之后更新配置表
			SettingUtil.getInstance(appContext).promoteNewSetting(appContext);
			Logger.log("更新默认广告成功");
		}
	}

	/**
	 * Reloads from preferences when savedAdMap is null; the result can still be null if nothing
	 * valid is stored.
	 */
	public Map<String, Response> getDefaultAds() {
		if (savedAdMap == null) {
			savedAdMap = loadSavedAds(true);
		}
		return savedAdMap;
	}

	private Map<String, Response> loadSavedAds(boolean isLoadDefault) {
		SharedPreferences sp = appContext.getSharedPreferences(SdkConstants.SP_NAME, Context.MODE_PRIVATE);
		// An empty stored string makes the JSONObject constructor throw, so a missing key yields
		// null rather than an empty map.
		String defaultAdJson = sp.getString(isLoadDefault ? DEFAULT_ADV_KEY : NEW_DEFAULT_ADV_KEY, "");
		try {
			JSONObject json = new JSONObject(defaultAdJson);
			if (json.keys() == null) {
				return null;
			}
			Iterator<String> keys = json.keys();
			Map<String, Response> defaultAds = new HashMap<String, Response>();
			while (keys.hasNext()) {
				String key = keys.next();
				// Any value that fails to parse aborts the whole load into the catch, so one bad
				// entry makes the method return null.
				Response data = JsonUtil.fromJson(Response.class, json.getJSONObject(key));
				defaultAds.put(key, data);
			}
			return defaultAds;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private void saveNewAds(Map<String, Response> map){
		if(map != null) {
			String json = JsonUtil.toJson(map);
			appContext.getSharedPreferences(SdkConstants.SP_NAME,Context.MODE_PRIVATE).edit()
					.putString(NEW_DEFAULT_ADV_KEY, json)
					.commit();
		}
	}
	
	/**
	 * Deletes the cached images of the pending set and starts a fresh empty map. The persisted
	 * preference keys and savedAdMap are left untouched.
	 */
	public synchronized void clearAds() {
		if (adMap != null) {
			Iterator<String> iterator = adMap.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String imgUrl = getImageUrl(adMap.get(key));
				if(!TextUtils.isEmpty(imgUrl)){
					BitmapCache.getInstance().deleteBitmap(appContext, imgUrl, true);
				}
			}
		}
		adMap = new HashMap<String, Response>();
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Reacts only to an Object[] of exactly {Integer 0, Bundle} whose "type" is 1 or 2. It
		// refreshes ads only when a pending default ad version exists, which is a value above -1.
		// It then always requests a settings update.
		if (data != null && data instanceof Object[]) {
			Object[] objects = (Object[])data;
			if (objects.length == 2 && objects[0] instanceof Integer
					&& ((Integer) objects[0]).intValue() == 0
					&& objects[1] instanceof Bundle) {
				int operation = ((Bundle) objects[1]).getInt("type");
				if (operation == 1 
						|| operation == 2) {
					// 开始更新默认广告图片
					if (SettingUtil.getInstance(appContext)
							.getPendingDefaultAdVersion() > -1) {
						updateDefaultAds();
					}
					SettingUtil.getInstance(appContext).requestUpdate(appContext, null);
				}
			}
		}
	}
	
	/**
	 * Takes the image from the first impression ad only: its banner elements are parsed into
	 * BeanDao, and ShareInfoResolver picks an image or icon. Returns null when there are no ads or
	 * the parse fails.
	 */
	private String getImageUrl(Response response) {
		if (response != null && response.getImpAdsList() != null && response.getImpAdsCount() > 0
				&& response.getImpAds(0) != null) {
			ImpressionAd ad = response.getImpAds(0);
			BeanDao shareInfo;
			try {
				shareInfo = JsonUtil.fromJson(BeanDao.class, ad.getBannerAds().getElements());
			} catch (JsonElement.JsonNotInvalidException e) {
				e.printStackTrace();
				return null;
			}
			ShareInfoResolver resolver = new ShareInfoResolver(shareInfo);
			return resolver.getImageOrIcon();
		}
		return null;
	}
}

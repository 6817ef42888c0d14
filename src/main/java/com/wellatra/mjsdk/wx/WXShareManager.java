/*
 * Wraps the WeChat open SDK for sharing. A lazily created singleton registers the app id read by
 * AppInfoUtil. Callers build a ShareContent, and sendShare routes it by getType to sendText,
 * sendImage or sendWebpage; each fills a WXMediaMessage and sends a SendMessageToWX.Req for the
 * given scene. share adds an availability check and, when WeChat is missing or too old, stores an
 * error record through DBErrorDao instead of sending. onResP turns a WeChat response into a Bundle
 * with a boolean share result and dispatches it as event 1.
 */
package com.wellatra.mjsdk.wx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.wellatra.mjsdk.db.DBErrorDao;
import com.wellatra.mjsdk.db.Dao;
import com.wellatra.mjsdk.utils.AppInfoUtil;
import com.wellatra.mjsdk.utils.EventDispatcher;
import com.wellatra.mjsdk.utils.Logger;
import com.wellatra.mjsdk.utils.ToastUtil;

import java.util.HashMap;

/**
 * 微信分享管理
 */
public class WXShareManager {
	//微信分享场景
	public static final int SCENE_SESSION = SendMessageToWX.Req.WXSceneSession;//分享给朋友
	public static final int SCENE_TIMELINE = SendMessageToWX.Req.WXSceneTimeline;//分享到朋友圈
    
	/**
	 * Edge length in pixels of the square thumbnail that sendImage scales a resource image to.
	 */
	private static final int THUMB_SIZE = 150;
	private Context context;
	/**
	 * Static and rewritten by the constructor, so it holds the id read when the singleton was
	 * built.
	 */
	private static String appId;
	private IWXAPI api;
	private static WXShareManager instance;

	private WXShareManager(Context context) {
		this.context = context;
		appId = AppInfoUtil.getWxAppId(context);
		if (appId != null) {
			registerWx(context);
		}
	}

	/**
	 * Builds the instance with the context of the first call and returns that same instance
	 * afterwards; contexts passed on later calls are ignored.
	 */
	public static WXShareManager getInstance(Context context) {
		if (instance == null) {
			instance = new WXShareManager(context);
		}
		return instance;
	}

	/**
	 * 微信是否可用
	 */
	public boolean isWxAvailable() {
		// Requires both an installed client and SDK API support; a false result also shows a
		// toast.
		boolean isAvailable = (api.isWXAppInstalled() && api.isWXAppSupportAPI());
		if (!isAvailable) {
			ToastUtil.showToast(context, "您尚未安装微信客户端或微信版本过低！");
		}
		return isAvailable;
	}

	/**
	 * Called only when an app id was found; otherwise api stays null, and isWxAvailable and
	 * sendShare dereference it.
	 */
	private void registerWx(Context context) {
		api = WXAPIFactory.createWXAPI(context, appId, true);
		api.registerApp(appId);
	}

	/**
	 * Values returned by ShareContent.getType that sendShare switches on; TYPE_OTHER has no send
	 * path.
	 */
	public static final int TYPE_TEXT = 1;//文本
	public static final int TYPE_IMAGE = 2;//图片
	public static final int TYPE_WEBPAGE = 3;//网页
	public static final int TYPE_OTHER = 4;//其他

	/**
	 * 微信分享内容
	 */
	public interface ShareContent {
		String getTitle();
		String getDescription();
		String getUrl();
		int getResId();
		Bitmap getThumbnail();
		int getType();
	}

	public void share(String title, String content, String url, int resId, Bitmap bitmap) {
		if (isWxAvailable()) {
			ShareContent sc;
			// A text share is chosen only when the resource id is -1 and the bitmap is null
			// together. Either one alone gives a BitmapWebpageContent, and sendWebpage then uses
			// the bitmap or else decodes the resource.
			if(resId == -1 && bitmap == null){
				sc = new TextShareContent(title, content, url);
			} else {
				sc = new BitmapWebpageContent(title, content, url, resId, bitmap);
			}
			sendShare(sc, SCENE_TIMELINE);
		} else {//微信不可用
			// Records the failure as error 1009 with an empty ad location, and nothing is sent.
			Dao errorDao = new DBErrorDao(context);
			HashMap<String, Object> errorMap = new HashMap<String, Object>();
			errorMap.put("app_key", AppInfoUtil.getAppKey(context));
			errorMap.put("package_name", AppInfoUtil.getPackageName(context));
			errorMap.put("ad_location_id", "");
			errorMap.put("error_num", 1009);
			errorMap.put("error_msg", "wx app is uninstalled or version low");
			errorDao.insert(errorMap);
		}
	}
	
	/**
	 * Intent extra keys that ShareActivity reads for the title, url, content, resource id and
	 * image url.
	 */
	public static class ShareExtras {  
        public static final String TITLE="title";  
        public static final String URL="url";  
        public static final String CONTENT="content";  
    	public static final String RES_ID = "resID";
    	public static final String IMAGE_URL = "imageUrl";
    }
	
	public void sendShare(ShareContent shareContent, int scene){
		// Checks installation only, not API support as isWxAvailable does.
		if (!api.isWXAppInstalled()) {
			Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
			return;
		}
		switch (shareContent.getType()) {
		case TYPE_TEXT:
			sendText(scene, shareContent);
			break;
		case TYPE_IMAGE:
			sendImage(scene, shareContent);
			break;
		case TYPE_WEBPAGE:
			sendWebpage(scene, shareContent);
			break;
		// TYPE_OTHER and unknown types send nothing.
		default:
			break;
		}
		
	}

	/**
	 * 文本内容对应图文消息
	 */
	public static class TextShareContent implements ShareContent {
		private String description;//网页描述
		private String url;
		private String title;
		public TextShareContent(String title, String description, String url) {
			this.description = description;
			this.title = title;
			this.url = url;
		}

		@Override
		public String getDescription() {
			return description;
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public String getUrl() {
			return url;
		}
		@Override
		public int getResId() {
			// -1 matches the no-resource marker used by ShareActivity and share.
			return -1;
		}
		@Override
		public Bitmap getThumbnail() {
			return null;
		}

		@Override
		public int getType() {
			return TYPE_TEXT;
		}
	}

	/**
	 * 图片内容
	 */
	public static class ResourceImageContent implements ShareContent {
		private int resId;

		public ResourceImageContent(int resId) {
			this.resId = resId;
		}

		@Override
		public String getDescription() {
			return null;
		}

		@Override
		public String getTitle() {
			return null;
		}

		@Override
		public String getUrl() {
			return null;
		}
		@Override
		public int getResId() {
			return resId;
		}
		@Override
		public Bitmap getThumbnail() {
			return null;
		}
		
		@Override
		public int getType() {
			return TYPE_IMAGE;
		}
	}

	/**
	 * 带缩略图的网页内容
	 */
	public static class BitmapWebpageContent implements ShareContent {
		private int resId;
		private Bitmap thumbnail;
		private String url;
		private String title;
		private String description;//网页描述

		public BitmapWebpageContent(String title, String description, String url, int resId, Bitmap thumbnail) {
			this.title = title;
			this.description = description;
			this.url = url;
			this.resId = resId;
			this.thumbnail = thumbnail;
		}

		@Override
		public String getDescription() {
			return description;
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public String getUrl() {
			return url;
		}
		@Override
		public int getResId() {
			return resId;
		}
		@Override
		public Bitmap getThumbnail() {
			return thumbnail;
		}

		@Override
		public int getType() {
			return TYPE_WEBPAGE;
		}
	}

	/**
	 * Despite the text type, this sends a webpage message, so the url, title and description all
	 * reach WeChat.
	 */
	private void sendText(int scene, ShareContent content) {
		// 初始化一个WXWebpageObject对象
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = content.getUrl();
		String message = content.getDescription();
		// 用WXWebpageObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.description = message;
		msg.title = content.getTitle();

		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("textshare"); // transaction字段用于唯一标识一个请求
		req.message = msg;
		req.scene = scene;
		// 调用api接口发送数据到微信
		api.sendReq(req);
	}

	private void sendImage(int scene, ShareContent content) {
		// Decodes the full resource image and uses it as the image object, with a 150x150 scaled
		// copy as the thumbnail; the decoded original is recycled right after scaling.
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), content.getResId());
		WXImageObject imgObj = new WXImageObject(bmp);
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		// 设置缩略图
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
		bmp.recycle();
		msg.setThumbImage(thumbBmp);
		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("imgshareappdata");
		req.message = msg;
		req.scene = scene;
		// 调用api接口发送数据到微信
		api.sendReq(req);
	}

	private void sendWebpage(int scene, ShareContent content) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = content.getUrl();
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = content.getTitle();
		msg.description = content.getDescription();
		// A supplied thumbnail takes priority; otherwise the resource id is decoded, and a null
		// decode leaves the message without a thumbnail.
		if(content.getThumbnail() != null){
			msg.setThumbImage(content.getThumbnail());
		} else {
			Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), content.getResId());
			if(thumb != null){
				msg.setThumbImage(thumb);
			}
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = scene;
		api.sendReq(req);
	}

	private String buildTransaction(final String type) {
		// Appends the current millisecond time to the type, e.g. "webpage" at time 42 gives
		// "webpage42", so requests sent in different milliseconds get distinct transaction ids.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * Creates a separate IWXAPI with signature checking off, independent of the registered api
	 * field.
	 */
	public IWXAPI getWxApi(Context context) {
		return WXAPIFactory.createWXAPI(context, AppInfoUtil.getWxAppId(context), false);
	}

	public static class ResultExtras {
		public static final String SHARE_RESULT = "shareResult";
	}
	
	/**
	 * 处理分享结果并分发
	 */
	public void onResP(BaseResp resp) {
		// ERR_OK maps to true, and user cancel or auth denied map to false. Any other code leaves
		// the bundle without SHARE_RESULT, yet the event is still dispatched.
		Logger.log("resp.errCode:" + resp.errCode + ",resp.errStr:" + resp.errStr);
		Bundle bundle = new Bundle();
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			// 分享成功
			bundle.putBoolean(ResultExtras.SHARE_RESULT, true);
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			// 用户取消
			bundle.putBoolean(ResultExtras.SHARE_RESULT, false);
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			// 用户拒绝授权
			bundle.putBoolean(ResultExtras.SHARE_RESULT, false);
			break;
		default:
			break;
		}
		EventDispatcher.getInstance().dispatchEvent(1, bundle);
	}
}

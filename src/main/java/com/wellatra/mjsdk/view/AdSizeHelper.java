/*
 * Works out an ad's on-screen pixel size from its type. getDefaultSize picks a fixed design size,
 * and getScaledSize scales that size to the current screen width. A null type, or a type without a
 * design size, yields null.
 */
package com.wellatra.mjsdk.view;

import android.content.Context;

import com.wellatra.mjsdk.utils.Logger;
import com.wellatra.mjsdk.utils.ScreenUtil;

/**
 * 广告尺寸辅助类
 */
@SuppressWarnings("unused")
public class AdSizeHelper {
	/** 横幅广告默认大小 */
	private static final int[] BANNER_SIZE = {640, 100};
	/** 信息流广告默认大小 */
	private static final int[] INFO_SIZE = {640, 200};
	/** 插屏广告默认大小 */
	private static final int[] INSERT_SIZE = {600, 500};
	private static final int[] INSERT_DL_SIZE = {600, 500};
	/** 轮播广告默认大小 */
	private static final int[] WALL_SIZE = {600, 180};
	private static final int[] WALL_DL_SIZE = {600, 180};
	
	private AdSizeHelper(){}

	/**
	 * 根据广告类型返回大小
	 */
	public static int[] getScaledSize(Context context, EAdsType adType) {
		if(adType == null)
			return null;

		int[] defaultSize =  getDefaultSize(adType);
		// A type with no default size, such as OPEN, has no size either.
		if(defaultSize == null)
			return null;
        Logger.debug("default size :" + defaultSize[0] + "x" + defaultSize[1]);

        float ratio = 1.0f;
		int defaultWidth = defaultSize[0];
		int defaultHeight = defaultSize[1];
		int[] scaledSize = new int[2];
		switch (adType) {
			case BANNER:
			case INFO:
			case BANNER_DL:
			case INFO_DL:
				// Fills the screen width and keeps the aspect ratio: on a 1080-wide screen,
				// 640x100 becomes 1080x168 (ratio 1.6875, height truncated from 168.75).
				ratio = (ScreenUtil.getScreenWidth(context) * 1.0f) / (defaultWidth * 1.0f);
				scaledSize[0] = ScreenUtil.getScreenWidth(context);
				scaledSize[1] = (int)(defaultHeight * ratio);
				break;
				
			case WALL:
			case WALL_DL:
				// Same scaling, but 40 narrower than the screen: a width of 1080 gives 1040, and
				// the height is 180*1040/600 = 312.
				ratio = ((ScreenUtil.getScreenWidth(context) - 40) * 1.0f) / (defaultWidth * 1.0f);
				scaledSize[0] = ScreenUtil.getScreenWidth(context) - 40;
				scaledSize[1] = (int)(defaultHeight * ratio);
				break;
				
			case INSERT:
			case INSERT_DL:
				// Takes 600/720 of the screen width and keeps the 600:500 shape, so a 1080-wide
				// screen gives 900x750.
				ratio = (defaultWidth * 1.0f) / 720.0f;
				scaledSize[0] = (int)(ScreenUtil.getScreenWidth(context) * ratio);
				scaledSize[1] = (int)((defaultHeight
						* ScreenUtil.getScreenWidth(context)) * ratio/ defaultWidth);
				break;
				
			case OPEN:
			default:
				scaledSize[0] = defaultWidth;
				scaledSize[1] = defaultHeight;
				break;
		}
		Logger.debug("scale size :" + scaledSize[0] + "x" + scaledSize[1]);
		
		return scaledSize;
	}

	/***
	 * 根据广告类型获取预设大小
	 */
	public static int[] getDefaultSize(EAdsType adType){

		int[] size = null;

		// Switching on a null adType throws NullPointerException; getScaledSize checks for null
		// before calling this.
		switch (adType){
			case BANNER:
			case BANNER_DL:
				size = BANNER_SIZE;
				break;
			case INFO:
			case INFO_DL:
				size = INFO_SIZE;
				break;
			case WALL:
				size = WALL_SIZE;
				break;
			case WALL_DL:
				size = WALL_DL_SIZE;
				break;
			case INSERT:
				size = INSERT_DL_SIZE;
				break;
			case INSERT_DL:
				size = INSERT_SIZE;
				break;
			default:
				break;
		}

		return size;
	}
}

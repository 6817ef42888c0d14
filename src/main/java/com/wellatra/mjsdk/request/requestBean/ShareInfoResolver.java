/*
 * Wraps a dao and answers share fields with fallbacks. Each share getter uses its own share_*
 * value and, when TextUtils.isEmpty reports it null or empty, falls back to the plain field. Image
 * and icon fall back to each other, in opposite orders in the two getters.
 */
package com.wellatra.mjsdk.request.requestBean;

import android.text.TextUtils;

/**
 * 判断所有值的解析类
 * <p>
 * 例如兼容处理过程分享图，分享标题，分享描述，分享链接，图标，图片。。。
 */

public class ShareInfoResolver
{
	private BeanDao dao;


	public ShareInfoResolver(BeanDao dao)
	{
		this.dao = dao;
	}


	public String getDesc()
	{
		return dao.getDesc();
	}


	public String getContent()
	{
		return dao.getContent();
	}


	public String getTitle()
	{
		return dao.getTitle();
	}

	/**
	 * 优先使用image图片，为空时使用icon图标
	 *
	 * @return
	 */
	public String getImageOrIcon()
	{
		String pic = dao.getImage();
		if (TextUtils.isEmpty(pic)) {
			return dao.getIcon();
		}
		return pic;
	}

	public String getIconOrImage()
	{
		String icon = dao.getIcon();
		if (TextUtils.isEmpty(icon)) {
			return dao.getImage();
		}
		return icon;
	}

	public String getShareImage()
	{
		// This is a three-step chain: share_image, then image, then icon. For example, if
		// share_image and image are empty and icon is "a.png", it returns "a.png". The result is
		// still empty if all three are.
		String image = dao.getShare_image();
		if (TextUtils.isEmpty(image)) {
			image = getImageOrIcon();
		}
		return image;
	}


	public String getShareTitle()
	{
		String title = dao.getShare_title();
		if (TextUtils.isEmpty(title)) {
			title = getTitle();
		}
		return title;
	}


	public String getShareSubtitle()
	{
		String desc = dao.getShare_subtitle();
		if (TextUtils.isEmpty(desc)) {
			desc = getDesc();
		}
		return desc;
	}
}

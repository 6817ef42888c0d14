/*
 * Read-only holder filled by JsonUtil's reflection, which matches each field name to a JSON key;
 * there are no setters, so renaming a field such as share_image or share_subtitle stops it
 * receiving its value.
 */
package com.wellatra.mjsdk.request.requestBean;

/**
 * The texts and images of an ad, read from its "elements" JSON.
 */
public class BeanDao
{
	private String title;

	private String desc;

	private String content;

	private String image;

	private String icon;

	private String share_image;

	private String share_title;

	private String share_subtitle;


	public String getTitle()
	{
		return title;
	}


	public String getDesc()
	{
		return desc;
	}


	public String getContent()
	{
		return content;
	}


	public String getImage()
	{
		return image;
	}


	public String getIcon()
	{
		return icon;
	}


	public String getShare_image()
	{
		return share_image;
	}


	public String getShare_title()
	{
		return share_title;
	}


	public String getShare_subtitle()
	{
		return share_subtitle;
	}
}

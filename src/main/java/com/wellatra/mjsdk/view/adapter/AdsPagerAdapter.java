/*
 * Supplies pages for the banner ViewPager: BANNER templates get an ImageView with a default
 * drawable, BANNER_DL templates get an ItemView, and any other template fails creation. Binding an
 * ItemView hands the ad to it and listens for its image-loaded callback; binding an ImageView
 * parses the element JSON and loads the image-or-icon through BitmapCache. Once an image is in
 * place its position joins exposedPositions, and the exposure is reported at once if the page is
 * current, shown and its Activity has focus. Tapping opens AdWebViewActivity with the click URL
 * when a network is available.
 */
package com.wellatra.mjsdk.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.wellatra.mjsdk.Sdk.Response.ImpressionAd;
import com.wellatra.mjsdk.Sdk.Response.ImpressionAd.BannerAd;
import com.wellatra.mjsdk.annotations.JsonElement;
import com.wellatra.mjsdk.plugin.LoadPluginUtil;
import com.wellatra.mjsdk.request.BitmapCache;
import com.wellatra.mjsdk.request.NetworkUtil;
import com.wellatra.mjsdk.request.callback2.ResultCallback;
import com.wellatra.mjsdk.request.requestBean.BeanDao;
import com.wellatra.mjsdk.request.requestBean.ShareInfoResolver;
import com.wellatra.mjsdk.ui.AdWebViewActivity;
import com.wellatra.mjsdk.utils.JsonUtil;
import com.wellatra.mjsdk.view.AdSizeHelper;
import com.wellatra.mjsdk.view.EAdsType;
import com.wellatra.mjsdk.view.ItemView;

import java.util.List;

/**
 * 为banner视图的ViewPager提供数据的适配器
 * 
 * @ClassName: AdsPagerAdapter
 */
public class AdsPagerAdapter extends AdsBaseAdapter {

	public AdsPagerAdapter(Context context,
			List<ImpressionAd> items, String exposureKey, String label) {
		super(context, items, exposureKey, label);
	}

	@Override
	public View newItemView(ViewGroup parent, int position,ImpressionAd item)
			throws Exception {
		// Throws when item or its banner ad is null, before they are read below.
		super.newItemView(parent, position, item);
		View view;
		BannerAd bannerAd = item.getBannerAds();
		int templateId = bannerAd.getTemplateId();
		if (templateId == EAdsType.BANNER.getValue()) {
			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			try {
				// The placeholder drawable comes from the core plugin's resources; on failure the
				// error is printed and the ImageView stays empty until an ad image is bound.
				Drawable drawable = LoadPluginUtil.getPluginLoader(context,
						LoadPluginUtil.getDefaultCorePlugin(context)).getDrawableByName(context, "wellatra_sdk_banner_default_image", LoadPluginUtil.getDefaultCorePlugin(context));
				imageView.setImageDrawable(drawable);
			} catch (Exception e) {
				e.printStackTrace();
			}
			imageView.setBackgroundColor(Color.TRANSPARENT);
			view = imageView;
		} else if (templateId == EAdsType.BANNER_DL.getValue()) {
			ItemView itemView = new ItemView(context);
			// The adapter label is passed as the view's ad id.
			itemView.setADID(label);
			view = itemView;
		} else {
			throw new Exception("request BANNER ad ,response "
					+ EAdsType.valueOf(templateId));
		}
		return view;
	}

	@Override
	public void bindItemView(final int position, final View itemView, final ImpressionAd item,
			final ViewGroup parent) {
		if (itemView instanceof ItemView) {
			final ItemView itemView1 = (ItemView) itemView;
			itemView1.setImageLoadFinishListener(new ItemView.ImageLoadFinishListener() {
				@Override
                public void onImageLoadFinish(int position) {
					exposedPositions.add(position);
					ViewPager parentView = (ViewPager) parent;
					if(parentView.getCurrentItem() == position){
						// The context is cast to Activity here, so this adapter needs an Activity
						// context, whereas the insert adapter also accepts other
						// ContextThemeWrappers.
						if(itemView.isShown()&&((Activity)context).hasWindowFocus())
							submitExposure(item, exposureKey, item.getImpressionSeqNo());
					}
                }
			});
			itemView1.bindAd(item, exposureKey, position);
		} else if (itemView instanceof ImageView) {
			final ImageView imageView = (ImageView) itemView;
			BeanDao beanDao = null;
			try {
				beanDao = JsonUtil.fromJson(BeanDao.class, item.getBannerAds().getElements());
			} catch (JsonElement.JsonNotInvalidException e1) {
				e1.printStackTrace();
				// Both a parse error and a null result stop binding before the click listener is
				// attached.
				return;
			}
			if(beanDao==null){
				return;
			}
			ShareInfoResolver shareInfo = new ShareInfoResolver(beanDao);
			BitmapCache.getInstance().loadBitmap(context,
					shareInfo.getImageOrIcon(), new ResultCallback() {
						@Override
						public void onStart() {
							
						}

						@Override
						public void onSuccess(String key, Object object) {
							if(object instanceof Bitmap){
								imageView.setImageBitmap((Bitmap)object);
								exposedPositions.add(position);
								ViewPager parentView = (ViewPager) parent;
								if(parentView.getCurrentItem() == position){
									if(itemView.isShown()&&((Activity)context).hasWindowFocus())
										submitExposure(item, exposureKey, item.getImpressionSeqNo());
								}
							}
						}

						@Override
						public void onFailure(String steps, String key,
								Exception e) {
							
						}
					});
		}
		// Reached for ItemView pages and for image pages that parsed; the click URL is read from
		// the item at tap time.
		itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (NetworkUtil.isNetworkAvailable(context)) {
					Intent intent = new Intent(context,
							AdWebViewActivity.class);
					intent.putExtra("REDIRECT_URI",
							item.getBannerAds().getClickUrl());
					context.startActivity(intent);
				}
			}
		});
	}

	@Override
	public int[] measureItem(ViewGroup parent) {
		// Banner pages use the BANNER scaled size as is, without reading the container width.
		return AdSizeHelper.getScaledSize(parent.getContext(),
				EAdsType.BANNER);
	}
}

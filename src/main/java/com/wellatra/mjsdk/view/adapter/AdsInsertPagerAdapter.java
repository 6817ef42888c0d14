/*
 * Supplies pages for the insert ad ViewPager, choosing a plain ImageView with a default drawable
 * or an InsertPage from the banner's template id. bindItemView either hands the ad to the
 * InsertPage, which reports back when its image has loaded, or parses the element JSON and loads
 * the image-or-icon into the ImageView through BitmapCache. In both cases a loaded image adds the
 * position to exposedPositions and reports an exposure at once if that page is current, shown and
 * focused. Pages that bind without a parse error open AdWebViewActivity with the click URL when
 * tapped and a network is available.
 */
package com.wellatra.mjsdk.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.wellatra.mjsdk.Sdk.Response.ImpressionAd;
import com.wellatra.mjsdk.annotations.JsonElement;
import com.wellatra.mjsdk.plugin.LoadPluginUtil;
import com.wellatra.mjsdk.request.NetworkUtil;
import com.wellatra.mjsdk.request.BitmapCache;
import com.wellatra.mjsdk.request.callback2.ResultCallback;
import com.wellatra.mjsdk.request.requestBean.BeanDao;
import com.wellatra.mjsdk.request.requestBean.ShareInfoResolver;
import com.wellatra.mjsdk.ui.AdWebViewActivity;
import com.wellatra.mjsdk.utils.JsonUtil;
import com.wellatra.mjsdk.view.AdSizeHelper;
import com.wellatra.mjsdk.view.EAdsType;
import com.wellatra.mjsdk.view.insert.InsertPage;

import java.util.List;

/**
 * 为插入式视图的ViewPager提供数据的适配器
 * 
 * @ClassName: AdsInsertPagerAdapter
 */
public class AdsInsertPagerAdapter extends AdsBaseAdapter {

	public AdsInsertPagerAdapter(Context context,
			List<ImpressionAd> items, String exposureKey, String label) {
		super(context, items, exposureKey, label);
	}

	@Override
	public View newItemView(ViewGroup parent, int position, ImpressionAd item) throws Exception {
		View view = null;
		// This adapter skips the base null check, so item and its banner ad must be non-null here.
		int templateId =
                item.getBannerAds().getTemplateId();
		if (templateId == EAdsType.INSERT.getValue()) {
			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setBackgroundColor(Color.TRANSPARENT);
			try {
				// The placeholder drawable comes from the core plugin's resources; if loading
				// fails the error is printed and the ImageView stays empty until bindItemView sets
				// the ad image.
				Drawable drawable = LoadPluginUtil.getPluginLoader(context,
						LoadPluginUtil.getDefaultCorePlugin(context))
						.getDrawableByName(context, "wellatra_sdk_insert_default_image",LoadPluginUtil.getDefaultCorePlugin(context));
				imageView.setImageDrawable(drawable);
			} catch (Exception e) {
				e.printStackTrace();
			}
			view = imageView;
		} else if (templateId == EAdsType.INSERT_DL
                .getValue()) {
			InsertPage insertcall = new InsertPage(context);
			// The adapter label is passed as the page's ad id.
			insertcall.setADID(label);
			view = insertcall;
		}
		// Template ids other than INSERT and INSERT_DL end in this exception.
		if (view == null) {
			throw new Exception("request INSERT ad ,"
					+ "response " + EAdsType.valueOf(templateId));
		}
		return view;
	}

	@Override
	public void bindItemView(final int position, final View itemView,
			final ImpressionAd item, final ViewGroup parent) {
		if (null != item) {
			if (itemView instanceof InsertPage) {
				final InsertPage insertcall = (InsertPage) itemView;
				insertcall
						.setImageLoadFinishListener(new InsertPage.OnImageLoadFinishListener() {
							@Override
							public void onLoadFinished(int position) {
								exposedPositions.add(position);
								ViewPager parentView = (ViewPager) parent;
								if (parentView.getCurrentItem() == position) {
									// Focus here is the InsertPage's own window focus, not the
									// Activity's.
									if (itemView.isShown() && insertcall.hasWindowFocus())
									submitExposure(item, exposureKey, item.getImpressionSeqNo());
								}
							}
						});
				insertcall.bindAd(item, exposureKey, position);
			} else if (itemView instanceof ImageView) {
				final ImageView imageView = (ImageView) itemView;
				BeanDao beanDao = null;
				try {
					beanDao = JsonUtil.fromJson(BeanDao.class, item
							.getBannerAds().getElements());
				} catch (JsonElement.JsonNotInvalidException e1) {
					e1.printStackTrace();
					// A parse failure returns before the click listener below is attached, so such
					// a page is not clickable.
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
									Context currContext = context;
									boolean hasWindowFocus = false;
									// Activity is tested first because it is itself a
									// ContextThemeWrapper; other wrappers take focus from the item
									// view, and any other context never exposes here.
									if (currContext instanceof Activity) {
										hasWindowFocus = ((Activity) currContext).hasWindowFocus();
									}else if(currContext instanceof ContextThemeWrapper){
										hasWindowFocus = itemView.hasWindowFocus();
									}
									if (hasWindowFocus) {
										ViewPager parentView = (ViewPager) parent;
										if (parentView.getCurrentItem() == position) {
											if (itemView.isShown())
												submitExposure(item,
														exposureKey, item.getImpressionSeqNo());
										}
									}
								}
							}

							@Override
							public void onFailure(String steps, String key,
									Exception e) {
								
							}
						});
			}
		}
		// Attached for both page types once binding gets this far; the click URL is read from the
		// item at tap time.
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkUtil.isNetworkAvailable(context)) {
					Intent intent = new Intent(context,
							AdWebViewActivity.class);
					intent.putExtra("REDIRECT_URI",
							item.getBannerAds()
                                    .getClickUrl());
					context.startActivity(intent);
				}
			}
		});
	}

	@Override
	public int[] measureItem(ViewGroup parent) {
		// Insert pages use the INSERT scaled size as is, without reading the container width.
		return AdSizeHelper.getScaledSize(parent.getContext(),
				EAdsType.INSERT);
	}
}

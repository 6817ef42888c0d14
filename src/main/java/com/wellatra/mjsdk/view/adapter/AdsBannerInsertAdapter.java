/*
 * Builds and binds the ViewPager pages of the in-feed banner, picking one of three item views from
 * the banner's template id and target type number. newItemView picks the view. bindItemView parses
 * the banner's element JSON into share info, fills title and description for the download
 * templates, and loads the image-or-icon through BitmapCache. Only once that image arrives does
 * the page record its position in exposedPositions, schedule a delayed exposure check, resize its
 * container and get its click behaviour, which either shares through WXShareManager or opens
 * AdWebViewActivity. measureItem derives the page size from the INFO aspect ratio and the
 * container width.
 */
package com.wellatra.mjsdk.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.wellatra.mjsdk.Sdk.Response.ImpressionAd;
import com.wellatra.mjsdk.Sdk.Response.ImpressionAd.BannerAd;
import com.wellatra.mjsdk.annotations.JsonElement;
import com.wellatra.mjsdk.interfaces.OnViewClickListener;
import com.wellatra.mjsdk.receiver.NetworkStateChangedReceiver;
import com.wellatra.mjsdk.request.BitmapCache;
import com.wellatra.mjsdk.request.ImageCacheKey;
import com.wellatra.mjsdk.request.callback2.ResultCallback;
import com.wellatra.mjsdk.request.dispatch.ExecutorManager;
import com.wellatra.mjsdk.request.requestBean.BeanDao;
import com.wellatra.mjsdk.request.requestBean.ShareInfoResolver;
import com.wellatra.mjsdk.ui.AdWebViewActivity;
import com.wellatra.mjsdk.utils.JsonUtil;
import com.wellatra.mjsdk.utils.Logger;
import com.wellatra.mjsdk.utils.ScreenUtil;
import com.wellatra.mjsdk.utils.SettingUtil;
import com.wellatra.mjsdk.view.AdSizeHelper;
import com.wellatra.mjsdk.view.EAdsType;
import com.wellatra.mjsdk.view.banner.BannerInsertItemView;
import com.wellatra.mjsdk.view.banner.BannerInsertItemViewWithBtn;
import com.wellatra.mjsdk.view.banner.BannerInsertItemViewWithWords;
import com.wellatra.mjsdk.wx.WXShareManager;

import java.util.List;

/**
 * 插入式banner适配器
 * 
 * @ClassName: AdsBannerInsertAdapter
 */
public class AdsBannerInsertAdapter extends AdsBaseAdapter {
	

	public AdsBannerInsertAdapter(Context context,
			List<ImpressionAd> items, String exposureKey, String label) {
		super(context, items, exposureKey, label);
	}

	@Override
	public View newItemView(ViewGroup parent, int position, ImpressionAd item) throws Exception {
		// Throws when item or its banner ad is null; the null it returns otherwise is ignored.
		super.newItemView(parent, position, item);
		int templateId =item.getBannerAds().getTemplateId();
		int adTypeNumber = item.getAdType().getNumber();
		BannerInsertItemView itemView = null;
		// Template and target type must match in pairs: INFO with target 1 or INFO_SHARE with
		// target 3 give the plain view, INFO_DL with 1 the worded view, INFO_DL_SHARE with 3 the
		// view with a button; INFO_DL with target 3, for example, falls through to the exception.
		if ((templateId == EAdsType.INFO.getValue() && item.getBannerAds().getTargetType()
				.getNumber() == 1)||
				(templateId == EAdsType.INFO_SHARE.getValue()&&item.getBannerAds().getTargetType()
				.getNumber() == 3)) {
			itemView = new BannerInsertItemView(parent.getContext());
			return itemView;
		} else if (templateId == EAdsType.INFO_DL.getValue()&&item.getBannerAds().getTargetType().
				getNumber() == 1) {
			itemView = new BannerInsertItemViewWithWords(parent.getContext());
			return itemView;
		}else if (templateId == EAdsType.INFO_DL_SHARE.getValue()&&item.getBannerAds().getTargetType().
				getNumber() == 3) {
			itemView = new BannerInsertItemViewWithBtn(parent.getContext());
			return itemView;
		}
		// Any other template and target combination fails page creation with this exception.
		throw new Exception("request INSERT BANNER ad ,response "
				+ EAdsType.valueOf(adTypeNumber));
	}

	@Override
	public void bindItemView(final int position, final View view,
			final ImpressionAd item, ViewGroup parent) {
		if (null == item) {
			return;
		}
		// The cast holds because newItemView builds a BannerInsertItemView or one of its two
		// subclasses for every accepted template.
		final BannerInsertItemView itemView = (BannerInsertItemView) view;
		// Setup runs before the null checks, so the view is prepared even when the ad has no
		// banner data or its elements fail to parse.
		itemView.setupView(view.getContext(), (ViewGroup) view.getParent());
		if (item.getBannerAds() == null) {
			return;
		}
		final BannerAd bannerAd = item.getBannerAds();
		BeanDao beanDao = null;
		// A parse failure is only printed; beanDao stays null and the next check ends binding with
		// no image, exposure or click handler.
		try {
			beanDao = JsonUtil.fromJson(BeanDao.class, bannerAd.getElements());
		} catch (JsonElement.JsonNotInvalidException e) {
			e.printStackTrace();
		}
		if (beanDao == null) {
			return;
		}
		final ShareInfoResolver shareInfo = new ShareInfoResolver(beanDao);
		final int templateId = bannerAd.getTemplateId();
		// Only the download templates fill title and description, and these are the templates
		// built as the worded or button subclasses.
		if(templateId == EAdsType.INFO_DL.getValue()||templateId==EAdsType.INFO_DL_SHARE.getValue()){
			itemView.getmTvTitle().setText(shareInfo.getTitle());
			itemView.getmTvDesc().setText(shareInfo.getDesc());
		}
		// The share image's result is discarded here; the share click handlers later read the same
		// image from BitmapCache by ImageCacheKey.getKey of its URL.
		BitmapCache.getInstance().loadBitmap(view.getContext(),
				shareInfo.getShareImage(), new ResultCallback<Bitmap>() {
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(String key, Bitmap object) {
					}

					@Override
					public void onFailure(String steps, String key,
										  Exception e) {
					}
				});
		String imgorIconUrl = shareInfo.getImageOrIcon();
		// With an empty image-or-icon URL nothing below runs, so the page gets no exposure and no
		// click listener.
		if (!TextUtils.isEmpty(imgorIconUrl)) {
			BitmapCache.getInstance().loadBitmap(view.getContext(), imgorIconUrl,
					new ResultCallback<Bitmap>() {

						@Override
						public void onStart() {

						}

						@Override
						public void onSuccess(String key, Bitmap object) {
							if (object != null) {
								itemView.getImageAdv().setImageBitmap(object);
								// Recording the position marks the page as loaded, which
								// AdsBaseAdapter.canExpose requires before a later exposure.
								exposedPositions.add(position);
								if (view != null) {
									int[] location = new int[2];
									View parent = (View) view.getParent();
									parent.getLocationOnScreen(location);
									// The parent must lie wholly inside the screen size held by
									// ScreenUtil: on a 1080-wide screen a parent at x 0 with width
									// 1080 passes, while one at x -5 or at x 100 with width 1080
									// fails.
									if (location[0] >= 0 && (location[0] + parent.getWidth()) <=
											ScreenUtil.screenWidth 
										&& location[1] >= 0 && (location[1] + parent.getHeight()) 
										<= ScreenUtil.screenHeight) {
										// The parent is cast to ViewPager; only the page it
										// currently shows is exposed.
										if (((ViewPager) parent).getCurrentItem() == position) {
											if (view.isShown() && ((Activity) context).hasWindowFocus()) {			
												// After getExposureTime ms on an executor thread,
												// the same on-screen, current-page, shown and
												// focused checks run again. The exposure is sent
												// only if they all still pass.
												ExecutorManager.getInstance().submitRunnable(new Runnable() {
													@Override
					                                public void run() {
														try {
															// An interruption only cuts the wait short; the
															// checks below still run.
															Thread.sleep(SettingUtil.getInstance(context).getExposureTime());
                                                        } catch (InterruptedException e) {
	                                                        e.printStackTrace();
                                                        }
														// 二刷view可见性，视view可见性进行曝光
														int[] location = new int[2];
														View parent = (View) view.getParent();
														parent.getLocationOnScreen(location);
														if (location[0] >= 0 && (location[0] + parent.getWidth()) <=
																ScreenUtil.screenWidth
																&& location[1] >= 0 && (location[1] + parent.getHeight()) 
																<= ScreenUtil.screenHeight) {
															if (((ViewPager) parent).getCurrentItem() == position) {
																if (view.isShown() && ((Activity) context).hasWindowFocus()) {		
																	submitExposure(item,
																			exposureKey, item.getImpressionSeqNo());
																}
															}
														}
					                                }
												});
											}
										}
									}
								}
								int[] location = new int[2];
								itemView.getLocationInWindow(location);
								Logger.d("插入式banner在屏幕中的位置:" + "\t" + "w:"
										+ location[0] + "\t" + "h:"
										+ location[1]);
								// The ancestor three levels above the item view takes the layout
								// height of its own parent; this runs whether or not the page is
								// visible.
								View frameLayout = (View) ((View) itemView
										.getParent().getParent()
										.getParent());
								
								int parentHeight = ((View) frameLayout
										.getParent()).getLayoutParams().height;
								frameLayout.getLayoutParams().height=parentHeight;
								// Click behaviour depends on template and target: INFO_SHARE with
								// target 3 shares on an image tap, INFO_DL_SHARE with target 3
								// shares from both the button and the whole item, and everything
								// else opens the web view.
								if(templateId==EAdsType.INFO_SHARE.getValue()&&bannerAd.getTargetType().getNumber()==3){
									itemView.getImageAdv().setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											if (NetworkStateChangedReceiver.isNetworkConnected(context)) {
												// Nothing is shared when offline; the last argument
												// is whatever BitmapCache holds for the share image
												// at the moment of the tap.
												WXShareManager.getInstance(context).share(shareInfo.getShareTitle(),
														shareInfo.getShareSubtitle(),
														item.getLandingPageUrl(),
														-1,
														BitmapCache.getInstance().getBitmap(view.getContext(),ImageCacheKey.getKey(shareInfo.getShareImage())));
											}
										}
									});
								}else if(templateId==EAdsType.INFO_DL_SHARE.getValue()&&bannerAd.getTargetType().getNumber()==3){
									((BannerInsertItemViewWithBtn)itemView).setOnAdClickListener(new OnViewClickListener() {
										
										@Override
										public void onViewClick(View v) {
											if (NetworkStateChangedReceiver.isNetworkConnected(context)) {
												WXShareManager.getInstance(context).share(shareInfo.getShareTitle(),
														shareInfo.getShareSubtitle(),
														item.getLandingPageUrl(),
														-1,
														BitmapCache.getInstance().getBitmap(view.getContext(),ImageCacheKey.getKey(shareInfo.getShareImage())));
											}
										}
									});
									itemView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (NetworkStateChangedReceiver.isNetworkConnected(context)) {
												WXShareManager.getInstance(context).share(shareInfo.getShareTitle(),
														shareInfo.getShareSubtitle(),
														item.getLandingPageUrl(),
														-1,
														BitmapCache.getInstance().getBitmap(view.getContext(),ImageCacheKey.getKey(shareInfo.getShareImage())));
											}
										}
									});
								}else{
									// Every other template opens AdWebViewActivity with the
									// banner's click URL under REDIRECT_URI, but only while a
									// network is connected.
									itemView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (NetworkStateChangedReceiver.isNetworkConnected(context)) {
												Intent intent = new Intent(context,
														AdWebViewActivity.class);
												intent.putExtra(
														"REDIRECT_URI",
														bannerAd.getClickUrl());
												context.startActivity(intent);
											}
										}
									});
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

	@Override
	public int[] measureItem(ViewGroup parent) {
		int[] scaleSize = AdSizeHelper.getScaledSize(parent.getContext(),
				EAdsType.INFO);
		int width = 0;
		// The width is read from the grandparent of the pager; while it is 0, before layout, the
		// unscaled INFO size is returned instead.
		if ((width = ((View) parent.getParent().getParent()).getWidth()) > 0) {
			// Height keeps the INFO aspect ratio with integer division: a scaled size of 600 by
			// 100 and a width of 1080 give 1080 * 100 / 600 = 180.
			return new int[] { width, width * scaleSize[1] / scaleSize[0] };
		}
		return scaleSize;
	}
}

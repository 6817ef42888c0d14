/*
 * Shared base for the banner, in-feed banner and insert ViewPager adapters, holding the exposure
 * key and the set of page positions whose image has loaded. Subclasses add a position to
 * exposedPositions once their image binds and call submitExposure, which reports one exposure
 * through RequestManager. onIndexedViewClick is the second route: canExpose checks that the page
 * is loaded, fully on screen, focused and tagged with its own position, then the report is made
 * after the configured exposure delay on an executor thread.
 */
package com.wellatra.mjsdk.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;

import com.wellatra.mjsdk.Sdk.Response.ImpressionAd;
import com.wellatra.mjsdk.interfaces.OnIndexedViewClickListener;
import com.wellatra.mjsdk.request.dispatch.ExecutorManager;
import com.wellatra.mjsdk.request.dispatch.RequestManager;
import com.wellatra.mjsdk.utils.Logger;
import com.wellatra.mjsdk.utils.ScreenUtil;
import com.wellatra.mjsdk.utils.SettingUtil;

import java.util.HashSet;
import java.util.List;

/**
 * 为Banner，BannerInsert，Insert视图的ViewPager提供数据的适配器
 */
public abstract class AdsBaseAdapter extends
		SimpleBaseAdapter<ImpressionAd> implements OnIndexedViewClickListener {

	/**
	 * Positions whose image has loaded; the subclasses add to it, and canExpose reads it.
	 */
	protected HashSet<Integer> exposedPositions;

	protected String exposureKey = "";

	public AdsBaseAdapter(Context context, List<ImpressionAd> items,
			String exposureKey, String label) {
		super(context, items, label);
		this.exposureKey = exposureKey;
		exposedPositions = new HashSet<Integer>();
	}

	@Override
	public View newItemView(ViewGroup parent, int position, ImpressionAd item)
			throws Exception {
		// Subclasses that call this use it only for the null check and ignore the null return.
		if (null == item || item.getBannerAds() == null) {
			throw new Exception("ad is null");
		}
		return null;
	}

	/**
	 * 提交曝光
	 */
	protected void submitExposure(ImpressionAd item,
			String exposureKey, int... seqs) {
		Logger.d("submitExposure曝光 ：" + exposureKey);
		// Only the first sequence number is used: key "k" with seq 7 reports "k&seqs=7"; calling
		// with no numbers throws ArrayIndexOutOfBoundsException.
		RequestManager.getInstance().reportExposure(context, label,
				exposureKey + "&" + "seqs=" + seqs[0], item);
	}

	@Override
	public void onIndexedViewClick(final int position, final View view) {
		boolean canExpose = canExpose(context, position, items,
				exposedPositions, view);
		Logger.d("是否可以曝光？ ：" + canExpose);
		if (canExpose) {
			ExecutorManager.getInstance().submitRunnable(new Runnable() {
				@Override
                public void run() {
					try {
						Thread.sleep(SettingUtil.getInstance(context).getExposureTime());
                    } catch (InterruptedException e) {
	                    e.printStackTrace();
                    }
					// The item is looked up by position inside the task, after the wait.
					ImpressionAd item = items.get(position);
					if (null == item) {
						return;
					}
					Context currContext = context;
					if (currContext == null) {
						return;
					}
					submitExposure(item,
							exposureKey, item.getImpressionSeqNo());
                }
			});
		}
	}

	private boolean canExpose(Context currContext,
									 final int position, final List<ImpressionAd> items,
									 HashSet<Integer> exposedPositions, final View view) {
		if (view == null) {
			return false;
		}
		boolean hasWindowFocus = false;
		// Activity is tested first because it is itself a ContextThemeWrapper; other wrappers take
		// focus from the view, and any other context leaves focus false so nothing is exposed.
		if (currContext instanceof Activity) {
			hasWindowFocus = ((Activity) currContext).hasWindowFocus();
		}else if(currContext instanceof ContextThemeWrapper){
			hasWindowFocus = view.hasWindowFocus();
		}
		int[] location = new int[2];
		View parent = (View) view.getParent();
		parent.getLocationOnScreen(location);
		// The parent must fit wholly inside the ScreenUtil screen size, with no negative offset
		// and no overhang on the right or bottom.
		if (location[0] >= 0
				&& (location[0] + parent.getWidth()) <= ScreenUtil.screenWidth
				&& location[1] >= 0
				&& (location[1] + parent.getHeight()) <= ScreenUtil.screenHeight
				&& hasWindowFocus) {
			// Beyond visibility, the page must have loaded, with its position in exposedPositions,
			// and must carry an Integer tag under key -1 equal to position, which ties the view to
			// this page.
			return items != null
					&& exposedPositions.contains(position)
					&& view.getTag(-1) instanceof Integer
					&& (Integer) view.getTag(-1) == position;
		}
		return false;
	}
}

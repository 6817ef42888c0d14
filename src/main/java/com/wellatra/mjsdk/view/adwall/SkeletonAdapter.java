package com.wellatra.mjsdk.view.adwall;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.wellatra.mjsdk.Sdk;
import com.wellatra.mjsdk.interfaces.OnItemViewClickListener;
import com.wellatra.mjsdk.interfaces.OnViewClickListener;
import com.wellatra.mjsdk.view.EAdsType;

import java.util.List;

/**
 * The wall's list: placeholder rows until the ads arrive, then a row for each ad. The list is kept
 * by reference, not copied.
 */
public class SkeletonAdapter extends BaseAdapter {
	private Context context;
	private List<Sdk.Response.ImpressionAd> ads;
	private OnItemViewClickListener clickListener;
	private EAdsType adsType;
	private String showUrl;

	public SkeletonAdapter(Context context,
			List<Sdk.Response.ImpressionAd> ads, String showUrl, EAdsType adsType) {
		this.context = context;
		this.ads = ads;
		this.showUrl = showUrl;
		this.adsType = adsType;
	}

	public void setOnAdItemClickListener(OnItemViewClickListener clickListener) {
		this.clickListener = clickListener;
	}

	// Without data, a fixed number of placeholder rows is shown
	public int getCount() {
		// With null ads, getAd and getItem throw. getView reads ads only when they are set.
		return ads == null ? 15 : ads.size();
	}

	public Sdk.Response.ImpressionAd getAd(int position) {
		return ads.get(position);
	}

	public Object getItem(int position) {
		return getAd(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		AdItemView view = new AdItemView(context, adsType);
		if (ads != null) {
			view.bindAd(getAd(position), showUrl);
		}

		// Only download walls get a click handler. The listener always receives a null item and
		// position 0.
		if (adsType == EAdsType.WALL_DL) {
			view.setOnAdClickListener(new OnViewClickListener() {
				@Override
				public void onViewClick(View v) {
					if (clickListener != null) {
						clickListener.onItemViewClick(v, null, 0);
					}
				}
			});
		}

		return view;
	}
}

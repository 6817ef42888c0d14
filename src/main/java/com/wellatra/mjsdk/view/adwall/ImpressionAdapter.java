/*
 * Supplies rows for the ad wall list from a copy of the response's ads, checked against the
 * innovative ids DBShareDao stores for the current app key. The constructor moves ads whose id is
 * already stored to the end of the list. getView marks those rows with the share indicator, and
 * isEnabled turns them off for item clicks. addInnovativeId extends the stored-id list in memory
 * and redraws the rows without reordering them.
 */
package com.wellatra.mjsdk.view.adwall;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.wellatra.mjsdk.Sdk;
import com.wellatra.mjsdk.db.DBShareDao;
import com.wellatra.mjsdk.interfaces.OnItemViewClickListener;
import com.wellatra.mjsdk.interfaces.OnViewClickListener;
import com.wellatra.mjsdk.utils.AppInfoUtil;
import com.wellatra.mjsdk.view.EAdsType;

import java.util.ArrayList;
import java.util.List;

public class ImpressionAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Sdk.Response.ImpressionAd> ads;
	private OnItemViewClickListener clickListener;
	private EAdsType adsType;
	private String showUrl;
	private List<String> innovativeIds;

	public String getShowUrl() {
		return showUrl;
	}

	public ImpressionAdapter(Context context,
			List<Sdk.Response.ImpressionAd> ads, String showUrl, EAdsType adsType) {
		this.context = context;

		this.adsType = adsType;

		this.showUrl = showUrl;

		this.innovativeIds = new DBShareDao(context).query(new String[] { AppInfoUtil
				.getAppKey(context) });
		// Copied so that the reordering below leaves the caller's list untouched.
		this.ads = new ArrayList<Sdk.Response.ImpressionAd>(ads);

		// Ads whose innovative id is already stored are moved to the end of the list
		List<Sdk.Response.ImpressionAd> innovativeAds = new ArrayList<Sdk.Response.ImpressionAd>();
		// The move keeps relative order: ads A, B, C, D with B and D stored become A, C, B, D. i
		// is decremented because remove shifts the next ad into index i.
		for (int i = 0; i < this.ads.size(); i++) {
			if (innovativeIds.contains(this.ads.get(i).getInnovativeId())) {
				innovativeAds.add(this.ads.remove(i));
				i--;
			}
		}
		if (innovativeAds.size() > 0) {
			this.ads.addAll(innovativeAds);
		}

	}

	public void setOnAdItemClickListener(OnItemViewClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void addInnovativeId(String innovativeId) {
		if (innovativeIds != null) {
			innovativeIds.add(innovativeId);
			notifyDataSetChanged();
		}
	}

	public int getCount() {
		return ads == null ? 0 : ads.size();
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

	/**
	 * Creates a new AdItemView on every call; convertView is never reused.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		AdItemView view = new AdItemView(context, adsType);

		view.setOnAdClickListener(new OnViewClickListener() {
			@Override
			public void onViewClick(View v) {
				if (clickListener != null) {
					// The listener gets the clicked view with a null item and position 0, whatever
					// row was clicked.
					clickListener.onItemViewClick(v, null, 0);
				}
			}
		});

		Sdk.Response.ImpressionAd ad = getAd(position);

		view.bindAd(ad, showUrl);

		if (innovativeIds.contains(ad.getInnovativeId())) {
			view.setShareVisibility(View.VISIBLE);
		}

		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows whose id is stored are disabled, so ListView delivers no item click for them.
		return !innovativeIds.contains(getAd(position).getInnovativeId())
				&& super.isEnabled(position);
	}
}

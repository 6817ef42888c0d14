/*
 * Builds an ad wall screen in code: a header with a share-progress title, a close label and a
 * small tag, above a list that sits under an empty-state image and a loading spinner. loadAds
 * sends an impression request through RequestManager with this view as the callback. onSuccess or
 * onFailure then hides the spinner and either installs an ImpressionAdapter behind a share-step
 * header image or shows the empty image. The required share count in minShareCount drives both the
 * title text and the minimum number of ads accepted. Clicks on the close label, the empty image
 * and list rows go to the OnCompleteClickListener set by setOnAdsWallListener.
 */
package com.wellatra.mjsdk.view.adwall;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatra.mjsdk.Sdk;
import com.wellatra.mjsdk.db.DBShareDao;
import com.wellatra.mjsdk.interfaces.OnCompleteClickListener;
import com.wellatra.mjsdk.interfaces.OnItemViewClickListener;
import com.wellatra.mjsdk.plugin.LoadPluginUtil;
import com.wellatra.mjsdk.request.ApiUrls;
import com.wellatra.mjsdk.request.callback2.ResultCallback;
import com.wellatra.mjsdk.request.dispatch.RequestManager;
import com.wellatra.mjsdk.request.requestBean.RequestBean;
import com.wellatra.mjsdk.utils.ScreenUtil;
import com.wellatra.mjsdk.utils.AppInfoUtil;
import com.wellatra.mjsdk.view.AdSizeHelper;
import com.wellatra.mjsdk.view.EAdsType;
import com.wellatra.mjsdk.view.base.MJShapeDrawable;
import com.wellatra.mjsdk.wx.ShareActivity;

import java.util.List;

public class AdWallView extends LinearLayout implements
		ResultCallback<Sdk.Response> {

	private Context context;
	private ListView listView;
	private ProgressBar loadingBar;
	private TextView titleView;
	private ImageView emptyView;
	private ImpressionAdapter adapter;

	/**
	 * Number of ads a response must hold before the list is shown, and the number written into the
	 * title. setShareCount replaces it.
	 */
	private int minShareCount = 2;

	public AdWallView(Context context, EAdsType type) {
		super(context);
		this.context = context;
		// Field initializers, including adsType's default and those declared after this
		// constructor, run before this body. The passed type therefore replaces WALL_DL, and
		// initViews sees every field already initialized.
		adsType = type;
		initViews();
	}

	/**
	 * Default only; the constructor always overwrites it before initViews reads it.
	 */
	private EAdsType adsType = EAdsType.WALL_DL;

	private OnCompleteClickListener adsWallListener;

	public void setOnAdsWallListener(OnCompleteClickListener adsWallListener) {
		this.adsWallListener = adsWallListener;
	}

	/**
	 * Builds the whole view tree once, before any load. Its last step rewrites the title from
	 * minShareCount, so the text set on titleView here is replaced straight away.
	 */
	private void initViews() {

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		setOrientation(VERTICAL);
		setLayoutParams(lp);

		RelativeLayout header = new RelativeLayout(context);
		RelativeLayout.LayoutParams itemLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				ScreenUtil.dp2px(context, 50));
		header.setBackgroundColor(Color.parseColor("#fffffa"));
		header.setLayoutParams(itemLp);

		titleView = new TextView(context);
		RelativeLayout.LayoutParams tvLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		tvLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleView.setLayoutParams(tvLp);
		titleView.setText("精彩推荐");
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		titleView.setTextColor(Color.parseColor("#2e95fe"));

		header.addView(titleView);

		TextView closeView = new TextView(context);
		RelativeLayout.LayoutParams closeLl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		closeLl.setMargins(0, 0, ScreenUtil.dp2px(context, 10), 0);
		closeLl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeLl.addRule(RelativeLayout.CENTER_VERTICAL);
		closeView.setLayoutParams(closeLl);
		closeView.setText("关闭");
		closeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		closeView.setTextColor(Color.parseColor("#2e95fe"));

		header.addView(closeView);

		TextView spreadView = new TextView(context);
		RelativeLayout.LayoutParams spreadLp = new RelativeLayout.LayoutParams(
				ScreenUtil.dp2px(context, 27), ScreenUtil.dp2px(context, 17));
		spreadLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		spreadLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		spreadView.setGravity(Gravity.CENTER);
		spreadView.setLayoutParams(spreadLp);
		spreadView.setText("推广");
		spreadView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		spreadView.setTextColor(Color.WHITE);

		// Grey, half-transparent background with a 5dp radius, rounded only at the bottom-right
		// corner so the tag fits the header's top-left corner.
		MJShapeDrawable spreadDrawable = new MJShapeDrawable(
				ScreenUtil.dp2px(context, 5), "#7fcccccc",
				MJShapeDrawable.Type.BOTTOM_RIGHT);
		spreadView.setBackgroundDrawable(spreadDrawable);

		header.addView(spreadView);

		RelativeLayout mainLayout = new RelativeLayout(context);
		mainLayout
				.setLayoutParams(new LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT));

		// The header goes in before mainLayout, so the vertical layout keeps it on top and the
		// list area takes the rest.
		addView(header);
		addView(mainLayout);

		loadingBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleLarge);

		RelativeLayout.LayoutParams loadingLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		loadingLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingBar.setLayoutParams(loadingLp);

		listView = new ListView(context);
		listView.setId(android.R.id.list);
		LinearLayout.LayoutParams listViewLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		listView.setLayoutParams(listViewLp);
		listView.setCacheColorHint(0);
		// Padding and divider height are raw pixels, unlike the header sizes, which go through
		// dp2px.
		listView.setPadding(20, 20, 20, 20);
		listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		listView.setDividerHeight(20);
		listView.setVerticalScrollBarEnabled(false);
		listView.setBackgroundColor(Color.TRANSPARENT);
		listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);

		emptyView = new ImageView(context);
		try {
			Drawable drawable = LoadPluginUtil.loadMipMapDrawableByName(context,
					"wellatra_sdk_adwall_empty", LoadPluginUtil
							.getDefaultCorePlugin(context));
			emptyView.setImageDrawable(drawable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		emptyView.setScaleType(ScaleType.CENTER_INSIDE);
		emptyView.setVisibility(GONE);
		// Tapping the default empty image dismisses the wall. onSuccess clears this listener when
		// it swaps in the load-failed image, and after that tapping the image does nothing.
		emptyView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adsWallListener != null)
					adsWallListener.onDismiss();
			}
		});

		emptyView.setLayoutParams(new ListView.LayoutParams(
				ListView.LayoutParams.MATCH_PARENT,
				ListView.LayoutParams.MATCH_PARENT));

		mainLayout.addView(listView);
		mainLayout.addView(emptyView);
		// Added last, so the spinner draws above both the list and the empty image.
		mainLayout.addView(loadingBar);

		// ListView also shows emptyView on its own while its adapter is null or empty, besides the
		// explicit visibility calls in onSuccess and onFailure.
		listView.setEmptyView(emptyView);
		setBackgroundColor(Color.parseColor("#f2f2f2"));

		closeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adsWallListener != null) {
					adsWallListener.onViewClick(v);
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (null != adsWallListener)
					adsWallListener
							.onAdapterItemClick(parent, view, position, id);
			}
		});

		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				firstVisiblePosition = firstVisibleItem;
				lastVisiblePosition = listView.getLastVisiblePosition();
				scrolled = true;
			}
		});

		setShareCount(minShareCount);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Zero switches the title to the completion message. Any other value, negative included, goes
	 * through buildHintText.
	 */
	public void setShareCount(int count) {
		this.minShareCount = count;
		if (count == 0) {
			titleView.setText("今日分享任务已完成");
		} else {
			titleView.setText(buildHintText(count));
		}
	}

	/**
	 * Colours by offsets. The fixed four-character prefix is grey, the digits are blue, bold and
	 * 1.5 times larger, and the suffix is grey. For count 12, the digits span 4 to 6 and the grey
	 * suffix runs from 6 to the end. The offsets depend on the prefix staying exactly four
	 * characters.
	 */
	private SpannableString buildHintText(int count) {
		String countStr = String.valueOf(count);
		StringBuilder sb = new StringBuilder();
		sb.append("还差分享");
		sb.append(countStr);
		sb.append("次可领取奖励");
		SpannableString spanStr = new SpannableString(sb);
		spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#8c8a88")),
				0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanStr.setSpan(
				new ForegroundColorSpan(Color.parseColor("#2e95fe")), 4,
				4 + countStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanStr.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 4,
				4 + countStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanStr.setSpan(new RelativeSizeSpan(1.5f), 4,
				4 + countStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#8c8a88")),
				4 + countStr.length(),
				sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanStr;
	}

	private View buildShareStepImage() {
		ImageView image = new ImageView(context);
		int[] scaledSize = AdSizeHelper.getScaledSize(context, adsType);
		// Height is the first scaled-size value times 110/602, computed in float and truncated.
		// For example, 602 gives 110 and 301 gives 55.
		image.setLayoutParams(new ListView.LayoutParams(
				ListView.LayoutParams.MATCH_PARENT,
				(int) (scaledSize[0] * 1f * 110 / 602)));
		image.setScaleType(ScaleType.FIT_XY);
		try {
			Drawable d = LoadPluginUtil.loadMipMapDrawableByName(context,
					"wellatra_sdk_adwall_share_step_icon", LoadPluginUtil
							.getDefaultCorePlugin(context));
			image.setImageDrawable(d);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}

	public void setListAdapter(BaseAdapter adapter) {
		// The header takes no data and is not selectable. Item click positions therefore count it
		// as position 0, and the first ad is at position 1. It is added at the first load only.
		if (listView.getHeaderViewsCount() == 0) {
			listView.addHeaderView(buildShareStepImage(), null, false);
		}
		listView.setAdapter(adapter);
	}

	/**
	 * Returns only an adapter built by onSuccess. An adapter passed straight to setListAdapter is
	 * not stored here.
	 */
	public ImpressionAdapter getListAdapter() {
		return adapter;
	}

	/**
	 * Requires an adapter from a successful load; before that the field is null and this call
	 * throws.
	 */
	public void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}

	public void setDividerStyle(int height, Drawable divider) {
		if (divider != null)
			listView.setDivider(divider);
		// A negative height is clamped to zero; a null divider keeps the current one.
		if (height <= 0)
			height = 0;
		listView.setDividerHeight(height);
	}

	public void setListPadding(int left, int top, int right, int bottom) {
		listView.setPadding(left, top, right, bottom);
	}

	private String requestKey = "";
	private int firstVisiblePosition = 0;
	private int lastVisiblePosition = 1;
	private boolean scrolled = false;

	@Override
	public void onStart() {
	}

	/**
	 * extraParams[0] must be an Integer. With no extras the call throws
	 * ArrayIndexOutOfBoundsException; with another type it throws ClassCastException. The request
	 * always uses the WALL type value, whatever adsType is.
	 */
	public void loadAds(final String adspaceKey, Object... extraParams) {
		this.requestKey = adspaceKey;
		RequestBean requestBean = new RequestBean.DataBuilder(context).addImpression(
				adspaceKey, (Integer) extraParams[0]).build();
		RequestManager.getInstance().request(context,
				ApiUrls.SDK_URL, requestBean,
				EAdsType.WALL.getValue(), this);
		// Hides any earlier empty image so that only the spinner shows until a callback arrives.
		emptyView.setVisibility(GONE);
		showLoading();
	}

	private OnItemViewClickListener shareListener = new OnItemViewClickListener() {
		@Override
		public void onItemViewClick(View view, Object item, int position) {
			Intent i = new Intent(context, ShareActivity.class);
			i.putExtra("title", "test");
			i.putExtra("url", "http://www.baidu.com");
			i.putExtra("content", "我只是测试分析而已");
			i.putExtra("resID", 0);
			i.putExtra("imageUrl",
					"http://img4.imgtn.bdimg.com/it/u=3343694638,61704516&fm=21&gp=0.jpg");
			context.startActivity(i);
		}
	};

	@Override
	public void onSuccess(String requestKey, Sdk.Response response) {
		hideLoading();
		if (response != null) {
			List<Sdk.Response.ImpressionAd> ads = response.getImpAdsList();
			if (ads != null) {
				// With minShareCount 2: three ads fill the list, one ad shows the untappable
				// load-failed image, and zero ads, a null list or a null response show the empty
				// image.
				if (ads.size() >= minShareCount) {
					// Deletes the share records for this app key and the current time in epoch
					// seconds. This runs before the ImpressionAdapter constructor queries the same
					// table, so that query sees the result of the delete.
					new DBShareDao(context).delete(new String[] {
							AppInfoUtil.getAppKey(context),
							String.valueOf(System.currentTimeMillis() / 1000) });

					// Builds a new adapter on each successful load; setListAdapter adds the header
					// image only the first time.
					adapter = new ImpressionAdapter(context, ads,
							response.getShowUrl(), adsType);
					setListAdapter(adapter);
				} else if (ads.size() > 0) {
					try {
						Drawable drawable = LoadPluginUtil.loadMipMapDrawableByName(
								context, "wellatra_sdk_adwall_load_failed",
								LoadPluginUtil.getDefaultCorePlugin(context));
						emptyView.setImageDrawable(drawable);
					} catch (Exception e) {
						e.printStackTrace();
					}

					emptyView.setOnClickListener(null);
					emptyView.setVisibility(VISIBLE);
				} else {
					emptyView.setVisibility(VISIBLE);
				}
			} else {
				emptyView.setVisibility(VISIBLE);
			}
		} else {
			emptyView.setVisibility(VISIBLE);
		}
	}

	@Override
	public void onFailure(String requestKey, String error, Exception e) {
		hideLoading();
		// A failed reload leaves an already loaded list on screen. The empty image appears only
		// when there is nothing to show.
		if (getListAdapter() == null || getListAdapter().isEmpty()) {
			emptyView.setVisibility(VISIBLE);
		}
	}

	private void showLoading() {
		loadingBar.setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		loadingBar.setVisibility(View.GONE);
	}
}

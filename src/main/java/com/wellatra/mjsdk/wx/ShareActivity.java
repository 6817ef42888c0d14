/*
 * Shows a gray vertical layout with one share button at the bottom. Tapping it loads the image
 * named by the launching intent's IMAGE_URL extra through BitmapCache, then hands everything to
 * WXShareManager. bindShareClick reads the intent extras once, and the click listener captures
 * them. The load callback calls doShare with the bitmap on success, or with null on failure.
 * doShare sends a timeline share and then leaves the activity.
 */
package com.wellatra.mjsdk.wx;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.wellatra.mjsdk.request.BitmapCache;
import com.wellatra.mjsdk.request.callback2.ResultCallback;

public class ShareActivity extends Activity {
	private Button shareButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.BOTTOM);
		layout.setBackgroundColor(Color.GRAY);

		shareButton = new Button(this);
		shareButton.setText("分享");
		layout.addView(shareButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);

		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		attributes.gravity = Gravity.BOTTOM;
		attributes.width = WindowManager.LayoutParams.MATCH_PARENT;

		bindShareClick();
	}
	
	private void bindShareClick(){
		Intent intent = getIntent();
		final String title = intent.getStringExtra(WXShareManager.ShareExtras.TITLE);
		final String url = intent.getStringExtra(WXShareManager.ShareExtras.URL);
		final String content = intent.getStringExtra(WXShareManager.ShareExtras.CONTENT);
		// -1 marks a missing resource id, and doShare treats it as having no thumbnail resource.
		final int resId = intent.getIntExtra(WXShareManager.ShareExtras.RES_ID, -1);
		final String imageUrl = intent.getStringExtra(WXShareManager.ShareExtras.IMAGE_URL);
		
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BitmapCache.getInstance().loadBitmap(ShareActivity.this, imageUrl, new ResultCallback() {
					@Override
					public void onSuccess(String requestUrl, Object object) {
						// Any other object type ends the click without sharing or closing the
						// activity.
						if(object instanceof Bitmap){
							Bitmap bitmap = (Bitmap)object;
							doShare(title, content, url, resId, bitmap);
						}
					}
					
					@Override
					public void onStart() {}
					
					@Override
					public void onFailure(String requestUrl, String error, Exception exception) {
						// On a failed image load the share still goes out, with a null bitmap, so
						// doShare falls back to a text share.
						doShare(title, content, url, resId, null);
					}
				});
			}
		});
	}
	
	private void doShare(String title,String content, String url, int resId, Bitmap bitmap){
		WXShareManager.ShareContent sc;
		// A webpage-with-thumbnail share needs both a resource id and a bitmap; if either is
		// missing, e.g. resId -1 with a loaded bitmap, a text share is built instead.
		if(resId == -1 || bitmap == null){
			sc = new WXShareManager.TextShareContent(title, content, url);
		} else {
			sc = new WXShareManager.BitmapWebpageContent(title, content, url, resId, bitmap);
		}
		WXShareManager wxShareMgr = WXShareManager.getInstance(this);
		wxShareMgr.sendShare(sc, WXShareManager.SCENE_TIMELINE);
		// Runs after sendShare returns, so the activity closes even when sendShare only showed its
		// not-installed toast.
		onBackPressed();
	}
	
}

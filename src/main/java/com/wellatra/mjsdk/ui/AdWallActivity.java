/*
 * Shows a second ad-wall view built from the ad type, ad id and ad count in the launching intent.
 * The wall's view click, used as back, finishes the activity; item clicks and dismiss are ignored.
 */
package com.wellatra.mjsdk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.wellatra.mjsdk.base.BaseActivity;
import com.wellatra.mjsdk.interfaces.OnCompleteClickListener;
import com.wellatra.mjsdk.view.EAdsType;
import com.wellatra.mjsdk.view.adwall.AdWallView;
import com.wellatra.mjsdk.view.adwall.AdWallView2;

/**
 * 广告墙展示界面
 */
public class AdWallActivity extends BaseActivity {

    private LinearLayout contentLayout;
    private AdWallView adsWallView;

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                .MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(layoutParams);

        return contentLayout;
    }

    @Override
    protected void initView() {
        //获取传递的参数
        Intent intent = getIntent();
        // "AD_TYPE" must hold an EAdsType; the count defaults to 1 when absent.
        EAdsType adsType = (EAdsType) intent.getSerializableExtra
                ("AD_TYPE");
        String adId = intent.getStringExtra("ad_id");
        int adCount = intent.getIntExtra("ad_count", 1);

        AdWallView2 wallView;
        // If the wall view can't be built, the activity stays open with an empty layout.
        try {
            wallView = new AdWallView2(this, adsType);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        contentLayout.addView(wallView);
        wallView.loadAds(adId, adCount);

        // The listener is attached after loading has started.
        wallView.setOnAdsWallListener(new OnCompleteClickListener() {

            @Override
            public void onViewClick(View view) {
                finish();
            }

            @Override
            public void onAdapterItemClick
                    (AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onDismiss() {

            }
        });
    }
}

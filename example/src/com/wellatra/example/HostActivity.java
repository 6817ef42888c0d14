/*
 * Sets up a minimal host screen with a white, centred TextView as content, then calls MJManager in
 * the order initKeys, initMJSDK, showBottomBannerAd, all from onCreate; onDestroy hands the
 * activity to MJManager.destroy before the platform tears it down.
 */
package com.wellatra.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.wellatra.mjsdk.request.MJManager;

/**
 * A host app's screen: it sets the SDK's keys, starts the SDK and shows a banner at the bottom.
 */
public class HostActivity extends Activity {
    /**
     * Placement id passed to showBottomBannerAd.
     */
    public static final String BANNER_PLACEMENT = "banner_1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView content = new TextView(this);
        content.setText("mjsdk example host");
        content.setGravity(Gravity.CENTER);
        content.setBackgroundColor(Color.WHITE);
        content.setTextColor(Color.BLACK);
        setContentView(content);

        MJManager.getInstance().initKeys("example_app_key", "wx_example_app_id", "1");
        MJManager.getInstance().initMJSDK(this);
        MJManager.getInstance().showBottomBannerAd(this, BANNER_PLACEMENT);
    }

    @Override
    protected void onDestroy() {
        MJManager.getInstance().destroy(this);
        super.onDestroy();
    }
}

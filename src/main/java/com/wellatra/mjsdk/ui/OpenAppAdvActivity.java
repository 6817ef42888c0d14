package com.wellatra.mjsdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatra.mjsdk.utils.ScreenUtil;
import com.wellatra.mjsdk.utils.Logger;
import com.wellatra.mjsdk.view.base.MJShapeDrawable;
import com.wellatra.mjsdk.view.openscreen.OpenScreenAdvView;

import java.text.DecimalFormat;
import java.util.Locale;

public class OpenAppAdvActivity extends Activity {

    // region static const

    public static final String EXTRA_TRANS_BG_DRAWABLE_RES = "trans_bg_drawable_res";
    public static final String EXTRA_OPEN_ADV_ID = "open_adv_id";
    public static final String EXTRA_LOGO_DRAWABLE_RES = "logo_drawable_res";
    public static final String EXTRA_COPY_RIGHT_STR = "copy_right_str";
    public static final String EXTRA_NEXT_CLASS_NAME = "next_class_name";
    public static final String EXTRA_NEXT_CLASS_PARAMS = "next_class_params";

    /**
     * Total countdown length, also used to compute the seconds shown on the skip button.
     */
    private static final long SKIP_DELAY_MILLIS = 5000L;

    // endregion

    // region class field

    private int transBgDrawableRes;
    private String openAdvId;
    private boolean useTransBg;
    private int logoDrawableRes;
    private String copyrightText;
    private String nextClassName;
    private Bundle nextClassParams;

    private OpenScreenAdvView adView;
    private TextView skipButton;
    private TextView adLabel;
    private RelativeLayout rootLayout;
    private LinearLayout outerLayout;
    private TextView copyrightView;
    private ImageView logoView;
    /**
     * Created at most once, by startCountdown. It stays null until the first successful load
     * finishes.
     */
    private CountdownThread countdownThread;

    // endregion

    // region activity cycle override

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ScreenUtil is initialised before the layout is built, because buildLayout and its
        // helpers query it for sizes and bars.
        ScreenUtil.init(this);
        initContentFromIntent();
        // Subclass hook. It runs even when readIntentExtras has already called finish and no
        // layout was built.
        onInitFinished();
    }

    @Override
    protected final void onResume() {
        super.onResume();

        // While the requested orientation is not portrait this pass only requests portrait. The ad
        // load happens only on an onResume where the requested orientation already reads portrait.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // The listener is attached before loadCachedAd so it is in place when the cached load
            // reports back.
            adView.setLoadFinishListener(new OpenScreenAdvView.LoadFinishListener() {
                @Override
                public void onLoadFinish(boolean success) {
                    // A fresh load is started after every cached load, whether it succeeded or
                    // failed.
                    adView.loadAds(OpenAppAdvActivity.this, openAdvId, 1);

                    if (!success) {
                        Logger.log("开屏广告加载失败，已跳过");
                        jumpToNextScreen();
                    } else {
                        startCountdown();
                    }
                }
            });
            adView.loadCachedAd(this, openAdvId, 1);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the worker from calling jumpToNextScreen after the activity is gone.
        // The thread may still finish its current one-second sleep.
        if (countdownThread != null && countdownThread.isAlive()) {
            countdownThread.cancelCountdown();
        }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // endregion

    // region private method

    private void initContentFromIntent() {
        Boolean hasLogoAndCopyright = readIntentExtras();
        if (hasLogoAndCopyright == null) {
            return;
        }

        if (hasLogoAndCopyright) {
            useTransBg = false;
        } else {
            useTransBg = true;
        }

        // useTransBg must be set before this call because buildAdView reads it.
        buildLayout(useTransBg);
    }

    private Boolean readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            transBgDrawableRes = intent.getIntExtra(EXTRA_TRANS_BG_DRAWABLE_RES, -1);
            if (transBgDrawableRes <= 0) {
                transBgDrawableRes = getTransBgDrawableRes();
            }

            openAdvId = intent.getStringExtra(EXTRA_OPEN_ADV_ID);
            if (TextUtils.isEmpty(openAdvId)) {
                openAdvId = getOpenAdvId();
            }

            logoDrawableRes = intent.getIntExtra(EXTRA_LOGO_DRAWABLE_RES, -1);
            if (logoDrawableRes <= 0) {
                logoDrawableRes = getLogoDrawableRes();
            }

            copyrightText = intent.getStringExtra(EXTRA_COPY_RIGHT_STR);
            if (TextUtils.isEmpty(copyrightText)) {
                copyrightText = getCopyrightString();
            }

            nextClassName = intent.getStringExtra(EXTRA_NEXT_CLASS_NAME);
            if (TextUtils.isEmpty(nextClassName)) {
                nextClassName = getNextClassName();
            }

            nextClassParams = intent.getBundleExtra(EXTRA_NEXT_CLASS_PARAMS);
            if (nextClassParams == null) {
                nextClassParams = getNextClassParams();
            }

            if(TextUtils.isEmpty(openAdvId)) {
                finish();
                return null;
            } else if(logoDrawableRes <= 0 || TextUtils.isEmpty(copyrightText)) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * adFill true puts rootLayout straight in as content. Otherwise rootLayout gets height 0 with
     * weight 1 inside a vertical layout, so it takes all the height the white footer leaves free.
     */
    private void buildLayout(boolean adFill) {
        if (adFill) {
            buildAdView();
            super.setContentView(rootLayout);
        } else {
            outerLayout = new LinearLayout(this);
            outerLayout.setOrientation(LinearLayout.VERTICAL);
            outerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            // The optional background is applied only when a navigation bar is reported.
            if (ScreenUtil.hasNavigationBar(this)) {
                if (transBgDrawableRes > -1) {
                    outerLayout.setBackgroundDrawable(getResources().getDrawable(transBgDrawableRes));
                }
            }

            LinearLayout.LayoutParams outerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            outerParams.weight = 1f;

            buildAdView();
            outerLayout.addView(rootLayout, outerParams);

            LinearLayout innerLayout = new LinearLayout(this);
            innerLayout.setOrientation(LinearLayout.VERTICAL);
            innerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            innerLayout.setBackgroundColor(Color.WHITE);
            logoView = new ImageView(this);
            logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logoView.setImageResource(logoDrawableRes);
            // Logo box is 90x37.5 dp with the image fitted inside it.
            LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(ScreenUtil.dp2px(this, 90), ScreenUtil.dp2px(this, 37.5f));
            logoParams.topMargin = ScreenUtil.dp2px(this, 15);
            logoParams.bottomMargin = ScreenUtil.dp2px(this, 7.5f);
            innerLayout.addView(logoView, logoParams);

            copyrightView = new TextView(this);
            copyrightView.setTextColor(Color.parseColor("#787878"));
            copyrightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            copyrightView.setSingleLine();
            copyrightView.setEllipsize(TextUtils.TruncateAt.END);
            copyrightView.setText(String.format("Copyright © %s", copyrightText));
            copyrightView.setGravity(Gravity.CENTER);
            copyrightView.setPadding(ScreenUtil.dp2px(this, 20), 0, ScreenUtil.dp2px(this, 20), 0);
            LinearLayout.LayoutParams copyrightParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            copyrightParams.bottomMargin = ScreenUtil.dp2px(this, 15) + getNavBarOffset();
            innerLayout.addView(copyrightView, copyrightParams);

            outerLayout.addView(innerLayout);
            super.setContentView(outerLayout);
        }
    }

    private void buildAdView() {
        rootLayout = new RelativeLayout(this);
        // A transparent background drawable is used only in full-screen mode, when a navigation
        // bar exists and a resource is set. Every other case uses #EEEEEE.
        if (ScreenUtil.hasNavigationBar(this) && transBgDrawableRes > -1 && useTransBg) {
            rootLayout.setBackgroundDrawable(getResources().getDrawable(transBgDrawableRes));
        } else {
            rootLayout.setBackgroundColor(Color.parseColor("#EEEEEE"));
        }

        adView = new OpenScreenAdvView(this);
        adView.setBackgroundColor(Color.parseColor("#EEEEEE"));
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The ad is pushed below the status bar only when ScreenUtil says an offset is needed.
        adParams.topMargin = getStatusBarOffset();

        // Clicking the ad cancels the countdown, so the automatic jump after five seconds does not
        // happen.
        adView.setOnAdvClickListener(new OpenScreenAdvView.AdvClickListener() {
            @Override
            public void onClick(View view) {
                // 广告点击时停止倒计时
                countdownThread.cancelCountdown();
            }
        });

        rootLayout.addView(adView, adParams);

        skipButton = new TextView(this);
        skipButton.setTextColor(Color.parseColor("#ccffffff"));
        skipButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        skipButton.setGravity(Gravity.CENTER);
        skipButton.setIncludeFontPadding(false);
        skipButton.setShadowLayer(ScreenUtil.dp2px(this, 1), ScreenUtil.dp2px(this, 1), ScreenUtil.dp2px(this, 1), Color.parseColor("#000000"));
        skipButton.setPadding(ScreenUtil.dp2px(this, 5), 0, ScreenUtil.dp2px(this, 5), 0);
        // The pressed state must be added before the empty state set. A StateListDrawable uses the
        // first matching entry, and the empty set matches every state.
        StateListDrawable skipBgDrawable = new StateListDrawable();
        skipBgDrawable.addState(new int[]{android.R.attr.state_pressed},
                new MJShapeDrawable(ScreenUtil.dp2px(this, 9), "#33ffffff", MJShapeDrawable.Type.DEFAULT));
        skipBgDrawable.addState(new int[]{},
                new MJShapeDrawable(ScreenUtil.dp2px(this, 9), "#66ffffff", MJShapeDrawable.Type.DEFAULT));
        skipButton.setBackgroundDrawable(skipBgDrawable);
        RelativeLayout.LayoutParams skipButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        skipButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        skipButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        skipButtonParams.topMargin = ScreenUtil.dp2px(this, 15) + getStatusBarOffset();
        skipButtonParams.rightMargin = ScreenUtil.dp2px(this, 15);

        rootLayout.addView(skipButton, skipButtonParams);
        // The countdown is cancelled first so the worker does not call jumpToNextScreen a second
        // time after the user skips.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countdownThread != null) {
                    countdownThread.cancelCountdown();
                }
                jumpToNextScreen();
            }
        });

        adLabel = new TextView(this);
        adLabel.setTextColor(Color.parseColor("#ccffffff"));
        adLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        adLabel.setShadowLayer(ScreenUtil.dp2px(this, 1), ScreenUtil.dp2px(this, 1), ScreenUtil.dp2px(this, 1), Color.parseColor("#000000"));
        // Fixed ad label in the top-left corner, mirroring the skip button's top-right position
        // and margins.
        adLabel.setText("广告");
        adLabel.setIncludeFontPadding(false);
        adLabel.setPadding(0, 0, 0, 0);
        adLabel.setBackgroundDrawable(new MJShapeDrawable(ScreenUtil.dp2px(this, 9), "#00000000", MJShapeDrawable.Type.DEFAULT));
        RelativeLayout.LayoutParams adLabelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        adLabelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        adLabelParams.topMargin = ScreenUtil.dp2px(this, 15) + getStatusBarOffset();
        adLabelParams.leftMargin = ScreenUtil.dp2px(this, 15);

        rootLayout.addView(adLabel, adLabelParams);
    }

    /**
     * 状态栏需要偏移的高度
     */
    private int getStatusBarOffset() {
        if (ScreenUtil.needStatusBarOffset(this)) {
            return ScreenUtil.getStatusBarHeight(this);
        }
        return 0;
    }

    /**
     * 底部导航栏需要偏移的高度
     */
    private int getNavBarOffset() {
        if (ScreenUtil.hasNavigationBar(this)) {
            // Uses the second element of the array returned by getNavigationBarSize.
            return ScreenUtil.getNavigationBarSize(this)[1];
        }
        return 0;
    }

    /**
     * The null check keeps a single countdown thread even if onLoadFinish fires again.
     */
    private void startCountdown() {
        if (countdownThread == null) {
            countdownThread = new CountdownThread();
            countdownThread.start();
        }
    }

    /**
     * With no class name it only finishes. A class name that cannot be loaded prints the stack
     * trace and still finishes with RESULT_OK.
     */
    private void jumpToNextScreen() {
        if (!TextUtils.isEmpty(nextClassName)) {
            try {
                Intent nextIntent = new Intent(this, Class.forName(nextClassName));
                if (nextClassParams != null) {
                    nextIntent.putExtras(nextClassParams);
                }
                startActivity(nextIntent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Any child activity returning RESULT_OK moves this screen on to the next one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            jumpToNextScreen();
            finish();
        }
    }

    // endregion

    // region class

    public final class CountdownThread extends Thread {

        /**
         * Volatile because the UI thread writes it and the worker thread reads it.
         */
        private volatile boolean cancelled = false;
        private short elapsedSeconds;
        /**
         * Pads the remaining seconds to two digits: 5 becomes "05".
         */
        private DecimalFormat timeFormat = new DecimalFormat("00");

        public void cancelCountdown() {
            cancelled = true;
        }

        @Override
        public void run() {
            long startMillis = System.currentTimeMillis(), currentMillis = 0L;
            elapsedSeconds = 0;

            // Runs until five seconds of wall-clock time pass or the countdown is cancelled. Each
            // pass shows 5 - elapsedSeconds and then sleeps one second, so the label normally
            // reads 05, 04, 03, 02, 01.
            while (currentMillis - startMillis < SKIP_DELAY_MILLIS && !cancelled) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        skipButton.setText(String.format(Locale.CHINESE, "跳过 %ss",
                                timeFormat.format((int) (SKIP_DELAY_MILLIS / 1000 - elapsedSeconds))));
                    }
                });
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // An interrupt is only printed. The loop still counts the second and
                    // continues.
                    e.printStackTrace();
                }
                elapsedSeconds++;

                currentMillis = System.currentTimeMillis();
            }

            // After a cancel the worker exits without navigating; whoever cancelled handles any
            // jump.
            if (!cancelled) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        jumpToNextScreen();
                    }
                });
            }
        }
    }

    // endregion

    // region 重写方法

    public int getTransBgDrawableRes() {
        return -1;
    }

    public String getOpenAdvId() {
        return null;
    }

    public int getLogoDrawableRes() {
        return -1;
    }

    public String getNextClassName() {
        return null;
    }

    public Bundle getNextClassParams() {
        return null;
    }

    public String getCopyrightString() {
        return null;
    }

    /**
     * Called at the end of onCreate, after the layout is built or after finish when no ad id is
     * available.
     */
    public void onInitFinished() {

    }

    // endregion

    // region forbidden method

    @Override
    public final void setContentView(int layoutResID) {
        // 本类已实现，子类不应修改本界面
    }

    /**
     * Any call, including one from a subclass, is ignored. buildLayout installs the content
     * through super.setContentView instead.
     */
    @Override
    public final void setContentView(View view) {
        // 本类已实现，子类不应修改本界面
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        // 本类已实现，子类不应修改本界面
    }

    // endregion
}

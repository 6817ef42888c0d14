/*
 * Shows the page from the "REDIRECT_URI" extra under a title bar with a back button.
 * getContentView builds the WebView, and initView hides it and loads the URL. The chrome client
 * removes the spinner and reveals the page at 100% progress. Back steps through the page history
 * and closes with RESULT_OK only when no history is left.
 */
package com.wellatra.mjsdk.ui;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellatra.mjsdk.base.BaseActivity;
import com.wellatra.mjsdk.utils.Logger;
import com.wellatra.mjsdk.utils.ScreenUtil;

/**
 * Description:广告webview显示界面
 */
public class AdWebViewActivity extends BaseActivity {
    /**
     * Created in getContentView and used by initView and onBackPressed, so getContentView must run
     * first; onDestroy clears it.
     */
    private WebView webView;

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        //整体布局
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout
                .LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        //标题栏
        LinearLayout titleView = new LinearLayout(this);
        titleView.setOrientation(LinearLayout.HORIZONTAL);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout
                .LayoutParams.MATCH_PARENT, ScreenUtil.dp2px(this, 50.0F)));

        //返回按钮
        TextView backBtn = new TextView(this);
        LinearLayout.LayoutParams leftParams = new LinearLayout
                .LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        backBtn.setBackgroundDrawable(null);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        backBtn.setGravity(Gravity.CENTER_VERTICAL);
        backBtn.setText("返回");
        backBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // The left padding is in dp; the right padding is 20 raw pixels.
        backBtn.setPadding(ScreenUtil.dp2px(this, 15.0F), 0, 20, 0);
        backBtn.setLayoutParams(leftParams);
        titleView.addView(backBtn);

        linearLayout.addView(titleView);

        //webview显示
        FrameLayout framelayout = new FrameLayout(this);
        framelayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout
                .LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams
                .MATCH_PARENT));

        webView = new WebView(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout
                .LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        framelayout.addView(webView);

        // A large spinner centred over the WebView in the same FrameLayout, hidden once loading
        // completes.
        ProgressBar progressBar = new ProgressBar
                (this, null, android.R.attr.progressBarStyleLarge);
        FrameLayout.LayoutParams pParams = new FrameLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        pParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(pParams);
        framelayout.addView(progressBar);

        linearLayout.addView(framelayout);

        WebSettings webSettings = webView.getSettings();
        // JavaScript is on, the HTTP cache is bypassed for every load, zoom is off, and pages open
        // zoomed out to fit.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(false);
        webSettings.setLoadWithOverviewMode(true);

        webView.setWebChromeClient(new ProgressChromeClient(progressBar));

        webView.setWebViewClient(new AdWebViewClient());

        return linearLayout;
    }


    private class AdWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.log("loading url :" + url);
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.log("web view error :" + errorCode + description);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 证书无效时不继续加载
            handler.cancel();
        }
    }

    private class ProgressChromeClient extends WebChromeClient {
        private ProgressBar progressBar;

        public ProgressChromeClient(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Only the 100 reading changes visibility, and nothing shows the spinner again for
            // later navigations.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public void onBackPressed() {
        // Each back press steps one page back through the history before the activity is closed.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            setResult(RESULT_OK);
            super.onBackPressed();
            finish();
        }
    }

    @Override
    protected void initView() {
        Intent intent = getIntent();
        String redirectUrl = intent.getStringExtra("REDIRECT_URI");
        // The page stays invisible until the chrome client sees full progress.
        webView.setVisibility(View.INVISIBLE);
        webView.loadUrl(redirectUrl);
        Logger.log("webView user_agent:" + webView.getSettings().getUserAgentString() + "\nurl:" + redirectUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView's children are removed before destroy, and the field is nulled afterwards.
        webView.removeAllViews();//移除所有view
        webView.destroy();
        webView = null;
    }
}

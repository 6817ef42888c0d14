/*
 * Shows each ad screen through MJManager on the HostTest host and finds it where it actually
 * appears: banners among the window manager's root views, interstitials as Robolectric's latest
 * dialog, feeds inside host AdLayouts, and the landing page as an AdWebViewActivity. Answers for
 * the ad endpoint are built from BANNER_ADS and ad, and sdkRequests counts how many requests
 * reached that endpoint. Most tests end with MJManager.destroy so the next test starts without a
 * banner window or dialog. The find and all helpers are shared with the other test classes.
 */
package com.wellatra.mjsdk;

import static com.wellatra.mjsdk.PlatformServer.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;

import com.wellatra.mjsdk.request.MJManager;
import com.wellatra.mjsdk.ui.AdWebViewActivity;
import com.wellatra.mjsdk.view.AdLayout;
import com.wellatra.mjsdk.view.AdSizeHelper;
import com.wellatra.mjsdk.view.EAdsType;
import com.wellatra.mjsdk.view.adapter.AdsPagerAdapter;
import com.wellatra.mjsdk.view.banner.BannerAdView;
import com.wellatra.mjsdk.view.banner.BannerView;
import com.wellatra.mjsdk.view.roundedimageview.RoundedDrawable;
import com.wellatra.mjsdk.view.roundedimageview.RoundedImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The SDK's ad screens as a host activity shows them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends HostTest {
    /**
     * Two ads of template 1 with ids b1 and b2, plus a show_url; a banner pages through both, so
     * its adapter reports 2.
     */
    static final String BANNER_ADS = "{\"code\": 0, \"show_url\": \"http://v.adsdk.example/show?info=b\", \"imp_ads\": ["
            + ad(1, "b1") + ", " + ad(1, "b2") + "]}";


    /**
     * Builds one impression ad whose elements field is itself a JSON string, hence the escaped
     * quotes: for id b1 the title is "Ad b1" and the desc "About b1", and the click and landing
     * URLs end in the id.
     */
    static String ad(int templateId, String id) {
        return "{\"banner_ads\": {\"template_id\": " + templateId + ", \"target_type\": \"kContent\", \"elements\": "
                + "\"{\\\"title\\\": \\\"Ad " + id + "\\\", \\\"desc\\\": \\\"About " + id + "\\\"}\", "
                + "\"click_url\": \"http://land.example/" + id + "\"}, \"impression_seq_no\": 1, "
                + "\"innovative_id\": \"" + id + "\", \"landing_page_url\": \"http://land.example/" + id + "\"}";
    }

    /**
     * Returns the first root view in the window manager of the given type, or null.
     */
    private static <T extends View> T windowView(Class<T> type) {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (type.isInstance(view)) return type.cast(view);
        }
        return null;
    }

    /**
     * Returns the first ViewPager found under the view; banners and feeds page their ads through
     * it.
     */
    static ViewPager pager(View view) {
        return find(view, ViewPager.class);
    }

    /**
     * Walks the view tree depth first, parent before children, and collects every match, the
     * starting view included.
     */
    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * Uses the same walk as all but stops at the first match, returning null when there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void bottomBannerShowsTheAdsAsPagesUntilDestroyed() throws Exception {
        server.answers.put("r.adsdk.example/sdk", BANNER_ADS);
        MJManager.getInstance().showBottomBannerAd(host, "banner_1");
        await(() -> windowView(BannerView.class) != null);

        BannerView banner = windowView(BannerView.class);
        // Gravity also holds horizontal bits, so the vertical mask isolates the bottom flag.
        assertEquals(Gravity.BOTTOM, ((WindowManager.LayoutParams) banner.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK);
        assertEquals(2, pager(banner).getAdapter().getCount());

        MJManager.getInstance().destroy(host);
        // destroy removes the window view at once, with no looper run needed.
        assertNull(windowView(BannerView.class));
    }

    @Test
    public void bannerShownOnlineShowsItsCachedAdsOffline() throws Exception {
        server.answers.put("r.adsdk.example/sdk", BANNER_ADS);
        MJManager.getInstance().showBottomBannerAd(host, "banner_1");
        await(() -> windowView(BannerView.class) != null);
        MJManager.getInstance().destroy(host);
        // The last request is kept so the test can show that the later offline shows made none.
        PlatformServer.Call lastRequest = server.last("r.adsdk.example/sdk");

        Activity newHost = Robolectric.buildActivity(Activity.class).setup().get();
        // The new host is offline, so the banner can only come from the ads cached by the first
        // show for banner_1.
        PlatformServer.disconnectNetwork(newHost);
        MJManager.getInstance().showBottomBannerAd(newHost, "banner_1");
        await(() -> windowView(BannerView.class) != null);
        assertEquals(2, pager(windowView(BannerView.class)).getAdapter().getCount());
        MJManager.getInstance().destroy(newHost);

        // banner_2 was never fetched, so offline nothing shows, and the same call object is still
        // the last request.
        MJManager.getInstance().showBottomBannerAd(newHost, "banner_2");
        // The sleep and a looper run give any background work time to end before the test checks
        // that nothing appeared.
        Thread.sleep(200);
        PlatformServer.await(() -> true);
        assertNull(windowView(BannerView.class));
        assertTrue(lastRequest == server.last("r.adsdk.example/sdk"));
    }

    private long sdkRequests() {
        return server.calls.stream().filter(c -> (c.host + c.path).equals("r.adsdk.example/sdk")).count();
    }

    @Test
    public void aBannerReplacesTheBannerAndLeavesTheInterstitial() throws Exception {
        server.answers.put("r.adsdk.example/sdk", "{\"code\": 0, \"imp_ads\": [" + ad(7, "i1") + "]}");
        MJManager.getInstance().showInterstitialAd(host, "insert_1", true);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog interstitial = ShadowDialog.getLatestDialog();

        server.answers.put("r.adsdk.example/sdk", BANNER_ADS);
        MJManager.getInstance().showBottomBannerAd(host, "banner_1");
        await(() -> windowView(BannerView.class) != null);
        MJManager.getInstance().showTopBannerAd(host, "banner_1");
        // The third request belongs to the top banner; the checks below then expect a single
        // banner, at the top, with the interstitial still showing.
        await(() -> sdkRequests() == 3 && windowView(BannerView.class) != null);
        assertTrue(interstitial.isShowing());
        int banners = 0;
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof BannerView) banners++;
        }
        assertEquals(1, banners);
        assertEquals(Gravity.TOP, ((WindowManager.LayoutParams) windowView(BannerView.class).getLayoutParams()).gravity
                & Gravity.VERTICAL_GRAVITY_MASK);
        MJManager.getInstance().destroy(host);
    }

    @Test
    public void aBannerReloadsWhenItsWindowRegainsFocusAfterFiveSeconds() throws Exception {
        server.answers.put("r.adsdk.example/sdk", BANNER_ADS);
        MJManager.getInstance().showBottomBannerAd(host, "banner_1");
        await(() -> windowView(BannerView.class) != null);
        BannerView banner = windowView(BannerView.class);
        // Focus lost and regained within five seconds of the load does not fetch again, so there
        // is still one request.
        banner.onWindowFocusChanged(true);
        banner.onWindowFocusChanged(false);
        banner.onWindowFocusChanged(true);
        assertEquals(1, sdkRequests());

        // After 5.1 seconds the same loss and regain of focus makes a second request.
        Thread.sleep(5100);
        banner.onWindowFocusChanged(false);
        banner.onWindowFocusChanged(true);
        await(() -> sdkRequests() == 2);
        MJManager.getInstance().destroy(host);
    }

    @Test
    public void adRequestsKeepOneLocationRequestAndGoOutWithLocationOff() throws Exception {
        server.answers.put("r.adsdk.example/sdk", BANNER_ADS);
        LocationManager location = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        MJManager.getInstance().showBottomBannerAd(host, "banner_1");
        await(() -> windowView(BannerView.class) != null);
        MJManager.getInstance().showTopBannerAd(host, "banner_1");
        await(() -> sdkRequests() == 2);
        // Two ad requests leave one location listener registered, not one per request.
        assertEquals(1, shadowOf(location).getLocationUpdateListeners().size());

        MJManager.getInstance().destroy(host);
        // With location turned off a request still goes out and the banner still shows.
        shadowOf(location).setLocationEnabled(false);
        MJManager.getInstance().showBottomBannerAd(host, "banner_1");
        await(() -> windowView(BannerView.class) != null);
        MJManager.getInstance().destroy(host);
    }

    @Test
    public void pagerItemsRoundedBackgroundsAndDownloadSizesKeepTheirRules() {
        List<Sdk.Response.ImpressionAd> ads = new ArrayList<>(java.util.Arrays.asList(
                Sdk.Response.ImpressionAd.getDefaultInstance(), Sdk.Response.ImpressionAd.getDefaultInstance()));
        // Two empty default ads; the count stays 2 when the adapter is given its own list, and
        // again after it is given null and then the list.
        AdsPagerAdapter adapter = new AdsPagerAdapter(host, ads, "", "");
        adapter.setItems(adapter.getItems());
        assertEquals(2, adapter.getCount());
        adapter.setItems(null);
        adapter.setItems(ads);
        assertEquals(2, adapter.getCount());

        RoundedImageView image = new RoundedImageView(host);
        image.setBackgroundDrawable(new ColorDrawable(Color.RED));
        // With background mutation on, the set background is wrapped in a RoundedDrawable.
        image.setMutateBackground(true);
        assertTrue(image.getBackground() instanceof RoundedDrawable);

        // Each download variant must have the same scaled size as its base type.
        assertArrayEquals(AdSizeHelper.getScaledSize(host, EAdsType.BANNER), AdSizeHelper.getScaledSize(host, EAdsType.BANNER_DL));
        assertArrayEquals(AdSizeHelper.getScaledSize(host, EAdsType.INFO), AdSizeHelper.getScaledSize(host, EAdsType.INFO_DL));
    }

    @Test
    public void topBannerSitsAtTheTopAndAnEmptyAnswerShowsNone() throws Exception {
        // An answer with no ads: the request goes out but no banner is added, which the sleep and
        // looper run below confirm.
        server.answers.put("r.adsdk.example/sdk", "{\"code\": 0, \"imp_ads\": []}");
        MJManager.getInstance().showTopBannerAd(host, "banner_1");
        await(() -> server.last("r.adsdk.example/sdk") != null);
        Thread.sleep(200);
        PlatformServer.await(() -> true);
        assertNull(windowView(BannerView.class));

        server.answers.put("r.adsdk.example/sdk", BANNER_ADS);
        MJManager.getInstance().showTopBannerAd(host, "banner_1");
        await(() -> windowView(BannerView.class) != null);
        assertEquals(Gravity.TOP, ((WindowManager.LayoutParams) windowView(BannerView.class).getLayoutParams()).gravity
                & Gravity.VERTICAL_GRAVITY_MASK);
        MJManager.getInstance().destroy(host);
    }

    @Test
    public void interstitialShowsOnceLoadedAndHoldsTheFirstBack() throws Exception {
        server.answers.put("r.adsdk.example/sdk", "{\"code\": 0, \"imp_ads\": [" + ad(7, "i1") + "]}");
        MJManager.getInstance().showInterstitialAd(host, "insert_1", false);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        Dialog dialog = ShadowDialog.getLatestDialog();
        // A full back press, down and up, leaves the dialog showing; only destroy dismisses it.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
        MJManager.getInstance().destroy(host);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void interstitialThatFailsToLoadStaysHidden() throws Exception {
        // An answer that is not JSON must leave no showing dialog; getLatestDialog may be null if
        // no dialog was ever made.
        server.answers.put("r.adsdk.example/sdk", "not json");
        MJManager.getInstance().showInterstitialAd(host, "insert_2");
        await(() -> server.last("r.adsdk.example/sdk") != null);
        Thread.sleep(200);
        PlatformServer.await(() -> true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing());
    }

    @Test
    public void feedAdAppearsInsideTheHostsAdLayout() throws Exception {
        // A template 9 feed ad; each layout gets a BannerAdView as child 0 right after the call,
        // even the one not attached to the window, and its pager fills in once the load ends.
        server.answers.put("r.adsdk.example/sdk", "{\"code\": 0, \"imp_ads\": [" + ad(9, "f1") + "]}");
        AdLayout first = new AdLayout(host);
        AdLayout second = new AdLayout(host);
        host.setContentView(first);
        MJManager.getInstance().showInsertableBannerAd(host, "info_1", first);
        // The four-argument call with null must behave like the three-argument call above.
        MJManager.getInstance().showInsertableBannerAd(host, "info_1", second, null);

        for (AdLayout layout : new AdLayout[]{first, second}) {
            assertTrue(layout.getChildAt(0) instanceof BannerAdView);
            BannerAdView feed = (BannerAdView) layout.getChildAt(0);
            await(() -> pager(feed).getAdapter() != null);
            assertEquals(1, pager(feed).getAdapter().getCount());
        }
    }

    @Test
    public void webViewLoadsItsPageAndBackLeavesWithOk() {
        // The landing page takes its URL from the REDIRECT_URI extra and loads it into its
        // WebView.
        Intent intent = new Intent(host, AdWebViewActivity.class).putExtra("REDIRECT_URI", "http://land.example/a");
        ActivityController<AdWebViewActivity> controller = Robolectric.buildActivity(AdWebViewActivity.class, intent).setup();
        AdWebViewActivity page = controller.get();
        WebView webView = find(page.getWindow().getDecorView(), WebView.class);
        assertNotNull(webView);
        assertEquals("http://land.example/a", shadowOf(webView).getLastLoadedUrl());

        // Back finishes the page with RESULT_OK, the result the open-screen test feeds back to
        // move on.
        page.onBackPressed();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

}

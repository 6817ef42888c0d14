/*
 * Checks that resources the SDK looks up by name in the core plugin reach the ad views. Each test
 * builds its own host and PlatformServer, shows an ad through MJManager with a fixed answer, and
 * waits on the main looper until the view exists. It then inspects the view: the pixels of the
 * banner's close icon and what the close button does, or the RelativeLayout rules that place the
 * interstitial page's name and text by the plugin's view ids.
 */
package com.wellatra.mjsdk;

import static com.wellatra.mjsdk.PlatformServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.WindowManagerGlobal;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatra.mjsdk.coreplugin.R;
import com.wellatra.mjsdk.view.insert.InsertPage;

import com.wellatra.mjsdk.request.MJManager;
import com.wellatra.mjsdk.view.banner.BannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Icons and view ids that the SDK takes from the core plugin by name. */
@RunWith(RobolectricTestRunner.class)
public class PluginIconTest {

    /**
     * The banner is found among the window manager's root views, not in the host's layout; the
     * result is null while none is shown.
     */
    private static BannerView banner() {
        for (android.view.View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof BannerView) return (BannerView) view;
        }
        return null;
    }

    @Test
    public void bannerCloseButtonShowsTheCloseIconAndCloses() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The server is opened in try-with-resources so that its proxy settings are cleared when
        // the test ends.
        try (PlatformServer server = new PlatformServer()) {
            PlatformServer.setUpPhone(host);
            server.answers.put("r.adsdk.example/sdk", ScreensTest.BANNER_ADS);
            MJManager.getInstance().showBottomBannerAd(host, "banner_1");
            await(() -> banner() != null);

            ImageButton close = ScreensTest.find(banner(), ImageButton.class);
            BitmapDrawable icon = (BitmapDrawable) close.getDrawable();
            // the plugin's close icon: a dark grey cross, clear in its corners
            assertEquals(0xFF444444, icon.getBitmap().getPixel(icon.getBitmap().getWidth() / 2, icon.getBitmap().getHeight() / 2));
            // A pixel value of 0 is fully transparent, so the icon is clear at the middle of its
            // top edge.
            assertEquals(0, icon.getBitmap().getPixel(icon.getBitmap().getWidth() / 2, 1));

            close.performClick();
            // After the click the banner's window view is gone.
            assertNull(banner());
        }
    }

    @Test
    public void interstitialPageLaysOutItsIconNameAndTextByThePluginsIds() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        try (PlatformServer server = new PlatformServer()) {
            PlatformServer.setUpPhone(host);
            // One ad of template 5 with id i1, whose title "Ad i1" becomes the name shown on the
            // page.
            server.answers.put("r.adsdk.example/sdk", "{\"code\": 0, \"imp_ads\": [" + ScreensTest.ad(5, "i1") + "]}");
            MJManager.getInstance().showInterstitialAd(host, "insert_1");
            // The interstitial is a dialog, so the test waits until Robolectric's latest dialog is
            // showing.
            await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

            InsertPage page = ScreensTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), InsertPage.class);
            View icon = page.findViewById(R.id.mjsdk_app_icon_id);
            TextView name = page.findViewById(R.id.mjsdk_app_name_id);
            TextView text = page.findViewById(R.id.mjsdk_app_des_id);
            // getRules is indexed by rule and holds the id of the anchor view, so the name must
            // sit to the right of the icon and the text below the name.
            int[] nameRules = ((RelativeLayout.LayoutParams) name.getLayoutParams()).getRules();
            int[] textRules = ((RelativeLayout.LayoutParams) text.getLayoutParams()).getRules();
            assertEquals(icon.getId(), nameRules[RelativeLayout.RIGHT_OF]);
            assertEquals(name.getId(), textRules[RelativeLayout.BELOW]);
            assertEquals("Ad i1", name.getText().toString());
        }
    }
}

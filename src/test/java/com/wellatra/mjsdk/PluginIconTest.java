package com.wellatra.mjsdk;

import static com.wellatra.mjsdk.PlatformServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.WindowManagerGlobal;
import android.widget.ImageButton;

import com.wellatra.mjsdk.request.MJManager;
import com.wellatra.mjsdk.view.banner.BannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An icon that the SDK takes from the core plugin by name. */
@RunWith(RobolectricTestRunner.class)
public class PluginIconTest {

    private static BannerView banner() {
        for (android.view.View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof BannerView) return (BannerView) view;
        }
        return null;
    }

    @Test
    public void bannerCloseButtonShowsTheCloseIconAndCloses() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        try (PlatformServer server = new PlatformServer()) {
            PlatformServer.setUpPhone(host);
            server.answers.put("r.adsdk.example/sdk", ScreensTest.BANNER_ADS);
            MJManager.getInstance().showBottomBannerAd(host, "banner_1");
            await(() -> banner() != null);

            ImageButton close = ScreensTest.find(banner(), ImageButton.class);
            BitmapDrawable icon = (BitmapDrawable) close.getDrawable();
            // the plugin's close icon: a dark grey cross, clear in its corners
            assertEquals(0xFF444444, icon.getBitmap().getPixel(icon.getBitmap().getWidth() / 2, icon.getBitmap().getHeight() / 2));
            assertEquals(0, icon.getBitmap().getPixel(icon.getBitmap().getWidth() / 2, 1));

            close.performClick();
            assertNull(banner());
        }
    }
}

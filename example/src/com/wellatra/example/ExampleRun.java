/*
 * Drives the example host end to end in one JUnit test. An AdServer serving stubs/adserver/data
 * becomes the HTTP proxy, and setUpPhone fakes network, storage and telephony state before
 * Robolectric builds HostActivity. The test then pumps the main looper while it polls the window
 * list for a BannerView whose pager has pages. Last, it composes a PNG from the host's decor view
 * and every other window, and the finally block always releases the server and the proxy
 * properties.
 */
package com.wellatra.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.wellatra.mjsdk.view.banner.BannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import adserver.AdServer;

/**
 * Runs the example host app under Robolectric against the ad platform's stand-in: starts the
 * stand-in, sets the device up as a phone, opens HostActivity, saves a picture of the host's screen
 * to target/example-host-screen.png and stops the stand-in. Run it with: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(0, Paths.get("stubs/adserver/data"));
        server.start();
        // http.proxyHost and http.proxyPort send the plain-http requests of HttpURLConnection,
        // HttpClient's among them, through the local server on the port it reports, so ad URLs
        // reach it without changing their hosts.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        try {
            setUpPhone(RuntimeEnvironment.getApplication());
            // setup() takes the activity through create, start, resume and visible, so onCreate
            // has already asked for the banner.
            HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();

            BannerView banner = null;
            // Polls every 50 ms for at most 15 s, idling the main looper each round so posted work
            // runs. The break also needs more than 3 s gone (now past end - 12000): a banner with
            // pages found at 1 s keeps polling until just after 3 s, and if no such banner appears
            // the loop runs the full 15 s with whatever windowBanner last returned.
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
                banner = windowBanner();
                if (banner != null && pages(banner) > 0 && System.currentTimeMillis() > end - 12000) break;
            }
            // One more idle so work posted during the last sleep is done before the banner is
            // reported and drawn.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("example: banner on the host's screen: " + (banner != null)
                    + ", ad pages: " + (banner == null ? 0 : pages(banner)));

            File picture = new File("target/example-host-screen.png");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                // The decor view must already be laid out, because Bitmap.createBitmap rejects a
                // zero width or height.
                screen(host.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("example: host's screen saved to " + picture.getPath());
            host.finish();
        } finally {
            // Runs even if a step above throws, so later tests in the same JVM don't send traffic
            // through a closed proxy.
            server.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /** The host's part of a phone: network, mounted storage with room, a device id. */
    private static void setUpPhone(Application app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active, connected Wi-Fi network, which NetworkUtil maps to type 1.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        // Registers the storage root with 4096 blocks in total, free and available, so StatFs
        // queries on that path see room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4096, 4096, 4096);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
    }

    private static BannerView windowBanner() {
        // Only window roots are checked, so a BannerView nested inside the host's own layout is
        // not found.
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof BannerView) return (BannerView) view;
        }
        return null;
    }

    private static int pages(View view) {
        // Depth-first: a ViewPager answers with its adapter's count (0 without an adapter) and is
        // not searched further; a group returns the first child subtree with a count above 0, so
        // an empty pager before a filled one is passed over.
        if (view instanceof ViewPager) {
            return ((ViewPager) view).getAdapter() == null ? 0 : ((ViewPager) view).getAdapter().getCount();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                int found = pages(((android.view.ViewGroup) view).getChildAt(i));
                if (found > 0) return found;
            }
        }
        return 0;
    }

    /** The host's window with the windows the SDK added over it, where their gravity puts them. */
    private static Bitmap screen(View decor) {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            // Skips the host's own decor and any root without WindowManager params, whose gravity
            // can't be read.
            if (view == decor || !(view.getLayoutParams() instanceof WindowManager.LayoutParams)) continue;
            int gravity = ((WindowManager.LayoutParams) view.getLayoutParams()).gravity;
            // Only vertical gravity is honoured: BOTTOM puts the top at decor height minus view
            // height, TOP at 0, anything else centres. With a 1920 px decor and a 150 px banner,
            // BOTTOM gives 1770 and centring 885.
            int top = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? decor.getHeight() - view.getHeight()
                    : (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? 0 : (decor.getHeight() - view.getHeight()) / 2;
            canvas.save();
            // Horizontally every window is centred, whatever its horizontal gravity; restore
            // undoes the translation before the next window.
            canvas.translate((decor.getWidth() - view.getWidth()) / 2f, top);
            view.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }
}

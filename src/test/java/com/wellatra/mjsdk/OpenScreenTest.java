/*
 * Drives the open-screen ad the way a host starts it: MJManager.showOpenScreenAdv starts
 * OpenAppAdvActivity, and the test rebuilds that activity from the intent that was started. The
 * first launch has nothing cached, so it moves straight on to the next activity while the ad is
 * fetched into the file cache and its image is downloaded. Later launches, after the memory image
 * cache is emptied, show the ad from the files and then count down, open the landing page on a
 * click, or move on only once after a skip. Bad cached data and a missing ad id both end the
 * screen.
 */
package com.wellatra.mjsdk;

import static com.wellatra.mjsdk.PlatformServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatra.mjsdk.request.BitmapCache;
import com.wellatra.mjsdk.request.CacheFiles;
import com.wellatra.mjsdk.request.MJManager;
import com.wellatra.mjsdk.ui.AdWebViewActivity;
import com.wellatra.mjsdk.ui.OpenAppAdvActivity;
import com.wellatra.mjsdk.view.openscreen.OpenScreenAdvView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The open-screen ad: fetched at one launch, shown from the cache at the next. */
@RunWith(RobolectricTestRunner.class)
public class OpenScreenTest extends HostTest {
    /**
     * An empty activity used as the screen to move on to; tests recognise it by its class name.
     */
    public static class NextActivity extends Activity {
    }


    @Before
    public void setUp() throws Exception {
        // Every ad request in this class gets the open_1 data file unless a test replaces that
        // answer.
        server.answers.put("r.adsdk.example/sdk", new String(Files.readAllBytes(
                Paths.get("stubs/adserver/data/r.adsdk.example/sdk/open_1.json")), StandardCharsets.UTF_8));
    }

    private OpenAppAdvActivity launch() {
        Bundle params = new Bundle();
        // The params bundle comes back as extras on the next activity's intent, as the level check
        // shows.
        params.putString("level", "7");
        MJManager.getInstance().showOpenScreenAdv(host, "open_1", NextActivity.class.getName(), "Example",
                android.R.drawable.sym_def_app_icon, params);
        // showOpenScreenAdv only starts the activity; the intent it started is taken from the
        // host's shadow and built here into a real activity.
        Intent intent = shadowOf(host).getNextStartedActivity();
        // the screen asks for portrait at its first resume; Robolectric, unlike a phone, does not
        // restart it in portrait, so it is resumed again as it would be then
        return Robolectric.buildActivity(OpenAppAdvActivity.class, intent).setup().pause().resume().get();
    }

    /** A new process starts with an empty memory cache of images. */
    private static void newProcess() throws Exception {
        // The private cache field is reached by reflection and emptied, so the next launch must
        // load its image from files, as it would after a process restart.
        Field cache = BitmapCache.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((android.util.LruCache<?, ?>) cache.get(BitmapCache.getInstance())).evictAll();
    }

    @Test
    public void firstLaunchMovesOnAndTheFetchedAdShowsAtTheNext() throws Exception {
        OpenAppAdvActivity first = launch();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(NextActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("7", next.getStringExtra("level"));
        assertTrue(first.isFinishing());
        // The first launch leaves behind a cached ad and a downloaded image; the extra sleep gives
        // the background work that produced them time to end before the next launch.
        await(() -> CacheFiles.readCache("open_1") != null && server.last("img.adsdk.example/open_a.png") != null);
        Thread.sleep(300);

        newProcess();
        OpenAppAdvActivity second = launch();
        OpenScreenAdvView adView = ScreensTest.find(second.getWindow().getDecorView(), OpenScreenAdvView.class);
        ImageView image = ScreensTest.find(adView, ImageView.class);
        assertNotNull(image.getDrawable());
        await(() -> server.last("v.adsdk.example/show") != null);
        // The show report's query must carry seqs=1.
        assertTrue(server.last("v.adsdk.example/show").query.contains("seqs=1"));
        TextView label = ScreensTest.find(second.getWindow().getDecorView(), TextView.class);
        assertNotNull(label);
        // Right after the ad shows, the screen has not moved on yet.
        assertNull(shadowOf(second).getNextStartedActivity());
        // the skip countdown moves on by itself
        await(() -> second.isFinishing());
        assertEquals(NextActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());

        OpenAppAdvActivity third = launch();
        // Clicking the ad image opens AdWebViewActivity with the landing URL as REDIRECT_URI;
        // returning RESULT_OK from that page finishes the screen and starts the next activity.
        ScreensTest.find(ScreensTest.find(third.getWindow().getDecorView(), OpenScreenAdvView.class), ImageView.class).performClick();
        Intent landing = shadowOf(third).getNextStartedActivity();
        assertEquals(AdWebViewActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals("http://land.adsdk.example/open_a", landing.getStringExtra("REDIRECT_URI"));
        shadowOf(third).receiveResult(landing, Activity.RESULT_OK, null);
        assertTrue(third.isFinishing());
        assertEquals(NextActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());

        // a skip moves on once; the countdown does not move on again
        OpenAppAdvActivity fourth = launch();
        // The skip text may not exist right after launch, so the test waits until it appears.
        await(() -> skipButton(fourth) != null);
        skipButton(fourth).performClick();
        assertNotNull(shadowOf(fourth).getNextStartedActivity());
        // Sleeping past the countdown and then running the looper would reveal a second start if
        // the countdown still moved on after the skip.
        Thread.sleep(5500);
        await(() -> true);
        assertNull(shadowOf(fourth).getNextStartedActivity());
    }

    /**
     * Returns the first text view under the decor view whose text starts with the skip button's
     * fixed prefix, or null if none is shown.
     */
    private static TextView skipButton(Activity screen) {
        for (TextView text : ScreensTest.all(screen.getWindow().getDecorView(), TextView.class)) {
            if (text.getText().toString().startsWith("跳过")) return text;
        }
        return null;
    }

    @Test
    public void aCachedAdWithBadDataMovesOn() throws Exception {
        // The network answer has no ads, so only the cached ad written below can be shown; its
        // elements field is not JSON, and that must make the screen move on instead of showing the
        // ad.
        server.answers.put("r.adsdk.example/sdk", "{\"code\": 0, \"imp_ads\": []}");
        CacheFiles.writeCache("open_1", "{\"code\": 0, \"imp_ads\": [{\"banner_ads\": {\"template_id\": 19,"
                + " \"elements\": \"not json\"}, \"impression_seq_no\": 1}]}");
        try {
            OpenAppAdvActivity screen = launch();
            assertTrue(screen.isFinishing());
            assertEquals(NextActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // The bad cache entry is deleted in finally so it cannot reach later tests.
            CacheFiles.deleteCache("open_1");
        }
    }

    @Test
    public void noAdIdFinishesTheScreen() {
        // The intent carries no ad id, and creating the screen is enough for it to finish.
        OpenAppAdvActivity screen = Robolectric.buildActivity(OpenAppAdvActivity.class,
                new Intent(host, OpenAppAdvActivity.class)).create().get();
        assertTrue(screen.isFinishing());
    }
}

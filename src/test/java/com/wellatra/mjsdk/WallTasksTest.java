/*
 * Drives MJWallManager's props and verify tasks and the ad wall screens against canned platform
 * answers, and checks the result codes each one reports. Each test puts the platform's answer in
 * server.answers before it makes the call, because the SDK sends its requests in the background
 * and the answer must already be there. The await helper then polls until the callback has fired
 * or the screen has loaded. Callbacks append to the codes and keys lists. JUnit builds a new
 * instance for each test, so both lists start empty in every test.
 */
package com.wellatra.mjsdk;

import static com.wellatra.mjsdk.PlatformServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXApiStandIn;
import com.wellatra.example.wxapi.WXEntryActivity;
import com.wellatra.mjsdk.request.MJManager;
import com.wellatra.mjsdk.request.MJWallManager;
import com.wellatra.mjsdk.ui.AdShareSuccessDialog;
import com.wellatra.mjsdk.ui.AdShareWallActivity;
import com.wellatra.mjsdk.ui.AdWallActivity;
import com.wellatra.mjsdk.utils.SettingUtil;
import com.wellatra.mjsdk.view.adwall.AdWallView;
import com.wellatra.mjsdk.wx.WXShareManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The ad wall and the props tasks of MJWallManager. */
@RunWith(RobolectricTestRunner.class)
public class WallTasksTest extends HostTest {
    /**
     * Result codes from every callback in this test, in the order they arrived; tests read the
     * last one, or a fixed index where the count is known.
     */
    private final List<Integer> codes = new ArrayList<>();
    /**
     * Filled only by startGetPropsTask callbacks, so an index into codes lines up with keys only
     * when every task in the test ran with the wall.
     */
    private final List<String> keys = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server.answers.put("r.adsdk.example/sdk", new String(Files.readAllBytes(
                Paths.get("stubs/adserver/data/r.adsdk.example/sdk/wall_1.json")), StandardCharsets.UTF_8));
    }

    /**
     * Sets the props status answer, runs one task and returns once a new code has arrived, so the
     * caller can read codes.get(codes.size() - 1) as this task's result.
     */
    private void task(boolean withWall, String status) throws Exception {
        server.answers.put("v.adsdk.example/pq", status);
        // Taken before the call, so the await below waits for this call's callback rather than one
        // from an earlier task.
        int before = codes.size();
        if (withWall) {
            MJWallManager.getInstance().startGetPropsTask(host, "props_1", 10, "wall_1", (code, key) -> {
                codes.add(code);
                keys.add(key);
            });
        } else {
            MJWallManager.getInstance().checkPropsTask(host, "props_1", 10, "wall_1", (code, key) -> codes.add(code));
        }
        await(() -> codes.size() > before);
    }

    @Test
    public void wallListsThePlacementsAdsAndCloses() throws Exception {
        MJManager.getInstance().showWallAd(host, "wall_1");
        AdWallActivity wall = Robolectric.buildActivity(AdWallActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ListView list = ScreensTest.find(wall.getWindow().getDecorView(), ListView.class);
        // Three rows, one for each ad in the data file; the request itself must have asked for 20
        // ads, read from the decrypted body's impression object.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals(20, new org.json.JSONObject(adserver.AdServer.decrypt(server.last("r.adsdk.example/sdk").body))
                .getJSONObject("impression").getInt("ad_count"));
        TextView title = ScreensTest.find(list.getAdapter().getView(0, null, list), TextView.class);
        // The title view may wrap its text, so line breaks are removed before comparing.
        assertEquals("应用 a", title.getText().toString().replace("\n", ""));

        // The close control is found by its label among all TextViews, because the wall has no
        // other way to reach it here.
        for (TextView close : ScreensTest.all(wall.getWindow().getDecorView(), TextView.class)) {
            if ("关闭".contentEquals(close.getText())) close.performClick();
        }
        assertTrue(wall.isFinishing());
    }

    @Test
    public void verifyMapsStatusesAndFailures() throws Exception {
        // Index status - 1 gives the code for each status: for example status 3 gives expected[2],
        // that is 222.
        int[] expected = {220, 221, 222, 225};
        for (int status = 1; status <= 4; status++) {
            server.answers.put("v.adsdk.example/pv", "{\"status\": " + status + "}");
            int before = codes.size();
            MJWallManager.getInstance().verifyGetItems(host, "13800000000", (code, key) -> codes.add(code));
            await(() -> codes.size() > before);
            assertEquals(expected[status - 1], (int) codes.get(codes.size() - 1));
        }
        // The phone number passed to verifyGetItems goes out as the VCode query parameter of the
        // last verify request.
        assertEquals("13800000000", server.last("v.adsdk.example/pv").query.replace("VCode=", ""));

        // An answer with no status field gives 203. With the network cut, the request fails and
        // gives 301. Counts 5 and 6 hold because the loop above added exactly four codes.
        server.answers.put("v.adsdk.example/pv", "{}");
        MJWallManager.getInstance().verifyGetItems(host, "13800000000", (code, key) -> codes.add(code));
        await(() -> codes.size() == 5);
        assertEquals(203, (int) codes.get(4));
        PlatformServer.disconnectNetwork(host);
        MJWallManager.getInstance().verifyGetItems(host, "13800000000", (code, key) -> codes.add(code));
        await(() -> codes.size() == 6);
        assertEquals(301, (int) codes.get(5));
    }

    @Test
    public void checkPropsTaskMapsEveryStatusWithoutAScreen() throws Exception {
        // Each status answered with need_times 2 gives its code without opening a screen; status
        // 1, a task that still needs shares, gives 206.
        int[] expected = {206, 202, 205, 204, 207, 208, 209};
        for (int status = 1; status <= 7; status++) {
            task(false, "{\"status\": " + status + ", \"need_times\": 2}");
            assertEquals(expected[status - 1], (int) codes.get(codes.size() - 1));
        }
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void sharesOnTheShareWallClaimThePropsAndShowTheCoupon() throws Exception {
        MJManager.getInstance().initMJSDK(host);
        // Waits until init has set the coupon flag, so the dialog checked at the end belongs to
        // the share rather than to init.
        await(() -> SettingUtil.getInstance(host).isCouponShown());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = WXApiStandIn.WECHAT_PACKAGE;
        // Installing a package under WeChat's name lets the share go to WeChat instead of failing.
        shadowOf(host.getPackageManager()).installPackage(wechat);

        // the third ad's data is broken
        server.answers.put("r.adsdk.example/sdk", server.answers.get("r.adsdk.example/sdk")
                .replaceFirst("(\"elements\": )\"[^\n]*\"(,\\s*\"click_url\": \"http://land.adsdk.example/app_c)", "$1\"not json\"$2"));
        // Status 1 with one share needed and none made gives 206 and opens the share wall for a
        // result, asked for one share.
        task(true, "{\"status\": 1, \"need_times\": 1, \"shared_times\": 0}");
        assertEquals(206, (int) codes.get(0));
        Intent wallIntent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(1, wallIntent.getIntExtra("share_count", 0));
        AdShareWallActivity wall = Robolectric.buildActivity(AdShareWallActivity.class, wallIntent).setup().get();
        ListView list = ScreensTest.find(wall.getWindow().getDecorView(), ListView.class);
        // Four rows: a header in row 0 and the three ads.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        // loaded again, as when a dialog over the wall is dismissed, the list keeps one header
        Object firstLoad = list.getAdapter();
        ScreensTest.find(wall.getWindow().getDecorView(), AdWallView.class).loadAds("wall_1", 20);
        // Waiting for a new adapter object confirms the reload has finished before the count is
        // checked again.
        await(() -> list.getAdapter() != firstLoad);
        assertEquals(4, list.getAdapter().getCount());

        // a tap on the broken ad shares nothing and leaves the others to tap...
        while (shadowOf(host.getApplication()).getNextStartedActivity() != null) ;
        // Row 3 is the third ad, whose elements were replaced with text that is not JSON.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        assertNull(shadowOf(host.getApplication()).peekNextStartedActivity());
        // ...so the first ad (the list's header is row 0) is shared to WeChat...
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        await(() -> shadowOf(host.getApplication()).peekNextStartedActivity() != null);
        Intent toWeChat = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals("http://land.adsdk.example/app_a", toWeChat.getStringExtra(WXApiStandIn.EXTRA_WEBPAGE_URL));

        // ...and WeChat's reply reaches the SDK through the host's WXEntryActivity
        Robolectric.buildActivity(WXEntryActivity.class, new Intent()
                .putExtra(WXApiStandIn.EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK)).setup();
        // The wall's result carries the props key, and the claim went out with props_id props_1
        // after the share report with info=a, taken from the shared ad.
        await(() -> shadowOf(wall).getResultCode() == Activity.RESULT_OK);
        assertEquals("props_key_1", shadowOf(wall).getResultIntent().getStringExtra("shared_key"));
        assertEquals("info=a", server.last("v.adsdk.example/share").query);
        assertEquals("props_1", new org.json.JSONObject(server.last("v.adsdk.example/pc").body).getString("props_id"));
        await(() -> ShadowDialog.getLatestDialog() instanceof AdShareSuccessDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void propsWithoutSharesAreClaimedAtOnceAndADoneTaskShowsTheCoupon() throws Exception {
        MJManager.getInstance().initMJSDK(host);
        await(() -> SettingUtil.getInstance(host).isCouponShownAgain());

        // Status 1 with need_times 0 needs no share, so the SDK claims at once: code 200 with
        // props_key_1 and no share wall for a result.
        task(true, "{\"status\": 1, \"need_times\": 0}");
        await(() -> codes.contains(200));
        assertEquals("props_key_1", keys.get(codes.indexOf(200)));
        assertNull(shadowOf(host).getNextStartedActivityForResult());

        // Cleared so that the dialog awaited below can only come from the status 2 task.
        ShadowDialog.reset();
        task(true, "{\"status\": 2}");
        // Status 2 gives 202 and shows the share success dialog.
        assertEquals(202, (int) codes.get(codes.size() - 1));
        await(() -> ShadowDialog.getLatestDialog() instanceof AdShareSuccessDialog);
    }
}

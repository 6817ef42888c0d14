/*
 * Runs the SDK's background jobs under Robolectric against PlatformServer. The server answers each
 * request from its answers map, keyed by host and path, and keeps what each request sent, which
 * last reads back. Each test sets canned answers, starts a job, waits with await until a callback
 * or stored state shows the result, and then checks both what was sent and what was kept in shared
 * preferences or the database. setUp gives the device a network and empties the error and exposure
 * tables; tearDown closes the server.
 */
package com.wellatra.mjsdk;

import static com.wellatra.mjsdk.PlatformServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.wellatra.mjsdk.db.AdRecordUtils;
import com.wellatra.mjsdk.db.DBErrorDao;
import com.wellatra.mjsdk.db.DBExposureDao;
import com.googlecode.protobuf.format.JsonFormat;
import com.wellatra.mjsdk.request.AdRequestRegistry;
import com.wellatra.mjsdk.request.ApiUrls;
import com.wellatra.mjsdk.request.StorageFiles;
import com.wellatra.mjsdk.request.TicketManager;
import com.wellatra.mjsdk.request.callback2.ResultCallback;
import com.wellatra.mjsdk.request.dispatch.RequestManager;
import com.wellatra.mjsdk.request.requestBean.RequestBean;
import com.wellatra.mjsdk.request.responseBean.TicketBean;
import com.wellatra.mjsdk.utils.DefaultAdCache;
import com.wellatra.mjsdk.utils.JsonUtil;
import com.wellatra.mjsdk.utils.SettingUtil;
import com.wellatra.mjsdk.view.EAdsType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The SDK's core jobs against a platform server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
    private Context app;
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new PlatformServer();
        // Every test starts with a connected network; some tests disconnect it partway through.
        PlatformServer.setUpPhone(app);
        // the SDK's database lives in shared storage, which outlives a test
        new DBErrorDao(app).delete(null);
        new DBExposureDao(app).delete(null);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void settingsAreFetchedAndKept() throws Exception {
        // Version 7 with the data block filled in, the case the SDK accepts and stores.
        server.answers.put("r.adsdk.example/conf", "{\"version\":7,\"data\":{\"defaultAdVersion\":2,"
                + "\"adRequestCount\":3,\"displayCoupon\":true,\"exposurePeriod\":5,\"adSwitchInterval\":4000,"
                + "\"isCouponAdClickable\":true,\"displayCouponAgain\":false}}");
        AtomicReference<SettingUtil.AdvSetting> loaded = new AtomicReference<>();
        // The callback only stores the setting; the test thread waits below, and any error fails
        // the test.
        SettingUtil.getInstance(app).requestUpdate(app, new SettingUtil.LoadCallback() {
            @Override
            public void onError(int current, Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onLoaded(boolean success, int current, int neww, SettingUtil.AdvSetting setting) {
                loaded.set(setting);
            }
        });
        // Waits for both the callback and the stored version, because either may arrive first.
        await(() -> loaded.get() != null && SettingUtil.getInstance(app).getCurrentVersion() == 7);

        // The raw JSON under sp_adv_setting must hold the server's version and data as received.
        JSONObject kept = new JSONObject(app.getSharedPreferences("mj_sdk_sp", Context.MODE_PRIVATE)
                .getString("sp_adv_setting", null));
        assertEquals(7, kept.getInt("version"));
        assertEquals(3, kept.getJSONObject("data").getInt("adRequestCount"));
        assertEquals(3, SettingUtil.getInstance(app).getAdvRequestCount());

        // after a release of the request pool, a fetch of the same version still answers
        RequestManager.getInstance().release();
        AtomicReference<Integer> again = new AtomicReference<>();
        // The fetch still answers when the version has not changed; neww then reports the server's
        // version, 7.
        SettingUtil.getInstance(app).fetchRemoteSetting(app, new SettingUtil.LoadCallback() {
            @Override
            public void onError(int current, Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onLoaded(boolean success, int current, int neww, SettingUtil.AdvSetting setting) {
                again.set(neww);
            }
        });
        await(() -> again.get() != null);
        assertEquals(7, (int) again.get());
    }

    @Test
    public void settingsMissingARequiredFieldAreRefused() throws Exception {
        // A version with no data block, which the SDK must refuse.
        server.answers.put("r.adsdk.example/conf", "{\"version\":8}");
        AtomicReference<Exception> failure = new AtomicReference<>();
        SettingUtil.getInstance(app).requestUpdate(app, new SettingUtil.LoadCallback() {
            @Override
            public void onError(int current, Exception e) {
                failure.set(e);
            }

            @Override
            public void onLoaded(boolean success, int current, int neww, SettingUtil.AdvSetting setting) {
            }
        });
        await(() -> failure.get() != null);
        // A refused setting leaves sp_adv_setting unwritten.
        assertTrue(app.getSharedPreferences("mj_sdk_sp", Context.MODE_PRIVATE).getString("sp_adv_setting", "").isEmpty());
    }

    @Test
    public void couponsAreClaimedAndUsed() throws Exception {
        server.answers.put("v.adsdk.example/cc", "{\"success\":true,\"registered\":true,\"usable_coupons_num\":2,"
                + "\"coupons_info\":{\"coupons_code\":\"C1\",\"is_default\":true},"
                + "\"goods_info\":[{\"goods_id\":\"g1\",\"click_url\":\"http://shop.example/g1\"}]}");
        // The use call gets a failure answer, which still arrives through onSuccess, carrying
        // failure_msg; onFailure would fail the test.
        server.answers.put("v.adsdk.example/cu", "{\"success\":false,\"failure_msg\":\"used\"}");

        AtomicReference<TicketBean> claimed = new AtomicReference<>();
        TicketManager.getInstance().claimCoupon(app, "13800000000", "C1", callback(claimed));
        await(() -> claimed.get() != null);
        assertEquals("C1", claimed.get().getCoupons_info().getCoupons_code());
        assertEquals("g1", claimed.get().getGoods_info().get(0).getGoods_id());
        // The claim body carries request_type 1 with the phone and code that were passed in.
        JSONObject sent = new JSONObject(server.last("v.adsdk.example/cc").body);
        assertEquals(1, sent.getInt("request_type"));
        assertEquals("13800000000", sent.getString("cellphone"));
        assertEquals("C1", sent.getString("coupons_code"));

        AtomicReference<TicketBean> used = new AtomicReference<>();
        TicketManager.getInstance().useCoupon(app, "13900000000", callback(used));
        await(() -> used.get() != null);
        assertEquals("used", used.get().getFailure_msg());
        // Using a coupon sends request_type 3.
        assertEquals(3, new JSONObject(server.last("v.adsdk.example/cu").body).getInt("request_type"));
    }

    @Test
    public void storedErrorsAndExposuresAreUploadedAndCleared() throws Exception {
        // The error goes straight into the error table.
        AdRecordUtils.logError(app, "loc1", 1002, "bad template", null, null);
        // offline, so the exposure is stored instead of sent
        PlatformServer.disconnectNetwork(app);
        // reportExposure finds no network and stores the exposure, and logExposure adds a second
        // one directly, which gives the two rows checked below.
        RequestManager.getInstance().reportExposure(app, "loc1", "http://e.adsdk.example/imp?info=abc", null);
        assertTrue(AdRecordUtils.logExposure(app, "http://e.adsdk.example/imp?seq=2", "loc1", null));
        // The network is back before the upload.
        PlatformServer.setUpPhone(app);
        assertEquals(1, new DBErrorDao(app).query(null).size());
        assertEquals(2, new DBExposureDao(app).query(null).size());

        // Each clear uploads the stored rows of one table and deletes them once they are sent; the
        // wait ends when both tables are empty.
        RequestManager.getInstance().clearErrorOrExposureData(app, "table_error");
        RequestManager.getInstance().clearErrorOrExposureData(app, "table_exposure");
        await(() -> new DBErrorDao(app).query(null).isEmpty() && new DBExposureDao(app).query(null).isEmpty());
        // The error upload carries the error message, and the exposure upload at /imp/off carries
        // the stored URL's info value.
        assertTrue(server.last("e.adsdk.example/err").body.contains("bad template"));
        assertTrue(server.last("e.adsdk.example/imp/off").body.contains("info=abc"));
    }

    @Test
    public void storedRecordsStayWhenTheServerAnswers() throws Exception {
        // An answer other than success, here the text retry, must leave the row stored.
        server.answers.put("e.adsdk.example/err", "retry");
        AdRecordUtils.logError(app, "loc1", 1000, "response is null", null, null);
        RequestManager.getInstance().clearErrorOrExposureData(app, "table_error");
        await(() -> server.last("e.adsdk.example/err") != null);
        // The request is seen before its answer is handled; the short pause lets that handling
        // finish before the rows are counted.
        Thread.sleep(100);
        assertEquals(1, new DBErrorDao(app).query(null).size());
    }

    @Test
    public void savedDefaultAdsAnswerAnOfflineRequestAfterARestart() throws Exception {
        // Builds a banner response from ScreensTest's JSON and saves it as the default ad for
        // SDK_URL, in the map form that DefaultAdCache reads.
        Sdk.Response.Builder banner = Sdk.Response.newBuilder();
        JsonFormat.merge(ScreensTest.BANNER_ADS, banner);
        Map<String, Sdk.Response> saved = new HashMap<>();
        saved.put(ApiUrls.SDK_URL, banner.build());
        app.getSharedPreferences("mj_sdk_sp", Context.MODE_PRIVATE).edit()
                .putString(DefaultAdCache.DEFAULT_ADV_KEY, JsonUtil.toJson(saved)).commit();
        // a new process, in which the default ads' entries were built
        Field instance = DefaultAdCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance makes the next use build a new cache from preferences, as a
        // restarted process would.
        instance.set(null, null);
        AdRequestRegistry.getEntries(app);

        PlatformServer.disconnectNetwork(app);
        AtomicReference<Object> result = new AtomicReference<>();
        // Asks for two banner_9 impressions while offline, so only the saved default ad can
        // answer.
        RequestManager.getInstance().request(app, ApiUrls.SDK_URL,
                new RequestBean.DataBuilder(app).addImpression("banner_9", 2).build(), EAdsType.BANNER.getValue(),
                PlatformServer.resultInto(result));
        await(() -> result.get() != null);
        // The saved response comes back with its two ads.
        assertEquals(2, ((Sdk.Response) result.get()).getImpAdsCount());
    }

    @Test
    public void ensureFileMakesTheFileInsideItsFolder() throws Exception {
        File folder = new File(app.getFilesDir(), "made");
        // ensureFile must create the missing folder as well as the file.
        File file = StorageFiles.ensureFile(app, folder.getPath(), "a.txt");
        assertEquals(new File(folder, "a.txt"), file);
        assertTrue(file.isFile());
    }

    /**
     * Shared callback for the coupon calls: it stores the bean, ignores onStart and fails the test
     * on any failure.
     */
    private static ResultCallback<TicketBean> callback(AtomicReference<TicketBean> result) {
        return new ResultCallback<TicketBean>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String url, TicketBean bean) {
                result.set(bean);
            }

            @Override
            public void onFailure(String url, String errorMsg, Exception e) {
                throw new AssertionError(errorMsg, e);
            }
        };
    }
}

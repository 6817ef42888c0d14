package com.wellatra.mjsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXApiStandIn;
import com.wellatra.mjsdk.db.DBErrorDao;
import com.wellatra.mjsdk.db.ErrorInfo;
import com.wellatra.mjsdk.utils.EventDispatcher;
import com.wellatra.mjsdk.wx.ShareActivity;
import com.wellatra.mjsdk.wx.WXShareManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Observer;
import java.util.concurrent.atomic.AtomicReference;

/** Sharing to WeChat, as far as the WeChat package on the device. */
@RunWith(RobolectricTestRunner.class)
public class WeChatShareTest {
    private Application app;
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new PlatformServer();
        PlatformServer.setUpPhone(app);
        // The error test reads row 0, so rows left from earlier tests must be gone.
        new DBErrorDao(app).delete(null);
        // each test is a new process: WXShareManager keeps the context it was first given
        java.lang.reflect.Field instance = WXShareManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A static field takes null as its target. If WXShareManager renames the field,
        // getDeclaredField throws and every test fails in setUp.
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Robolectric's package manager then reports a package under WeChat's name; tests that skip
     * this run as if WeChat were missing.
     */
    private void installWeChat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = WXApiStandIn.WECHAT_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(wechat);
    }

    @Test
    public void webPageShareWithThumbnailReachesWeChat() {
        installWeChat();
        Bitmap thumb = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // With -1 as the fourth argument the share goes to SCENE_TIMELINE, as the assert below
        // shows, and a thumbnail is marked as attached.
        WXShareManager.getInstance(app).share("Title", "Text", "http://land.example/a", -1, thumb);

        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(WXApiStandIn.WECHAT_PACKAGE, sent.getPackage());
        assertEquals("http://land.example/a", sent.getStringExtra(WXApiStandIn.EXTRA_WEBPAGE_URL));
        assertEquals("Title", sent.getStringExtra(WXApiStandIn.EXTRA_TITLE));
        assertEquals(WXShareManager.SCENE_TIMELINE, sent.getIntExtra(WXApiStandIn.EXTRA_SCENE, -1));
        assertTrue(sent.getBooleanExtra(WXApiStandIn.EXTRA_HAS_THUMB, false));
        // The transaction id begins with the message kind, here webpage.
        assertTrue(sent.getStringExtra(WXApiStandIn.EXTRA_TRANSACTION).startsWith("webpage"));
    }

    @Test
    public void shareWithoutWeChatRecordsError1009() {
        // With no WeChat package installed, nothing is started and the failure is stored as error
        // 1009.
        WXShareManager.getInstance(app).share("Title", "Text", "http://land.example/a", -1, null);
        assertNull(shadowOf(app).getNextStartedActivity());
        ErrorInfo error = new DBErrorDao(app).query(null).get(0);
        assertEquals(1009, error.errorCode);
    }

    @Test
    public void weChatsReplyIsDispatchedAsEventOne() {
        AtomicReference<Bundle> result = new AtomicReference<>();
        // Events arrive as an array of an event number and its payload; only event 1, the share
        // result Bundle, is kept.
        Observer observer = (o, arg) -> {
            Object[] event = (Object[]) arg;
            if ((int) event[0] == 1) result.set((Bundle) event[1]);
        };
        EventDispatcher.getInstance().registerObserver(observer);
        try {
            // what the host's wxapi.WXEntryActivity does with the Intent WeChat starts it with
            Intent reply = new Intent().putExtra(WXApiStandIn.EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK)
                    .putExtra(WXApiStandIn.EXTRA_TRANSACTION, "webpage1");
            // Routes the reply the way a host's entry activity would: the API parses the Intent
            // and its handler passes the response to onResP.
            boolean handled = WXShareManager.getInstance(app).getWxApi(app).handleIntent(reply, new IWXAPIEventHandler() {
                public void onReq(BaseReq req) {
                }

                public void onResp(BaseResp resp) {
                    WXShareManager.getInstance(app).onResP(resp);
                }
            });
            assertTrue(handled);
            assertTrue(result.get().getBoolean(WXShareManager.ResultExtras.SHARE_RESULT));

            // The same Intent is reused with the cancel code, and the stored Bundle must now hold
            // false.
            reply.putExtra(WXApiStandIn.EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
            WXShareManager.getInstance(app).getWxApi(app).handleIntent(reply, new IWXAPIEventHandler() {
                public void onReq(BaseReq req) {
                }

                public void onResp(BaseResp resp) {
                    WXShareManager.getInstance(app).onResP(resp);
                }
            });
            // The default true means a Bundle without SHARE_RESULT would fail the check.
            assertFalse(result.get().getBoolean(WXShareManager.ResultExtras.SHARE_RESULT, true));
        } finally {
            // EventDispatcher is a shared singleton, so the observer is removed even when an
            // assert fails, keeping it out of later tests.
            EventDispatcher.getInstance().unregisterObserver(observer);
        }
    }

    @Test
    public void sharePanelSharesAndClosesOnTap() throws Exception {
        installWeChat();
        Intent extras = new Intent(app, ShareActivity.class)
                .putExtra(WXShareManager.ShareExtras.TITLE, "Title")
                .putExtra(WXShareManager.ShareExtras.CONTENT, "Text")
                .putExtra(WXShareManager.ShareExtras.URL, "http://land.example/p")
                .putExtra(WXShareManager.ShareExtras.IMAGE_URL, "http://img.adsdk.example/missing.png");
        ShareActivity panel = Robolectric.buildActivity(ShareActivity.class, extras).setup().get();
        ScreensTest.find(panel.getWindow().getDecorView(), android.widget.Button.class).performClick();
        // The share Intent is read only after the panel is finishing, so the check does not race
        // the tap's work.
        PlatformServer.await(panel::isFinishing);

        Intent sent = shadowOf(app).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals("http://land.example/p", sent.getStringExtra(WXApiStandIn.EXTRA_WEBPAGE_URL));
    }
}

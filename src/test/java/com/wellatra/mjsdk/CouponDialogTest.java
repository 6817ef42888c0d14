/*
 * Drives the coupon dialog that TicketManager shows for a ticket over HostTest's host activity.
 * The tests check the screens it switches between, the toasts it raises, the requests it sends to
 * the platform server and the phone numbers it keeps in SpUtil. Views are found by type with
 * ScreensTest.find and all, clicks go through performClick, and await waits for screens or
 * requests that arrive asynchronously.
 */
package com.wellatra.mjsdk;

import static com.wellatra.mjsdk.PlatformServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.wellatra.mjsdk.request.MJManager;
import com.wellatra.mjsdk.request.TicketManager;
import com.wellatra.mjsdk.request.callback2.ResultCallback;
import com.wellatra.mjsdk.request.responseBean.TicketBean;
import com.wellatra.mjsdk.ui.AdShareBaseDialog;
import com.wellatra.mjsdk.ui.AdWebViewActivity;
import com.wellatra.mjsdk.utils.JsonUtil;
import com.wellatra.mjsdk.utils.SettingUtil;
import com.wellatra.mjsdk.utils.SpUtil;
import com.wellatra.mjsdk.view.shareview.ChangePhoneView;
import com.wellatra.mjsdk.view.shareview.GetPacketView;
import com.wellatra.mjsdk.view.shareview.GoodsView;
import com.wellatra.mjsdk.view.shareview.RegisterView;
import com.wellatra.mjsdk.view.shareview.UnregisterView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/** The coupon dialog that follows a finished task. */
@RunWith(RobolectricTestRunner.class)
public class CouponDialogTest extends HostTest {
    /**
     * An unregistered user with an empty cellphone and one coupon code, so the dialog opens on the
     * screen that asks for a phone number.
     */
    private static final String UNREGISTERED = "{\"success\": true, \"registered\": false, \"cellphone\": \"\","
            + " \"coupons_info\": {\"coupons_code\": \"MJ2026\", \"coupons_status\": true, \"image_url\": \"http://img.adsdk.example/coupon.png\"}}";

    private AdShareBaseDialog show(String ticketJson) throws Exception {
        // Parses the ticket JSON into a TicketBean and shows its dialog over host.
        return TicketManager.getInstance().showShareSuccessDialog(host, JsonUtil.fromJson(TicketBean.class, ticketJson), false);
    }

    private static String toast() {
        // The text of the latest toast, read from the TextView inside the toast's view.
        return ScreensTest.find(ShadowToast.getLatestToast().getView(), TextView.class).getText().toString();
    }

    @Test
    public void redPacketIsClaimedWithAWellFormedPhoneOnly() throws Exception {
        server.answers.put("v.adsdk.example/cc", "{\"success\": true, \"claim_status\": true}");
        AdShareBaseDialog dialog = show(UNREGISTERED);
        GetPacketView packet = ScreensTest.find(dialog.getWindow().getDecorView(), GetPacketView.class);
        EditText phone = ScreensTest.find(packet, EditText.class);
        Button claim = ScreensTest.find(packet, Button.class);

        // An empty number is refused with one prompt and a 10-digit number with another; neither
        // click sends a claim, as the null last request shows.
        claim.performClick();
        assertEquals("请输入手机号", toast());
        phone.setText("2381234567");
        claim.performClick();
        assertEquals("请确认手机号无误", toast());
        assertNull(server.last("v.adsdk.example/cc"));

        // An 11-digit number is accepted and sent with the ticket's coupon code.
        phone.setText("13912345678");
        claim.performClick();
        // A successful claim replaces the packet screen with UnregisterView and keeps the number
        // as phone.
        await(() -> ScreensTest.find(dialog.getWindow().getDecorView(), UnregisterView.class) != null);
        JSONObject sent = new JSONObject(server.last("v.adsdk.example/cc").body);
        assertEquals("13912345678", sent.getString("cellphone"));
        assertEquals("MJ2026", sent.getString("coupons_code"));
        assertEquals("13912345678", SpUtil.getString(host, "phone"));
        assertEquals("优惠券领取成功", toast());
    }

    @Test
    public void changedPhoneIsAppliedByTheNextSync() throws Exception {
        // The kept phone matches the ticket's cellphone.
        SpUtil.putString(host, "phone", "13800000000");
        AdShareBaseDialog dialog = show("{\"success\": true, \"registered\": true, \"usable_coupons_num\": 1,"
                + " \"cellphone\": \"13800000000\", \"coupons_info\": {\"coupons_code\": \"MJ2026\", \"coupons_status\": false}}");
        RegisterView registered = ScreensTest.find(dialog.getWindow().getDecorView(), RegisterView.class);
        // The phone number shown on RegisterView is clickable text that opens the change-phone
        // screen.
        for (TextView text : ScreensTest.all(registered, TextView.class)) {
            if ("13800000000".contentEquals(text.getText())) text.performClick();
        }
        ChangePhoneView change = ScreensTest.find(dialog.getWindow().getDecorView(), ChangePhoneView.class);
        EditText phone = ScreensTest.find(change, EditText.class);
        // Entering the current number again is refused as a duplicate.
        phone.setText("13800000000");
        ScreensTest.find(change, Button.class).performClick();
        assertEquals("您输入的手机号重复", toast());
        phone.setText("13700000000");
        ScreensTest.find(change, Button.class).performClick();
        // A new number is only kept as newPhone and the dialog goes back to RegisterView; phone
        // itself changes only after the sync below.
        assertEquals("13700000000", SpUtil.getString(host, "newPhone"));
        assertNotNull(ScreensTest.find(dialog.getWindow().getDecorView(), RegisterView.class));

        server.answers.put("v.adsdk.example/cu", "{\"success\": true}");
        AtomicReference<TicketBean> synced = new AtomicReference<>();
        // The sync sends newPhone to both /cu and /cq; after success it becomes phone and the
        // success flag is set.
        TicketManager.getInstance().syncPhone(host, true, new ResultCallback<TicketBean>() {
            public void onStart() {
            }

            public void onSuccess(String url, TicketBean bean) {
                synced.set(bean);
            }

            public void onFailure(String url, String errorMsg, Exception e) {
            }
        });
        await(() -> synced.get() != null);
        assertEquals("13700000000", new JSONObject(server.last("v.adsdk.example/cu").body).getString("cellphone"));
        assertEquals("13700000000", new JSONObject(server.last("v.adsdk.example/cq").body).getString("cellphone"));
        assertEquals("13700000000", SpUtil.getString(host, "phone"));
        assertTrue(SpUtil.getBoolean(host, "success"));
    }

    @Test
    public void aRegisteredClaimGoesToTheNumberShown() throws Exception {
        // The kept phone differs from the ticket's cellphone; the claim must use the ticket's
        // number, the one on screen.
        SpUtil.putString(host, "phone", "13800000000");
        server.answers.put("v.adsdk.example/cc", "{\"success\": true, \"claim_status\": true}");
        AdShareBaseDialog dialog = show("{\"success\": true, \"registered\": true, \"usable_coupons_num\": 1,"
                + " \"cellphone\": \"13700000000\", \"coupons_info\": {\"coupons_code\": \"MJ2026\", \"coupons_status\": true}}");
        RegisterView registered = ScreensTest.find(dialog.getWindow().getDecorView(), RegisterView.class);
        ScreensTest.find(registered, Button.class).performClick();
        await(() -> server.last("v.adsdk.example/cc") != null);
        assertEquals("13700000000", new JSONObject(server.last("v.adsdk.example/cc").body).getString("cellphone"));
    }

    @Test
    public void goodsOpenTheirPageOrReportTheirClick() throws Exception {
        // Initialising the SDK fetches the settings; the wait makes sure coupon goods are
        // clickable before the dialog is built.
        MJManager.getInstance().initMJSDK(host);
        await(() -> SettingUtil.getInstance(host).isCouponAdvClickable());
        // Uses the canned /cq answer from the stub data folder as the ticket.
        AdShareBaseDialog dialog = show(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("stubs/adserver/data/v.adsdk.example/cq.json")), "UTF-8"));
        java.util.List<GoodsView> goods = ScreensTest.all(dialog.getWindow().getDecorView(), GoodsView.class);

        // The second goods item opens AdWebViewActivity with its landing URL as REDIRECT_URI.
        goods.get(1).performClick();
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(AdWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://land.adsdk.example/goods_b?c_t=2", page.getStringExtra("REDIRECT_URI"));

        // The first goods item instead requests its landing URL from the server and disables
        // itself.
        goods.get(0).performClick();
        await(() -> server.last("land.adsdk.example/goods_a") != null);
        assertTrue(!goods.get(0).isEnabled());
    }
}

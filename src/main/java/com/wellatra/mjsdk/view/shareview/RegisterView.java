/*
 * Builds the coupon claim panel: an account row with the stored phone number, a message line, a
 * fixed tip, a red-packet view and a claim button, stacked vertically by the base layout. The host
 * fills it in after construction through setCouponsInfo, setRedPacketCount and setPhoneNum, and
 * until setCouponsInfo runs the coupon code is null. A tap on the button sends the displayed
 * number and the coupon code through TicketManager. The button is disabled while the request runs,
 * then hidden on success or restored with an error toast. Taps on the number go only to the
 * callback registered on the base class.
 */
package com.wellatra.mjsdk.view.shareview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellatra.mjsdk.plugin.LoadPluginUtil;
import com.wellatra.mjsdk.request.TicketManager;
import com.wellatra.mjsdk.request.callback2.ResultCallback;
import com.wellatra.mjsdk.request.responseBean.TicketBean;
import com.wellatra.mjsdk.utils.SdkConstants;
import com.wellatra.mjsdk.utils.SpUtil;
import com.wellatra.mjsdk.utils.ToastUtil;

public class RegisterView extends ShareBaseView {

    /**
     * These view fields are assigned in initLayout, which the base constructor calls before this
     * class's field initializers run. They keep their views only because they carry no
     * initializer; adding one such as = null would overwrite the built view afterwards.
     */
    private RedPacketView  redPacketView;
    private Button         claimButton;
    private TextView phoneNumView;
    private TextView messageView;
    /**
     * Set by setRedPacketCount and read on a successful claim. Its initializer runs after
     * initLayout, which does no harm because initLayout neither reads nor writes it.
     */
    private int      redPacketCount = 0;
    private boolean  claimed        = false;

    public RegisterView(Context context) {
        super(context);
    }

    @Override
    protected void initLayout() {
        LinearLayout phoneNumPanel = new LinearLayout(context);
        LinearLayout.LayoutParams phoneNumPanelLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        phoneNumPanelLP.setMargins(0, 0, 0, spacingSmall);
        phoneNumPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        phoneNumPanel.setOrientation(HORIZONTAL);
        phoneNumPanel.setLayoutParams(phoneNumPanelLP);

        TextView yourPhoneText = new TextView(context);
        LayoutParams yourPhoneTextLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        yourPhoneText.setTextColor(textColorGray);
        yourPhoneText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        yourPhoneText.setLayoutParams(yourPhoneTextLP);
        yourPhoneText.setIncludeFontPadding(false);
        yourPhoneText.setText("你的账户");
        phoneNumPanel.addView(yourPhoneText);

        phoneNumView = new TextView(context);
        LayoutParams phoneNumViewLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, unlike the dp-converted spacings from the base class.
        phoneNumViewLP.setMargins(5, 0, 5, 0);
        phoneNumView.setTextColor(Color.parseColor("#ff004b"));
        phoneNumView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        phoneNumView.setLayoutParams(phoneNumViewLP);
        phoneNumView.setIncludeFontPadding(false);
        // Shown at layout time. The claim request sends the number shown when it is tapped, so a
        // later setPhoneNum call changes it too.
        final String phone = SpUtil.getString(context, SdkConstants.PHONE_KEY);
        setPhoneNum(phone);
        // If the icon cannot be loaded, the exception is only printed and the number shows without
        // a trailing icon.
        try {
            Drawable textDrawable = LoadPluginUtil.loadMipMapDrawableByName(context, "wellatra_sdk_share_change_icon", LoadPluginUtil.getDefaultCorePlugin(context));
            phoneNumView.setCompoundDrawablesWithIntrinsicBounds(null, null, textDrawable, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        phoneNumView.setCompoundDrawablePadding(spacingMedium / 2);
        // The tap is only forwarded to the host's callback; with no callback set it is ignored.
        phoneNumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != clickCallBack) {
                    clickCallBack.onViewClick(v);
                }
            }
        });
        phoneNumPanel.addView(phoneNumView);

        messageView = new TextView(context);
        LayoutParams msgViewLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        msgViewLP.gravity = Gravity.CENTER_HORIZONTAL;
        msgViewLP.setMargins(0, 0, 0, spacingSmall);
        messageView.setTextColor(textColorGray);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        messageView.setLayoutParams(msgViewLP);
        messageView.setIncludeFontPadding(false);

        TextView tipView = new TextView(context);
        LayoutParams tipViewLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tipViewLP.gravity = Gravity.CENTER_HORIZONTAL;
        tipViewLP.setMargins(0, 0, 0, spacingLarge);
        tipView.setTextColor(textColorGray);
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        tipView.setLayoutParams(tipViewLP);
        tipView.setLineSpacing(0, 1.1f);
        tipView.setIncludeFontPadding(false);
        tipView.setText("登录萌店APP即可使用");

        redPacketView = new RedPacketView(context);
        LayoutParams bagViewLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        redPacketView.setLayoutParams(bagViewLP);

        claimButton = new Button(context);
        LayoutParams getBtLP = new LayoutParams(LayoutParams.MATCH_PARENT, buttonHeight);
        getBtLP.setMargins(buttonMarginH, spacingMedium, buttonMarginH, spacingXLarge);
        claimButton.setText("立即领取");
        claimButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        claimButton.setTextColor(Color.WHITE);
        claimButton.setGravity(Gravity.CENTER);
        // The state list supplies the grey background that shows while the button is disabled
        // during a request.
        claimButton.setBackgroundDrawable(getStateListDrawable());
        claimButton.setLayoutParams(getBtLP);
        claimButton.setIncludeFontPadding(false);
        claimButton.setPadding(0, 0, 0, 0);
        claimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the number the view shows at tap time, together with the current
                // couponsCode, which is still null if setCouponsInfo has not been called.
                TicketManager.getInstance().claimCoupon(context, phoneNumView.getText().toString(), couponsCode, new ResultCallback<TicketBean>() {

                    @Override
                    public void onStart() {
                        // Disabling the button here stops a second tap from sending another claim
                        // while this one is pending.
                        claimButton.setEnabled(false);
                        claimButton.setText("领取中");

                    }

                    @Override
                    public void onSuccess(String requestId, TicketBean ticketBean) {
                        // The button is re-enabled on every response; the success branch then
                        // hides it, and the failure branch restores its label through
                        // showClaimError.
                        claimButton.setEnabled(true);

                        if (ticketBean != null && ticketBean.isClaim_success()) {
                            claimButton.setVisibility(View.INVISIBLE);
                            ToastUtil.showToast(context, "优惠券领取成功");

                            // The packet just claimed is added to the count from
                            // setRedPacketCount: with 2 already held, the message reads 有3个专享红包！,
                            // and with 0 the single-packet text is used.
                            if (redPacketCount > 0) {
                                messageView.setText("有" + (redPacketCount + 1) + "个专享红包！");
                            } else {
                                messageView.setText("已收到专享红包！");
                            }

                        } else {
                            // A null bean falls back to the generic code 0010. A bean whose
                            // failure message is empty re-enables the button without a toast.
                            showClaimError(ticketBean != null ? ticketBean.getFailure_msg() : "0010");
                        }
                    }

                    @Override
                    public void onFailure(String requestId, String errorMsg, Exception e) {
                        // Request failures reuse the same generic code as a null response.
                        showClaimError("0010");
                    }

                });
            }
        });

        this.addView(phoneNumPanel);
        this.addView(messageView);
        this.addView(tipView);
        this.addView(redPacketView);
        this.addView(claimButton);

    }

    /**
     * Returns the button to its idle label and state. TicketBean turns the code into display text,
     * and a null or empty code skips the toast.
     */
    private void showClaimError(String errorCode) {
        claimButton.setEnabled(true);
        claimButton.setText("立即领取");
        if (!TextUtils.isEmpty(errorCode)) {
            ToastUtil.showToast(context, TicketBean.getErrorString(errorCode));
        }

    }

    /**
     * Null or empty input is ignored, so the number already shown, which a claim will send, stays
     * in place.
     */
    public void setPhoneNum(String phoneNum) {
        if (TextUtils.isEmpty(phoneNum)) {
            return;
        }
        phoneNumView.setText(phoneNum);
    }

    /**
     * Builds the message line for the count already held and also decides whether the claim button
     * stays visible; it hides the button in some cases but never shows it again.
     */
    public void setRedPacketCount(int count, boolean canClaim) {
        this.redPacketCount = count;
        SpannableString msg;
        if (count > 0) {
            String sCount = String.valueOf(count);
            String fullText;
            if (canClaim) {
                fullText = "有%1$s个专享红包！还可再领取一个！";
            } else {
                fullText = "有%1$s个专享红包！";
                claimButton.setVisibility(View.INVISIBLE);
            }
            fullText = String.format(fullText, sCount);
            msg = new SpannableString(fullText);
            // Colours the count digits, which start right after the one-character prefix. For
            // count 12 the text begins 有12个, so the span covers indices 1 to 3.
            msg.setSpan(new ForegroundColorSpan(Color.parseColor("#ff004b")), 1, sCount.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (canClaim) {
                // The trailing sentence 还可再领取一个！ is exactly 8 characters, so this span colours
                // just that sentence.
                msg.setSpan(new ForegroundColorSpan(Color.parseColor("#ff004b")), fullText.length() - 8, fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else if (canClaim) {
            String fullText = "获得一个红包!";
            msg = new SpannableString(fullText);
            msg.setSpan(new ForegroundColorSpan(Color.parseColor("#ff004b")), 0, fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            msg = new SpannableString("已收到专享红包");
            claimButton.setVisibility(View.INVISIBLE);
        }
        messageView.setText(msg);
    }

    /**
     * bean must not be null. The red-packet view is null-checked, but the coupon code is read from
     * bean unconditionally, and an empty code hides the claim button.
     */
    public void setCouponsInfo(TicketBean.CouponsInfoBean bean) {
        if (redPacketView != null) {
            redPacketView.setCouponInfo(bean);
        }
        this.couponsCode = bean.getCoupons_code();
        if (TextUtils.isEmpty(couponsCode)) {
            claimButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Because it has an initializer, this is reset to null after the base constructor's
     * initLayout, and it gets a real value only in setCouponsInfo.
     */
    private String couponsCode = null;

}

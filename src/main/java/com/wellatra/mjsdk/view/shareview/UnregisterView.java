/*
 * Builds the panel shown once the coupon is already held: the same account row as the claim panel,
 * two fixed grey lines and a red-packet view, with no claim button and no request. The host
 * updates it after construction through setPhoneNum and setCouponsInfo. Taps on the number go to
 * the base class's callback and do nothing else.
 */
package com.wellatra.mjsdk.view.shareview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellatra.mjsdk.plugin.LoadPluginUtil;
import com.wellatra.mjsdk.request.responseBean.TicketBean;
import com.wellatra.mjsdk.utils.SdkConstants;
import com.wellatra.mjsdk.utils.SpUtil;

public class UnregisterView extends ShareBaseView {

    private RedPacketView  redPacketView;
    /**
     * Both view fields are assigned in initLayout, which runs inside the base constructor; they
     * carry no initializer, so nothing resets them afterwards.
     */
    private TextView phoneNumView;

    public UnregisterView(Context context) {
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
        // Raw pixel margins, not dp like the base spacings.
        phoneNumViewLP.setMargins(5, 0, 5, 0);
        phoneNumView.setTextColor(Color.parseColor("#ff004b"));
        phoneNumView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        phoneNumView.setLayoutParams(phoneNumViewLP);
        phoneNumView.setIncludeFontPadding(false);
        // The stored number is read once at layout time; unlike the claim panel, a missing or
        // empty value is written straight into the view.
        setPhoneNum(SpUtil.getString(context, SdkConstants.PHONE_KEY));
        // If the icon cannot be loaded, the error is only printed and the number shows without it.
        try {
            Drawable textDrawable = LoadPluginUtil.loadMipMapDrawableByName(context, "wellatra_sdk_share_change_icon", LoadPluginUtil.getDefaultCorePlugin(context));
            phoneNumView.setCompoundDrawablesWithIntrinsicBounds(null, null, textDrawable, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        phoneNumView.setCompoundDrawablePadding(spacingMedium / 2);
        // Only forwards the tap to the host; with no callback set it is ignored.
        phoneNumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != clickCallBack) {
                    clickCallBack.onViewClick(v);
                }
            }
        });
        phoneNumPanel.addView(phoneNumView);

        // These lines span the full width and centre their own text with setGravity, while the
        // claim panel wraps its lines and centres them with layout gravity.
        TextView tipView = new TextView(context);
        LayoutParams tipViewLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tipViewLP.setMargins(0, 0, 0, spacingSmall);
        tipView.setTextColor(textColorGray);
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        tipView.setLayoutParams(tipViewLP);
        tipView.setGravity(Gravity.CENTER_HORIZONTAL);
        tipView.setIncludeFontPadding(false);
        tipView.setText("已收到专享红包！");

        TextView tipView2 = new TextView(context);
        LayoutParams tipViewLP2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tipViewLP2.setMargins(0, 0, 0, spacingMedium);
        tipView2.setTextColor(textColorGray);
        tipView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        tipView2.setLayoutParams(tipViewLP2);
        tipView2.setGravity(Gravity.CENTER_HORIZONTAL);
        tipView2.setIncludeFontPadding(false);
        tipView2.setText("登录萌店APP即可使用");

        redPacketView = new RedPacketView(context);
        LayoutParams bagViewLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        redPacketView.setLayoutParams(bagViewLP);

        this.addView(phoneNumPanel);
        this.addView(tipView);
        this.addView(tipView2);
        this.addView(redPacketView);
    }

    /**
     * Only updates the red-packet view; the coupon code is not kept and nothing else changes.
     */
    public void setCouponsInfo(TicketBean.CouponsInfoBean bean) {
        if (redPacketView != null) {
            redPacketView.setCouponInfo(bean);
        }
    }

    /**
     * There is no empty check here, so null or empty input replaces the shown number with blank
     * text.
     */
    public void setPhoneNum(String phoneNum) {
        phoneNumView.setText(phoneNum);
    }

}

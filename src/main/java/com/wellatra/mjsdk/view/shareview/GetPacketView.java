/*
 * Shows a coupon offer and lets the user claim it with a phone number. setCouponInfo hands the
 * coupon details to the embedded RedPacketView and keeps the coupon code that the claim button
 * sends; the button is hidden when that code is empty. A click checks the number, then calls
 * TicketManager.claimCoupon, whose callbacks disable the button while the request runs and restore
 * it on any response. A successful claim stores the number under PHONE_KEY and reports the click
 * to clickCallBack. A refused claim either shows an error message or, when the response still
 * carries coupon details, attaches the response to the clicked view and reports the click.
 */
package com.wellatra.mjsdk.view.shareview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellatra.mjsdk.request.TicketManager;
import com.wellatra.mjsdk.request.callback2.ResultCallback;
import com.wellatra.mjsdk.request.responseBean.TicketBean;
import com.wellatra.mjsdk.utils.SdkConstants;
import com.wellatra.mjsdk.utils.SpUtil;
import com.wellatra.mjsdk.utils.ToastUtil;

public class GetPacketView extends ShareBaseView {
    private RedPacketView redPacketView;
    private Button claimButton;
    /**
     * Held as a field so setPhoneNumber can prefill it after the layout is built.
     */
    private EditText phoneInput;

    public GetPacketView(Context context) {
        super(context);

    }

    @Override
    protected void initLayout() {
        TextView titleView = new TextView(context);
        LinearLayout.LayoutParams titleViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setLayoutParams(titleViewParams);
        titleView.setTextColor(Color.parseColor("#7c7c7c"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleView.setText("恭喜获得萌店红包！");

        TextView subTitleView = new TextView(context);
        LinearLayout.LayoutParams subTitleViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subTitleViewParams.setMargins(0,spacingSmall,0,spacingSmall);
        subTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
        subTitleView.setLayoutParams(subTitleViewParams);
        subTitleView.setTextColor(Color.parseColor("#7c7c7c"));
        subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        subTitleView.setText("登录萌店APP即可使用");

        redPacketView = new RedPacketView(context);
        LinearLayout.LayoutParams redPacketViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        redPacketView.setLayoutParams(redPacketViewParams);

        phoneInput = new EditText(context);
        LinearLayout.LayoutParams phoneInputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        phoneInputParams.setMargins(buttonMarginH, spacingXLarge, buttonMarginH, spacingLarge);
        phoneInput.setLayoutParams(phoneInputParams);
        phoneInput.setTextColor(textColorGray);
        phoneInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        phoneInput.setSingleLine();
        // Both gradient stops are the same colour, giving a flat light-grey fill with rounded
        // corners and a thin grey border.
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.parseColor("#eeeeee"), Color.parseColor("#eeeeee")});
        bg.setCornerRadius(10);
        bg.setStroke(1, Color.GRAY);
        phoneInput.setBackgroundDrawable(bg);

        phoneInput.setHint("输入手机号领取专享红包");
        phoneInput.setGravity(Gravity.CENTER);
        phoneInput.setIncludeFontPadding(false);
        phoneInput.setPadding(0, 0, 0, 0);
        phoneInput.setMaxEms(30);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);

        claimButton = new Button(context);
        LinearLayout.LayoutParams submitButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        submitButtonParams.setMargins(buttonMarginH, 0, buttonMarginH, spacingLarge);

        claimButton.setText("立即领取");
        claimButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        claimButton.setTextColor(Color.WHITE);
        claimButton.setGravity(Gravity.CENTER);
        StateListDrawable stateListDrawable = getStateListDrawable();
        claimButton.setBackgroundDrawable(stateListDrawable);
        claimButton.setLayoutParams(submitButtonParams);
        claimButton.setIncludeFontPadding(false);
        claimButton.setPadding(0, 0, 0, 0);

        claimButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Empty input shows a toast and refocuses the box without sending a request.
                final Editable phoneNum = phoneInput.getText();
                if (TextUtils.isEmpty(phoneNum)) {
                    ToastUtil.showToast(context, "请输入手机号");
                    phoneInput.requestFocus();
                    return;
                }
                final String phone = phoneNum.toString().trim();
                // Same rule as ChangePhoneView: after trimming, a 1 followed by ten digits.
                if (!phone.matches("^1\\d{10}$")) {
                    ToastUtil.showToast(context, "请确认手机号无误");
                    return;
                }
                // couponCode is the value last stored by setCouponInfo; the trimmed phone is what
                // gets sent, and the same trimmed value is saved on success.
                TicketManager.getInstance().claimCoupon(GetPacketView.this.context, phone, couponCode, new ResultCallback<TicketBean>() {
                    @Override
                    public void onStart() {
                        // The button stays disabled with the in-progress label until a response
                        // arrives, which restores both the enabled state and the original label.
                        claimButton.setEnabled(false);
                        claimButton.setText("领取中");
                    }

                    @Override
                    public void onSuccess(String url, TicketBean bean) {
                        // The enabled state and label are restored first, so every path below,
                        // including a null bean, leaves the button usable.
                        claimButton.setEnabled(true);
                        claimButton.setText("立即领取");
                        if (bean != null) {
                            if (bean.isClaim_success()) {
                                // PHONE_KEY is the key ChangePhoneView reads as the current
                                // number, so a successful claim is what sets the number that view
                                // later displays.
                                SpUtil.putString(context, SdkConstants.PHONE_KEY, phone);
                                ToastUtil.showToast(GetPacketView.this.context, "优惠券领取成功");
                                hideKeyboard(phoneInput);
                                if (null != clickCallBack)
                                    clickCallBack.onViewClick(view);
                            } else {
                                // With no coupon details, the refusal is shown as a toast. The
                                // server's failure_msg is used if present, otherwise the key 0010;
                                // showError passes either one through TicketBean.getErrorString.
                                if (bean.getCoupons_info() == null) {
                                    showError(bean.getFailure_msg() != null ? bean.getFailure_msg() : "0010");
                                } else {
                                    // When a refusal still carries coupon details, the whole bean
                                    // is attached as the view's tag, so the callback receiver can
                                    // read it from there.
                                    view.setTag(bean);
                                    if (null != clickCallBack)
                                        clickCallBack.onViewClick(view);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(String url, String msg, Exception e) {
                        // Request failures go through showError, which also re-enables the button
                        // that onStart disabled.
                        showError("0010");
                    }
                });
            }
        });

        addView(titleView);
        addView(subTitleView);
        addView(redPacketView);
        addView(phoneInput);
        addView(claimButton);
    }

    /**
     * Resets the claim button to its idle state. For a non-empty key it also shows the message
     * that TicketBean.getErrorString maps the key to; an empty key only resets the button.
     */
    private void showError(String key){
        claimButton.setEnabled(true);
        claimButton.setText("立即领取");
        if (!TextUtils.isEmpty(key)) {
            ToastUtil.showToast(context, TicketBean.getErrorString(key));
        }
    }

    /**
     * Prefills the input. A null or empty number, or a call made before initLayout has created
     * phoneInput, leaves the box unchanged.
     */
    public void setPhoneNumber(String phoneNumber) {
        if (phoneInput != null) {
            if (!TextUtils.isEmpty(phoneNumber)) {
                phoneInput.setText(phoneNumber);
            }
        }
    }

    /**
     * Passes the coupon to RedPacketView for its image and logo, then keeps its code for the next
     * claim request. An empty code makes the button invisible but keeps its space in the layout;
     * nothing here makes it visible again.
     */
    public void setCouponInfo(TicketBean.CouponsInfoBean couponsInfo) {
        if (redPacketView != null) {
            redPacketView.setCouponInfo(couponsInfo);
        }
        couponCode = couponsInfo.getCoupons_code();
        if (TextUtils.isEmpty(couponCode)) {
            claimButton.setVisibility(INVISIBLE);
        }
    }

    /**
     * Sent with each claim request; only setCouponInfo assigns it.
     */
    private String couponCode = null;
}

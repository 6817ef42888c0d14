/*
 * Builds a form for replacing the stored phone number: a tip line that shows the current number,
 * an input box and a submit button, stacked as children of this view. initLayout reads the current
 * number from SpUtil under PHONE_KEY and passes it to setOldPhoneNum for display. The submit
 * handler checks the new entry against that same value. An accepted number is saved under
 * NEW_PHONE_KEY with SUCCESS_KEY set to false, so the change is only recorded as pending, and
 * clickCallBack, when set, hears about the click last.
 */
package com.wellatra.mjsdk.view.shareview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellatra.mjsdk.utils.SdkConstants;
import com.wellatra.mjsdk.utils.SpUtil;
import com.wellatra.mjsdk.utils.ToastUtil;

public class ChangePhoneView extends ShareBaseView {
    /**
     * Kept as a field because setOldPhoneNum writes its text, and that method can be called again
     * after the layout is built.
     */
    private TextView tipView;
    private Button submitButton;

    public ChangePhoneView(Context context) {
        super(context);

    }

    @Override
    protected void initLayout() {
        // tipView must exist before setOldPhoneNum runs below, because that method writes straight
        // into it.
        tipView = new TextView(context);
        LinearLayout.LayoutParams tipParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tipParams.setMargins(0, 0, 0, spacingLarge);
        tipView.setLineSpacing(0, 1.1f);
        tipView.setTextColor(textColorGray);
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        tipView.setLayoutParams(tipParams);
        tipView.setGravity(Gravity.CENTER_HORIZONTAL);
        tipView.setIncludeFontPadding(false);

        // The value is read once here; the duplicate check in the click handler compares against
        // this snapshot, not a fresh read.
        String oldPhone = SpUtil.getString(context, SdkConstants.PHONE_KEY);
        setOldPhoneNum(oldPhone);


        final EditText phoneInput = new EditText(context);
        LinearLayout.LayoutParams phoneInputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        phoneInputParams.setMargins(buttonMarginH, 0, buttonMarginH, spacingMedium);
        phoneInput.setLayoutParams(phoneInputParams);
        phoneInput.setTextColor(textColorGray);
        phoneInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        phoneInput.setSingleLine();
        // Both gradient stops are the same colour, so the drawable is a flat light-grey fill with
        // rounded corners and a one-pixel grey border.
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Color.parseColor("#eeeeee"), Color.parseColor("#eeeeee")});
        bg.setCornerRadius(10);
        bg.setStroke(1, Color.GRAY);
        phoneInput.setBackgroundDrawable(bg);
        phoneInput.setHint("请输入新手机号");
        phoneInput.setGravity(Gravity.CENTER);
        phoneInput.setIncludeFontPadding(false);
        phoneInput.setPadding(0, 0, 0, 0);
        phoneInput.setMaxEms(30);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneInput.requestFocus();

        submitButton = new Button(context);
        LinearLayout.LayoutParams submitButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        submitButtonParams.setMargins(buttonMarginH, 0, buttonMarginH, spacingXLarge);

        submitButton.setText("修改");
        submitButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        submitButton.setTextColor(Color.WHITE);
        submitButton.setGravity(Gravity.CENTER);
        StateListDrawable stateListDrawable = getStateListDrawable();
        submitButton.setBackgroundDrawable(stateListDrawable);
        submitButton.setLayoutParams(submitButtonParams);
        submitButton.setIncludeFontPadding(false);
        submitButton.setPadding(0, 0, 0, 0);


        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable phoneNum = phoneInput.getText();
                // Empty input shows a toast and refocuses the box; nothing is written.
                if (TextUtils.isEmpty(phoneNum)) {
                    ToastUtil.showToast(ChangePhoneView.this.context, "请输入手机号");
                    phoneInput.requestFocus();
                    return;
                }
                String phone = phoneNum.toString().trim();
                // After trimming, the input must be a 1 followed by exactly ten digits.
                // 13812345678 passes; 23812345678, 1381234567 and 113812345678 fail.
                if (!phone.matches("^1\\d{10}$")) {
                    ToastUtil.showToast(ChangePhoneView.this.context, "请确认手机号无误");
                    return;
                }
                // TextUtils.equals treats two nulls as equal, but phone is never null here, so
                // this only rejects re-entering the number already shown in the tip.
                if (TextUtils.equals(phone, oldPhone)) {
                    ToastUtil.showToast(ChangePhoneView.this.context, "您输入的手机号重复");
                    return;
                }
                // The new number goes under a separate key rather than PHONE_KEY, and SUCCESS_KEY
                // is reset to false. The current number therefore stays in force until other code
                // acts on these keys, which matches the toast saying the change takes effect after
                // the next completed task.
                SpUtil.putString(context, SdkConstants.NEW_PHONE_KEY, phone);
                SpUtil.putBoolean(context, SdkConstants.SUCCESS_KEY, false);
                hideKeyboard(phoneInput);
                ToastUtil.showToast(context, "手机号修改成功，将于下次任务完成生效");
                // The callback runs only after storage and keyboard hiding, so a listener already
                // sees the new value stored.
                if (null != clickCallBack)
                    clickCallBack.onViewClick(view);
            }
        });

        addView(tipView);
        addView(phoneInput);
        addView(submitButton);
    }

    public void setOldPhoneNum(String phone) {
        // The prefix before %1$s is seven characters long, so the span from 7 to 7 +
        // phone.length() colours exactly the inserted number red. If the prefix text changes, the
        // start index must change too. Example: an eleven-digit number is coloured over characters
        // 7 to 18.
        String tip = String.format("你的当前账户是%1$s\n手机号修改后\n将在下次抢红包时生效!", phone);
        SpannableString spannableString = new SpannableString(tip);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff004b")), 7, 7 + phone.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipView.setText(spannableString);
    }

}

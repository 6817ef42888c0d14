/*
 * Shows a custom toast at the top of the screen. Every overload resolves or formats its text and
 * ends in showToast(Context, CharSequence, int), which builds a new full-width banner view each
 * time and keeps the latest Toast in a static field.
 */
package com.wellatra.mjsdk.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtil {

	/**
	 * Vertical offset from the top edge; nothing here changes it from 0.
	 */
	private static int yOffset = 0;

	private static Toast toast;
	private ToastUtil(){}

	@SuppressWarnings("WeakerAccess")
	public static void showToast(Context context, CharSequence text) {
		showToast(context, text, Toast.LENGTH_SHORT);
	}

	@SuppressWarnings("WeakerAccess")
	public static void showToast(Context context, int resId) {
		showToast(context, resId, Toast.LENGTH_SHORT);
	}

	/**
	 * Overload resolution prefers this method over the varargs forms, so showToast(ctx, id, 5)
	 * treats 5 as a duration, not as a format argument.
	 */
	@SuppressWarnings("WeakerAccess")
	public static void showToast(Context context, int resId, int duration) {
		showToast(context, context.getResources().getText(resId), duration);
	}

	@SuppressWarnings("WeakerAccess")
	public static void showToast(Context context, int resId, Object... args) {
		showToast(context, String.format(context.getResources().getString(resId), args), Toast.LENGTH_SHORT);
	}

	@SuppressWarnings({"WeakerAccess", "unused"})
	public static void showToast(Context context, String format, Object... args) {
		showToast(context, String.format(format, args), Toast.LENGTH_SHORT);
	}

	@SuppressWarnings({"WeakerAccess", "unused"})
	public static void showToast(Context context, int resId, int duration, Object... args) {
		showToast(context, String.format(context.getResources().getString(resId), args), duration);
	}

	@SuppressWarnings({"ResourceType", "deprecation"})
	public static void showToast(Context context, CharSequence text, int duration) {
		if (context == null) {
			return;
		}
		// A fresh Toast is built on each call; the one held in the field is replaced, not
		// cancelled.
		toast = new Toast(context);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);

		LinearLayout toastView = new LinearLayout(context);
		toastView.setOrientation(LinearLayout.VERTICAL);
		toastView.setGravity(Gravity.CENTER_HORIZONTAL);
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(Color.WHITE);
		textView.setGravity(Gravity.CENTER);
		// The text spans the full screen width at a fixed 50dp height, with 20dp horizontal
		// padding, and is centred both ways.
		textView.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtil.getScreenWidth(context), ScreenUtil.dp2px(context, 50)));
		int padHorizontal = ScreenUtil.dp2px(context, 20);
		textView.setPadding(padHorizontal, 0, padHorizontal, 0);
		textView.setBackgroundColor(Color.parseColor("#ccff7700"));
		toastView.addView(textView);
		toast.setView(toastView);
		toast.setDuration(duration);

		toast.show();
	}

}

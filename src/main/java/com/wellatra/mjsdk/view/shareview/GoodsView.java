/*
 * Displays one product image in a box sized from the screen width, and loads that image
 * asynchronously through BitmapCache. initViews fixes the box size at construction. loadImage can
 * be called afterwards and sets the picture when a Bitmap arrives; on failure or an empty URL the
 * box stays as it is.
 */
package com.wellatra.mjsdk.view.shareview;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatra.mjsdk.request.BitmapCache;
import com.wellatra.mjsdk.request.callback2.ResultCallback;
import com.wellatra.mjsdk.utils.ScreenUtil;
import com.wellatra.mjsdk.view.AdSizeHelper;
import com.wellatra.mjsdk.view.EAdsType;

public class GoodsView extends RelativeLayout {

    private ImageView imageView;
    private TextView titleView;
    private TextView priceView;

    public GoodsView(Context context) {
        super(context);
        initViews();
    }

    public void loadImage(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) return;
        BitmapCache.getInstance().loadBitmap(getContext(), imageUrl, new ResultCallback<Object>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String url, Object result) {
                // The callback is typed Object, so only a result that really is a Bitmap is shown;
                // anything else is ignored.
                if (result instanceof Bitmap) {
                    imageView.setImageBitmap((Bitmap) result);
                }
            }

            @Override
            public void onFailure(String url, String msg, Exception e) {

            }

        });
    }

    private void initViews() {
        Context context = getContext();
        int sWidth = ScreenUtil.getScreenWidth(context);
        double availableWidth = sWidth * 0.8;
        // The width is 80% of the screen scaled by 222 over the default INSERT_DL ad width. The
        // height keeps a 222:259 ratio, so a computed width of 222 px gives a height of 259 px.
        int width = (int) (availableWidth * 222.0 / AdSizeHelper.getDefaultSize(EAdsType.INSERT_DL)[0]);
        int height = (int) (width * 259.0 / 222.0);
        imageView = new ImageView(context);
        LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        addView(imageView);
    }

    private String imageUrl = "";
    private String pendingUrl = "";
    private int loadingState = -1;
}

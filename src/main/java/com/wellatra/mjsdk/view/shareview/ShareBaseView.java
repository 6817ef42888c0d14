/*
 * Provides the shared base for the share panels: a vertical LinearLayout that fixes a palette and
 * dp-converted spacings, tags itself with an id resolved from the plugin, and then calls the
 * subclass's initLayout. Because initLayout is the constructor's last step, subclasses can use
 * every protected size and colour there. Their own constructor bodies and field initializers have
 * not run yet at that point. Subclasses forward view taps to clickCallBack, which the host sets
 * through setOnClickCallBack, and style buttons with getStateListDrawable.
 */
package com.wellatra.mjsdk.view.shareview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.wellatra.mjsdk.interfaces.OnViewClickListener;
import com.wellatra.mjsdk.plugin.LoadPluginUtil;
import com.wellatra.mjsdk.utils.ScreenUtil;

abstract public class ShareBaseView extends LinearLayout {

    protected Context              context;
    protected OnViewClickListener  clickCallBack;
    protected int textColorGray;
    protected int accentColor;
    protected int spacingSmall;
    protected int spacingMedium;
    protected int spacingLarge;
    protected int spacingXLarge;
    protected int buttonMarginH;
    protected int buttonHeight;

    public ShareBaseView(Context context) {
        super(context);
        this.context = context;
        this.setOrientation(LinearLayout.VERTICAL);
        textColorGray = Color.parseColor("#707070");
        accentColor = Color.parseColor("#f56570");
        // Sizes are converted to pixels once per view, for the current display density.
        spacingSmall = ScreenUtil.dp2px(context, 5.0F);
        spacingMedium = ScreenUtil.dp2px(context, 10.0F);
        spacingLarge = ScreenUtil.dp2px(context, 15.0F);
        spacingXLarge = ScreenUtil.dp2px(context, 20.0F);
        buttonMarginH = ScreenUtil.dp2px(context, 35.0F);
        buttonHeight = ScreenUtil.dp2px(context, 35.0F);
        // The id comes from a resource looked up by name in the default core plugin; if the lookup
        // throws, the error is printed and the view keeps no id.
        try {
            int containerId = LoadPluginUtil.getIdByName(context, "mjsdk_cotainer_id", LoadPluginUtil.getDefaultCorePlugin(context));
            setId(containerId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        initLayout();
    }
    
    public void setOnClickCallBack(OnViewClickListener callBack) {
        clickCallBack = callBack;
    }

    abstract protected void initLayout();

    /**
     * Each call builds new drawables, so every button gets its own. StateListDrawable uses the
     * first entry whose states match, so the order matters: pressed, then disabled, then the empty
     * set last, because the empty set matches any state and would shadow the others if placed
     * earlier.
     */
    protected StateListDrawable getStateListDrawable() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        int[] colors = {Color.parseColor("#ccff004b"), Color.parseColor("#ccff8e00")};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gradientDrawable.setCornerRadius(10f);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, gradientDrawable);
        colors = new int[]{Color.parseColor("#7c7c7c"), Color.parseColor("#7c7c7c")};
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gradientDrawable.setCornerRadius(10f);
        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, gradientDrawable);
        colors = new int[]{Color.parseColor("#ff004b"), Color.parseColor("#ff8e00")};
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gradientDrawable.setCornerRadius(10f);
        stateListDrawable.addState(new int[]{}, gradientDrawable);
        return stateListDrawable;
    }

    /**
     * A null view is ignored. Otherwise the soft keyboard is hidden, using the view's window
     * token, only when the input method service reports it active.
     */
    protected void hideKeyboard(View v) {
        if (v != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }
}

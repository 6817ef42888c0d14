/*
 * Base for the SDK's dialogs. The constructor removes the title, lets the subclass build its
 * content in initView, then applies the protected size, position, transparency and animation
 * fields to the window. Because applyWindowParams runs after initView, a subclass can change
 * widthRatio, gravity, height or the offsets inside initView and have them take effect. Changes
 * made later need another applyWindowParams call. View lookups here return null on failure instead
 * of throwing.
 */
package com.wellatra.mjsdk.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.wellatra.mjsdk.utils.Logger;

/**
 * @desc
 * baseDialog
 **/
public abstract class BaseDialog extends Dialog implements View.OnClickListener{

    protected Context context;
    protected float dimAmount = 0.6f;
    protected float alpha = 0.6f;
    protected float widthRatio = 0.8f;
    protected int gravity = Gravity.CENTER_VERTICAL;
    protected int windowAnimations = -1;
    protected int offsetX = 0;
    protected int offsetY = 0;
    protected int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    protected OnDialogClickListener clickListener;


    public BaseDialog(Context context) {
        this(context,0);
    }

    /**
     * initView runs from this constructor, so subclass fields with their own initializers are not
     * yet assigned when it executes. A themeResId of 0 picks the default dialog theme.
     */
    public BaseDialog(Context context, int themeResId) {
        super(context,themeResId);
        this.context = context;
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        initView();
        applyWindowParams(offsetX,offsetY);
    }

    abstract protected void initView();

    protected void applyWindowParams(int offsetX,int offsetY) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Width is a fraction of the screen width: on a 1080-pixel-wide display with widthRatio
        // 0.8 it becomes 864 pixels.
        params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * widthRatio);
        params.x = offsetX;
        params.y = offsetY;
        params.height = height;
        params.gravity = gravity;
        params.alpha = alpha;//透明度
        params.dimAmount = dimAmount;//灰度
        //背景变暗
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        //透明背景
        window.setBackgroundDrawable(new ColorDrawable(0));
        // -1 is the marker for no custom animation, which leaves the theme's own animation in
        // place.
        if(windowAnimations != -1){
            window.setWindowAnimations(windowAnimations);//设置窗口弹出动画
        }
        Logger.debug("parant   window");

    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Any failure, including a null root, is logged and turned into a null return, so callers must
     * check the result.
     */
    protected <E extends View> E getView(View view, int id)
    {

        try
        {
            if (view == null)
            {
                throw new NullPointerException("root view is null, can not find view");
            }
            return (E) view.findViewById(id);
        }
        catch (Throwable e)
        {
            Logger.debug("Could not cast View to concrete class");
        }
        return null;
    }

    protected <E extends View> E getView(int id)
    {

        return getView(getWindow().getDecorView(),id);
    }

    public void setClickListener(OnDialogClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface OnDialogClickListener{
        /**
         * 对话框按钮点击事件
         *
         * @param dialog 所在的对话框
         */
        void onClick(DialogInterface dialog, int which);
    }
}

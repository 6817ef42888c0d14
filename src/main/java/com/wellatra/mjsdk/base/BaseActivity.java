/*
 * Base screen for the SDK's activities. onCreate strips the title bar, blurs what lies behind and
 * turns off the opening animation. It then asks the subclass for its content view and calls
 * initView, in that order, so views exist before initView looks them up. onDestroy passes the
 * activity to MJManager before the framework teardown.
 */
package com.wellatra.mjsdk.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.wellatra.mjsdk.request.MJManager;
import com.wellatra.mjsdk.utils.Logger;

/**
 * @desc
 * baseActivity
 **/
public abstract class BaseActivity extends Activity
{

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //去除activity标题栏，背景模糊
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        //取消启动动画
        overridePendingTransition(0,0);
        // The title feature must be requested before this call, because Android rejects window
        // features once content has been set.
        setContentView(getContentView(savedInstanceState));
        initView();
    }

    /**
     * 初始化布局
     * @param savedInstanceState
     * @return View
     */
    protected abstract View getContentView(Bundle savedInstanceState);

    /**
     * 初始化视图
     */
    protected abstract void initView();

    /**
     * The generic return lets callers assign the found view to its concrete type without a cast; a
     * failure is logged and rethrown.
     */
    protected <E extends View> E getView(int id)
    {

        try
        {
            return (E) findViewById(id);
        }
        catch (ClassCastException e)
        {
            Logger.e("Could not cast View to concrete class", e);
            throw e;
        }
    }

    /**
     * Searches under the given root instead of the activity window. A null root raises
     * NullPointerException, which is logged and rethrown like any other failure.
     */
    protected <E extends View> E getView(View view,int id)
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
            Logger.e("Could not cast View to concrete class", e);
            throw e;
        }
    }



    @Override
    protected void onDestroy()
    {
        MJManager.getInstance().destroy(this);
        super.onDestroy();
    }
}

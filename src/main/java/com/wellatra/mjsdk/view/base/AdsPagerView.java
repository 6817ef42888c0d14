/*
 * Adds an auto-scrolling ViewPager to the AdsView frame and ties page changes to the adapter and
 * to reloading. The constructor builds the pager and places it in the base's content frame.
 * setAdapter installs an adapter, starts auto-scroll at the configured shown period and registers
 * the adapter as the page-selection listener. Each selected page is reported to that listener with
 * its child view, and reloadIfLastPage may then schedule a delayed loadAds on the handler's
 * thread. onClose stops auto-scroll.
 */
package com.wellatra.mjsdk.view.base;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.wellatra.mjsdk.Sdk;
import com.wellatra.mjsdk.interfaces.OnIndexedViewClickListener;
import com.wellatra.mjsdk.request.dispatch.ExecutorManager;
import com.wellatra.mjsdk.utils.SettingUtil;
import com.wellatra.mjsdk.view.adapter.AdsBaseAdapter;
import com.wellatra.mjsdk.view.autoscrollviewpager.AutoScrollViewPager;

public abstract class AdsPagerView<T> extends AdsView<T> {

  protected AutoScrollViewPager viewPager;
  private GestureDetector gestureDetector;
  private OnIndexedViewClickListener selectionListener;

  protected Sdk.Response response;
  /**
   * Bound to the Looper of the thread that constructs the view; reloadIfLastPage posts loadAds
   * back through it from the executor thread.
   */
  private Handler handler = new Handler();

  public AdsPagerView(Context context) {
    this(context, null);
  }

  public AdsPagerView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AdsPagerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews(context);
  }

  private void initViews(Context context) {
    // Scroll and fling return true, so after a down event the touch listener consumes drags and
    // flings before the pager's own touch handling sees them. Pages therefore change through
    // auto-scroll or setCurrentPage rather than by swiping.
    gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        return false;
      }

      @Override
      public void onShowPress(MotionEvent e) {

      }

      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        return false;
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
      }

      @Override
      public void onLongPress(MotionEvent e) {

      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
      }
    });
    viewPager = new AutoScrollViewPager(context);
    ViewGroup.LayoutParams params;
    params =
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    viewPager.setLayoutParams(params);
    viewPager.setBackgroundColor(Color.TRANSPARENT);
    viewPager.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (null != gestureDetector) {
          return gestureDetector.onTouchEvent(event);
        } else {
          return true;
        }
      }
    });
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        // Finds the child whose tag under key -1 is an Integer equal to position. If no child
        // matches, the listener is still called, with a null view.
        if (null != selectionListener) {
          View view = null;
          for (int i = 0; i < viewPager.getChildCount(); i++) {
            View tmpView = viewPager.getChildAt(i);
            if (tmpView.getTag(-1) instanceof Integer &&
                ((Integer) tmpView.getTag(-1)).intValue() == position) {
              view = tmpView;
              break;
            }
          }
          selectionListener.onIndexedViewClick(position, view);
        }
        reloadIfLastPage(position);
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });
    // AdsView overrides the one-argument addView to add into its content frame, so the pager sits
    // under the close button and label.
    addView(viewPager);
  }

  @Override public void onClose() {
    viewPager.stopAutoScroll();
  }

  protected void setAdapter(AdsBaseAdapter pagerAdapter) {
    // The shown period is cast to int, and a period of 0 makes setAdapterWithInterval use the
    // pager's own default interval. The adapter also becomes the selection listener.
    setAdapterWithInterval(pagerAdapter, (int) SettingUtil.getInstance(getContext())
        .getAdvShownPeriod());
    selectionListener = pagerAdapter;
  }

  protected void setCurrentPage(int position) {
    // Positions outside 0..size-1 of the impression list, and any call while response is null,
    // leave the current page unchanged.
    if (position >= 0 && null != response) {
      if (position <= response.getImpAdsList().size() - 1) {
        viewPager.setCurrentItem(position);
      } else {
        return;
      }
    }
  }

  protected void setAdapterWithInterval(PagerAdapter pagerAdapter, int defInterval) {
    if (null != pagerAdapter) {
      viewPager.setAdapter(pagerAdapter);
      if (defInterval != 0) {
        viewPager.startAutoScroll(defInterval);
      } else {
        viewPager.startAutoScroll();
      }
    }
  }

  protected PagerAdapter getAdapter() {
    return viewPager.getAdapter();
  }

  protected void reloadIfLastPage(int position) {
    // Reloads when no adapter is set or the last page is reached; with 3 pages, position 2
    // qualifies. The executor thread sleeps half the shown period (6000 ms gives 3000 ms), then
    // loadAds runs through the handler. An interrupt skips the reload.
    if (getAdapter() == null || position >= getAdapter().getCount() - 1) {
    ExecutorManager.getInstance().submitRunnable(new Runnable() {
      @Override public void run() {
        try {
          Thread.sleep(SettingUtil.getInstance(getContext()).getAdvShownPeriod()
              / 2);
          handler.post(new Runnable() {
            @Override public void run() {
              loadAds(context, placementId, adCount);
            }
          });
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    });
    }
  }

}

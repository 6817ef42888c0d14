/*
 * Caches detached pager views by view type, each type in a SparseArray keyed by page position.
 * setViewTypeCount must be called before anything else: it makes one array per type and keeps type
 * 0 as defaultViews. getScrapView returns the view stored for the same position if there is one,
 * otherwise the one with the highest position, and removes it from the cache. moveToScrap moves
 * active views into the cache and then trims each type.
 */
package com.wellatra.mjsdk.view.autoscrollviewpager;

import android.os.Build;
import android.util.SparseArray;
import android.view.View;

public class ViewRecycler {

  /**
   * Parallel arrays: slot i holds an active view and viewTypes[i] holds its type.
   */
  private View[] scrapViews = new View[0];
  private int[] viewTypes = new int[0];
  private int viewTypeCount;
  private SparseArray<View> defaultViews;
  private SparseArray<View>[] typedViews;

  public void setViewTypeCount(int viewTypeCount) {
    if (viewTypeCount < 1) {
      throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
    }
    @SuppressWarnings("unchecked")
    SparseArray<View>[] scrapViews = new SparseArray[viewTypeCount];
    for (int i = 0; i < viewTypeCount; i++) {
      scrapViews[i] = new SparseArray<View>();
    }
    this.viewTypeCount = viewTypeCount;
    // With a single type only defaultViews is used, and it is also element 0 of typedViews.
    this.defaultViews = scrapViews[0];
    this.typedViews = scrapViews;
  }

  protected boolean isValidType(int viewType) {
    return viewType >= 0;
  }

  View getScrapView(int position, int viewType) {
      // With one type the viewType argument is ignored.
      if (viewTypeCount == 1) {
          return pollScrapView(defaultViews, position);
      } else if (viewType >= 0 && viewType < typedViews.length) {
          return pollScrapView(typedViews[viewType], position);
      }
      return null;
  }

  void addScrapView(View view, int position, int viewType) {
      if (viewTypeCount == 1) {
          // put replaces any view already cached at the same position.
          defaultViews.put(position, view);
      } else {
          typedViews[viewType].put(position, view);
      }
      // The guard is needed because setAccessibilityDelegate exists only from API 14.
      if (Build.VERSION.SDK_INT >= 14) {
        view.setAccessibilityDelegate(null);
      }
  }

  void moveToScrap() {
      final View[] activeViews = scrapViews;
      final int[] viewTypes = this.viewTypes;
      final boolean multipleScraps = viewTypeCount > 1;

      SparseArray<View> scrapView = defaultViews;
      // Each filled slot is emptied and marked NO_TYPE before its view is cached under the slot
      // index.
      for (int i = activeViews.length - 1; i >= 0; i--) {
          final View victim = activeViews[i];
          if (null != victim) {
              int whichScrap = viewTypes[i];

              activeViews[i] = null;
              viewTypes[i] = RecyclingPagerAdapter.NO_TYPE;

              // Views with a negative type are dropped instead of cached.
              if (isValidType(whichScrap)) {
                  if (multipleScraps) {
                      // The array is switched per view only in multi-type mode. With one type it
                      // stays on defaultViews.
                      scrapView = typedViews[whichScrap];
                  }
                  scrapView.put(i, victim);
                  if (Build.VERSION.SDK_INT >= 14) {
                    victim.setAccessibilityDelegate(null);
                  }
              }
          }
      }
      trimScrapViews();
  }

  private void trimScrapViews() {
      final int size = scrapViews.length;
      final SparseArray<View>[] typedViews = this.typedViews;

      // if multitype, need to loop for each type
      for (int i = 0; i < viewTypeCount; i++) {
          final SparseArray<View> type = typedViews[i];
          // Each type keeps at most as many views as scrapViews has slots. For example, with 3
          // slots and 5 cached views, extras is 2 and the keys at indices 4 and 3 are removed,
          // which are the highest positions because SparseArray keeps keys sorted. When extras is
          // zero or negative, nothing is removed.
          final int extras = type.size() - size;
          // remove surplus views, starting from the last index
          int index = type.size() - 1;
          for (int j = 0; j < extras; j++) {
              type.remove(type.keyAt(index--));
          }
      }
  }

  static View pollScrapView(SparseArray<View> scrapView, int position) {
      View result = null;
      int size = scrapView.size();
      if (size > 0) {
          // Linear search for a view cached at exactly this position.
          for (int i = 0; i < size; i++) {
              int fromPosition = scrapView.keyAt(i);
              View view = scrapView.get(fromPosition);
              if (fromPosition == position) {
                  result = view;
                  scrapView.remove(fromPosition);
                  break;
              }
          }
          if (result == null) {
              // Grab from last item.
              int last = size - 1;
              // With no exact match it takes the highest-position view. An empty cache returns
              // null.
              result = scrapView.valueAt(last);
              scrapView.remove(scrapView.keyAt(last));
          }
      }
      return result;
  }
}

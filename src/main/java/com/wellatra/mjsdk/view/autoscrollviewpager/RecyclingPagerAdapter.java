/*
 * A ViewPager adapter that reuses page views. destroyItem hands each removed view to a
 * ViewRecycler, keyed by its position and view type. instantiateItem asks the recycler for a view
 * of the same type and passes it to getView as convertView. notifyDataSetChanged first tells the
 * recycler to move its active views to scrap, then notifies the pager.
 */
package com.wellatra.mjsdk.view.autoscrollviewpager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class RecyclingPagerAdapter extends PagerAdapter {

  static final int NO_TYPE = -1;

  private final ViewRecycler viewCache;

  public RecyclingPagerAdapter() {
    this(new ViewRecycler());
  }

  RecyclingPagerAdapter(ViewRecycler viewCache) {
    this.viewCache = viewCache;
    // This runs inside the constructor, so a subclass override runs before the subclass's own
    // fields are set. It must return at least 1, or the recycler throws.
    viewCache.setViewTypeCount(getViewTypeCount());
  }

  @Override public void notifyDataSetChanged() {
    viewCache.moveToScrap();
    super.notifyDataSetChanged();
  }

  @Override public final Object instantiateItem(ViewGroup container, int position) {
    int viewType = getItemViewType(position);
    View view = null;
    // A type of NO_TYPE (-1) opts the position out of reuse: getView then gets null and the view
    // is never cached.
    if (viewType != NO_TYPE) {
      view = viewCache.getScrapView(position, viewType);
    }
    view = getView(position, view, container);
    container.addView(view);
    return view;
  }

  @Override public final void destroyItem(ViewGroup container, int position, Object object) {
    View view = (View) object;
    container.removeView(view);
    int viewType = getItemViewType(position);
    if (viewType != NO_TYPE) {
      viewCache.addScrapView(view, position, viewType);
    }
  }

  @Override public final boolean isViewFromObject(View view, Object object) {
    return view == object;
  }

  public abstract View getView(int position, View convertView, ViewGroup container);

  public int getViewTypeCount() {
    return 1;
  }

  public int getItemViewType(int position) {
    return 0;
  }
}

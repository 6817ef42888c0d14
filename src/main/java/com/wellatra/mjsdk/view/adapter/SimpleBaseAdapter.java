/*
 * A generic ViewPager adapter that keeps a list of items and builds one page per item through
 * three subclass hooks: newItemView creates the view, measureItem gives its width and height, and
 * bindItemView fills it once it is attached. Each method that changes the list calls
 * notifyDataSetChanged. Because getItemPosition answers POSITION_NONE, the pager then destroys and
 * rebuilds every page. If building a page throws, the container is hidden instead of the error
 * escaping.
 */
package com.wellatra.mjsdk.view.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 通用的ViewPagerAdapter
 */
public abstract class SimpleBaseAdapter<T> extends PagerAdapter {

    protected List<T> items;

    protected Context context;

    protected String label = "";
    

    public SimpleBaseAdapter(Context context, List<T> items, String label) {
        this.context = context;
        // The caller's list is kept as is, not copied, so changes made here are seen by the caller
        // and the other way round.
        this.items = items;
        this.label = label;
    }

    @Override
    public int getCount() {

        // A null list counts as zero pages.
        return null == items ? 0 : items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        // The page key that instantiateItem returns is the view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        return createItemView(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object item) {

        // The key can be null when createItemView failed before it made a view, so there is
        // nothing to remove.
        if (null != item) {
            container.removeView((View) item);
        }
    }

    @Override
    public int getItemPosition(Object object) {

        // Every existing page is reported as stale, so after a data change all pages are torn down
        // and built again.
        return POSITION_NONE;
    }

    public abstract View newItemView(ViewGroup parent, int position, T item) throws Exception;

    public abstract void bindItemView(int position, View itemView, T item, ViewGroup parent);

    /**
     * Returns {width, height}. createItemView reads index 0 as the width and index 1 as the
     * height.
     */
    public abstract int[] measureItem(ViewGroup parent);

    /**
     * These changes need a non-null list: after setItems(null) they throw NullPointerException,
     * while clearItems checks for null.
     */
    public boolean addItem(T item) {
      boolean changed = items.add(item);
      notifyDataSetChanged();
      return changed;
    }

    public void insertItem(int location, T item) {
      items.add(location, item);
      notifyDataSetChanged();
    }

    public boolean addItems(Collection<? extends T> items) {
      boolean changed = this.items.addAll(items);
      notifyDataSetChanged();
      return changed;
    }

    public boolean insertItems(int location, Collection<? extends T> items) {
      boolean changed = this.items.addAll(location, items);
      notifyDataSetChanged();
      return changed;
    }

    public boolean removeItem(T item) {
      boolean changed = items.remove(item);
      notifyDataSetChanged();
      return changed;
    }

    public T removeItemAt(int location) {
      T t = items.remove(location);
      notifyDataSetChanged();
      return t;
    }

    public boolean removeItems(Collection<? extends T> items) {
      boolean changed = this.items.removeAll(items);
      notifyDataSetChanged();
      return changed;
    }

    /**
     * A non-null list is copied into a new held list. Null drops the list, and getCount then
     * reports 0.
     */
    public void setItems(List<T> items) {
      if (null != items) {
        this.items = new ArrayList<>(items);
      } else {
        this.items = items;
      }
      notifyDataSetChanged();
    }

    public void clearItems() {
      if (null != items) {
        items.clear();
        notifyDataSetChanged();
      }
    }

    /**
     * Returns the held list itself, so outside edits skip notifyDataSetChanged.
     */
    public List<T> getItems() {
      return items;
    }

    public View createItemView(ViewGroup container, int position) {
      View itemView = null;
      try {
        // Shows the container again first, in case an earlier failure left it GONE.
        container.setVisibility(View.VISIBLE);
        itemView = newItemView(container, position, items.get(position));

        int[] widthAndHeight = measureItem(container);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(widthAndHeight[0], widthAndHeight[1]);
        container.addView(itemView, layoutParams);

        ViewGroup.LayoutParams containerLayout = container.getLayoutParams();
        // The container takes its width from its parent's layout params and its height from the
        // measured item height.
        containerLayout.width = ((View) container.getParent()).getLayoutParams().width;
        containerLayout.height = widthAndHeight[1];

        // Binding happens after addView, so the item is already attached when it is filled.
        bindItemView(position, itemView, items.get(position), container);
      } catch (Exception e) {
        // Any exception from the hooks, or from a missing parent or layout params, hides the whole
        // container.
        container.setVisibility(View.GONE);
      }
      // 记录子View的位置
      if (itemView != null) {
        itemView.setTag(-1, position);
      }

      return itemView;
    }
    
}

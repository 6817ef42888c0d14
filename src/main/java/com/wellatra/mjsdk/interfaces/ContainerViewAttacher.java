/*
 * Places a view into a caller-supplied container, either with default layout or with given layout
 * params.
 */
package com.wellatra.mjsdk.interfaces;

import android.content.Context;
import android.view.ViewGroup;

public interface ContainerViewAttacher<T extends ViewGroup, V extends ViewGroup.LayoutParams> {
    void attachView(Context context, T adViewContainer);
    void attachViewWithParams(Context context, T adViewContainer, V params);
}

/*
 * Click callback that reports the clicked view together with its index.
 */
package com.wellatra.mjsdk.interfaces;

import android.view.View;

public interface OnIndexedViewClickListener {
    void onIndexedViewClick(int index, View v);
}

/*
 * Combines adapter-item and view click callbacks with a dismissal callback.
 */
package com.wellatra.mjsdk.interfaces;

public interface OnCompleteClickListener extends OnAdapterItemClickListener, OnViewClickListener {

    void onDismiss();
}

/*
 * Indices 0 to 3 of a four-element corner-radius array, in clockwise order from the top left.
 */
package com.wellatra.mjsdk.view.roundedimageview;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CornerType {
    int CORNER_TOP_LEFT     = 0;
    int CORNER_TOP_RIGHT    = 1;
    int CORNER_BOTTOM_RIGHT = 2;
    int CORNER_BOTTOM_LEFT  = 3;
}

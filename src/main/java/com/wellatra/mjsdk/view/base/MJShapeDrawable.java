/*
 * Draws a filled path built from per-corner radii. The constructor fixes colour and radii,
 * onBoundsChange rebuilds the path whenever the bounds change, and draw only paints that path.
 * Until bounds are set the path is empty and nothing is drawn.
 */
package com.wellatra.mjsdk.view.base;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A rounded rectangle filled with one colour (#RRGGBB or #AARRGGBB). DEFAULT rounds every corner;
 * TOP_LEFT and BOTTOM_RIGHT round only that corner.
 */
public class MJShapeDrawable extends Drawable {

    public enum Type {
        DEFAULT, TOP_LEFT, BOTTOM_RIGHT
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float[] radii = new float[8];

    public MJShapeDrawable(float radiusPx, String color, Type type) {
        paint.setStyle(Paint.Style.FILL);
        // Color.parseColor throws IllegalArgumentException for text it cannot parse, so a bad
        // colour fails at construction.
        paint.setColor(android.graphics.Color.parseColor(color));
        // radii holds x and y for top left, top right, bottom right, bottom left
        for (int corner = 0; corner < 4; corner++) {
            boolean rounded = type == Type.DEFAULT || (type == Type.TOP_LEFT && corner == 0)
                    || (type == Type.BOTTOM_RIGHT && corner == 2);
            // Both entries of a corner get the same value: BOTTOM_RIGHT rounds only corner 2,
            // setting entries 4 and 5 to radiusPx and the other six to 0.
            radii[corner * 2] = radii[corner * 2 + 1] = rounded ? radiusPx : 0;
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        path.reset();
        path.addRoundRect(new RectF(bounds), radii, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent, whatever the colour's alpha; rounded corners leave parts of the
        // bounds unpainted in any case.
        return PixelFormat.TRANSLUCENT;
    }
}

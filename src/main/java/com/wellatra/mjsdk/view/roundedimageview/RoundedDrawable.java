/*
 * Wraps a bitmap so that it is painted through a BitmapShader whose matrix places it in the
 * drawable's bounds, and is then cut to the shape that draw paints. The factories turn other
 * drawables into this form, drawing them into a bitmap when needed and going into each layer of a
 * LayerDrawable. Setters that change size or placement run updateLayout, which rebuilds the shader
 * matrix, the shown rectangle and the border rectangle, and then installs a new shader. Shape
 * setters only invalidate. The border colour follows the drawable state through onStateChange.
 */
package com.wellatra.mjsdk.view.roundedimageview;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView.ScaleType;

import com.wellatra.mjsdk.utils.Logger;

/**
 * Draws a bitmap through a shader, clipped to a rounded rectangle or an oval, with an optional
 * border. It places the bitmap in its bounds for every ScaleType itself, since RoundedImageView
 * hands it the whole view.
 */
public class RoundedDrawable extends Drawable {

    private final Bitmap bitmap;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Maps bitmap pixels to canvas coordinates; updateLayout resets and rebuilds it, and
     * updateShader hands it to every new shader.
     */
    private final Matrix shaderMatrix = new Matrix();
    /**
     * The bitmap's own extent at the origin, fixed at construction; it is the source rectangle for
     * every setRectToRect and mapRect.
     */
    private final RectF bitmapRect;
    /**
     * The part of the bounds that the placed bitmap covers, cut to the inner rectangle; the image
     * fill is drawn here.
     */
    private final RectF drawableRect = new RectF();
    /**
     * drawableRect grown by half the border width on each side, so a stroke centred on its edge
     * starts exactly at the image's edge and extends outward.
     */
    private final RectF borderRect = new RectF();
    /** top left, top right, bottom right, bottom left */
    private final float[] cornerRadii = new float[4];

    private float borderWidth;
    private ColorStateList borderColor = ColorStateList.valueOf(0xFF000000);
    private boolean oval;
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    private Shader.TileMode tileModeX = Shader.TileMode.CLAMP;
    private Shader.TileMode tileModeY = Shader.TileMode.CLAMP;

    public RoundedDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        // A null bitmap fails here; fromBitmap returns null instead of calling this constructor.
        bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        bitmapPaint.setStyle(Paint.Style.FILL);
        borderPaint.setStyle(Paint.Style.STROKE);
        // Installs a first shader with an identity matrix; the real placement comes when bounds
        // are set.
        updateShader();
    }

    public static RoundedDrawable fromBitmap(Bitmap bitmap) {
        return bitmap == null ? null : new RoundedDrawable(bitmap);
    }

    public static Drawable fromDrawable(Drawable drawable) {
        // Null and already converted drawables pass through unchanged, so converting twice gives
        // back the same object.
        if (drawable == null || drawable instanceof RoundedDrawable) {
            return drawable;
        }
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                // Each layer is converted in place and the same LayerDrawable is returned, so the
                // layer list itself is kept.
                layers.setDrawable(i, fromDrawable(layers.getDrawable(i)));
            }
            return layers;
        }
        Bitmap bitmap = toBitmap(drawable);
        // When drawing into a bitmap fails, the original drawable is returned without rounding.
        return bitmap == null ? drawable : new RoundedDrawable(bitmap);
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // A BitmapDrawable's own bitmap is used directly, without drawing it again.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size report -1, as a ColorDrawable does; the floor of 2
        // keeps createBitmap away from zero or negative sizes, so such a drawable becomes a 2x2
        // bitmap that the layout then scales.
        int width = Math.max(drawable.getIntrinsicWidth(), 2);
        int height = Math.max(drawable.getIntrinsicHeight(), 2);
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // This changes the source drawable's bounds as a side effect of drawing it.
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            return bitmap;
        } catch (Throwable e) {
            Logger.warn("RoundedDrawable", "cannot draw drawable into a bitmap: " + e);
            return null;
        }
    }

    public RoundedDrawable setScaleType(ScaleType scaleType) {
        // A null or unchanged type is ignored, so no layout pass runs.
        if (scaleType != null && this.scaleType != scaleType) {
            this.scaleType = scaleType;
            updateLayout();
        }
        return this;
    }

    public RoundedDrawable setBorderWidth(float width) {
        // The width both insets the image in updateLayout and sets the stroke, so a full layout
        // pass is needed, not just a redraw.
        borderWidth = width;
        borderPaint.setStrokeWidth(width);
        updateLayout();
        return this;
    }

    public RoundedDrawable setBorderColor(ColorStateList colors) {
        // Null becomes transparent (colour 0), so isStateful and onStateChange never need a null
        // check.
        borderColor = colors != null ? colors : ColorStateList.valueOf(0);
        // Applies the colour for the current state at once, without waiting for the next state
        // change.
        borderPaint.setColor(borderColor.getColorForState(getState(), borderColor.getDefaultColor()));
        invalidateSelf();
        return this;
    }

    public RoundedDrawable setOval(boolean oval) {
        // Oval and corner radii only change the shape that draw paints, not the placement, so
        // invalidating is enough.
        this.oval = oval;
        invalidateSelf();
        return this;
    }

    public RoundedDrawable setTileModeX(Shader.TileMode mode) {
        tileModeX = mode;
        updateShader();
        return this;
    }

    public RoundedDrawable setTileModeY(Shader.TileMode mode) {
        tileModeY = mode;
        updateShader();
        return this;
    }

    /**
     * The order is clockwise from the top left, the same order as cornerRadii and the pairs that
     * roundRect builds for Path.
     */
    public RoundedDrawable setCornerRadius(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        cornerRadii[0] = topLeft;
        cornerRadii[1] = topRight;
        cornerRadii[2] = bottomRight;
        cornerRadii[3] = bottomLeft;
        invalidateSelf();
        return this;
    }

    private void updateShader() {
        // Rebuilt with the current tile modes and shaderMatrix; updateLayout calls this last so
        // the new placement takes effect.
        BitmapShader shader = new BitmapShader(bitmap, tileModeX, tileModeY);
        shader.setLocalMatrix(shaderMatrix);
        bitmapPaint.setShader(shader);
        invalidateSelf();
    }

    /** Places the bitmap in the bounds as the scale type says, inside the border. */
    private void updateLayout() {
        RectF bounds = new RectF(getBounds());
        float inset = borderWidth;
        // The inner rectangle is the bounds less the border width on every side. For example,
        // bounds of 100x80 with a border of 4 give an inner rectangle of 92x72 at (4,4).
        RectF inner = new RectF(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
        float bw = bitmapRect.width();
        float bh = bitmapRect.height();
        shaderMatrix.reset();
        switch (scaleType) {
            case CENTER:
                // CENTER keeps the bitmap's pixel size and centres it, with the offset rounded to
                // whole pixels so unscaled pixels fall on the pixel grid.
                shaderMatrix.setTranslate(Math.round(inner.centerX() - bw / 2), Math.round(inner.centerY() - bh / 2));
                break;
            case CENTER_CROP:
            case CENTER_INSIDE: {
                // CENTER_CROP scales until both sides cover the inner rectangle. CENTER_INSIDE
                // shrinks until both sides fit and never enlarges, because of the cap at 1.
                // Example: a 200x100 bitmap in a 92x72 inner rectangle gives a crop scale of
                // max(0.46, 0.72) = 0.72 and an inside scale of min(1, 0.46) = 0.46.
                float scale = scaleType == ScaleType.CENTER_CROP
                        ? Math.max(inner.width() / bw, inner.height() / bh)
                        : Math.min(1f, Math.min(inner.width() / bw, inner.height() / bh));
                shaderMatrix.setScale(scale, scale);
                // Scales first, then moves the scaled image so its centre sits on the inner
                // centre. With the crop scale of 0.72 the image is 144x72 and lands at (50-72,
                // 40-36) = (-22, 4); mapRect and intersect below then cut off the overflow.
                shaderMatrix.postTranslate(Math.round(inner.centerX() - bw * scale / 2),
                        Math.round(inner.centerY() - bh * scale / 2));
                break;
            }
            case MATRIX:
                // MATRIX gets no scaling here: the bitmap sits unscaled at the inner top left.
                shaderMatrix.setTranslate(inner.left, inner.top);
                break;
            case FIT_XY:
                // FIT_XY stretches the bitmap to the inner rectangle's exact size, so the aspect
                // ratio can change.
                shaderMatrix.setRectToRect(bitmapRect, inner, Matrix.ScaleToFit.FILL);
                break;
            case FIT_START:
                shaderMatrix.setRectToRect(bitmapRect, inner, Matrix.ScaleToFit.START);
                break;
            case FIT_END:
                shaderMatrix.setRectToRect(bitmapRect, inner, Matrix.ScaleToFit.END);
                break;
            case FIT_CENTER:
            default:
                shaderMatrix.setRectToRect(bitmapRect, inner, Matrix.ScaleToFit.CENTER);
                break;
        }
        // The shown part is the mapped bitmap cut to the inner rectangle.
        shaderMatrix.mapRect(drawableRect, bitmapRect);
        // intersect leaves the rectangle unchanged when the two do not overlap, so the rectangle
        // is emptied explicitly and draw then paints nothing.
        if (!drawableRect.intersect(inner)) {
            drawableRect.setEmpty();
        }
        // With a border of 4 and drawableRect at (4,4)-(96,76), this gives (2,2)-(98,78), and the
        // 4-wide stroke covers (0,0)-(100,80), exactly the bounds.
        borderRect.set(drawableRect.left - borderWidth / 2, drawableRect.top - borderWidth / 2,
                drawableRect.right + borderWidth / 2, drawableRect.bottom + borderWidth / 2);
        // Installs the rebuilt matrix; without this call the old placement would stay on screen.
        updateShader();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Every resize recomputes the placement, because all of it is measured from the bounds.
        updateLayout();
    }

    @Override
    public void draw(Canvas canvas) {
        // The oval is inscribed in drawableRect, so a non-square image gives an ellipse.
        if (oval) {
            canvas.drawOval(drawableRect, bitmapPaint);
            if (borderWidth > 0) {
                canvas.drawOval(borderRect, borderPaint);
            }
        } else {
            // The image path uses the radii as given. The border path adds half the border width,
            // so its corners stay concentric with the image's corners.
            canvas.drawPath(roundRect(drawableRect, 0), bitmapPaint);
            if (borderWidth > 0) {
                canvas.drawPath(roundRect(borderRect, borderWidth / 2), borderPaint);
            }
        }
    }

    private Path roundRect(RectF rect, float extra) {
        float[] radii = new float[8];
        for (int i = 0; i < 4; i++) {
            // A zero or negative radius stays 0 even for the border, so a square corner does not
            // pick up a rounding of half the border width.
            float r = cornerRadii[i] > 0 ? cornerRadii[i] + extra : 0;
            // Path takes an x and a y radius for each corner; both get the same value, so the
            // corners are circular.
            radii[i * 2] = radii[i * 2 + 1] = r;
        }
        Path path = new Path();
        path.addRoundRect(rect, radii, Path.Direction.CW);
        return path;
    }

    @Override
    public boolean isStateful() {
        // Only a colour list with state entries needs state changes; the image itself has none.
        return borderColor.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // Returns true, which asks for a redraw, only when the border colour actually changes.
        int color = borderColor.getColorForState(state, borderColor.getDefaultColor());
        if (borderPaint.getColor() != color) {
            borderPaint.setColor(color);
            return true;
        }
        return super.onStateChange(state);
    }

    @Override
    public int getIntrinsicWidth() {
        // Reports the bitmap's pixel size, which is the size an ImageView measures and scales
        // against.
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        bitmapPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent: rounded corners and the oval leave transparent areas whatever the
        // bitmap holds.
        return PixelFormat.TRANSLUCENT;
    }
}

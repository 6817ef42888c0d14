package com.wellatra.mjsdk.view.roundedimageview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.wellatra.mjsdk.utils.Logger;

/**
 * ImageView that wraps every drawable it is given in RoundedDrawable and pushes the current
 * corner, border, oval, tile and scale settings onto it.
 */
public class RoundedImageView extends ImageView {

    private static final int TILE_UNDEFINED = -2;
    private static final int TILE_CLAMP = 0;
    private static final int TILE_REPEAT = 1;
    private static final int TILE_MIRROR = 2;

    public static final String TAG = "RoundedImageView";

    public static final float DEFAULT_BORDER_WIDTH = 0;
    public static final float DEFAULT_CORNER_RADIUS = 0;
    public static final Shader.TileMode DEFAULT_TILE_MODE = Shader.TileMode.CLAMP;

    private static final ScaleType[] SCALE_TYPES = {
            ScaleType.MATRIX,
            ScaleType.FIT_XY,
            ScaleType.FIT_START,
            ScaleType.FIT_CENTER,
            ScaleType.FIT_END,
            ScaleType.CENTER,
            ScaleType.CENTER_CROP,
            ScaleType.CENTER_INSIDE
    };

    private final float[] cornerRadii = new float[] {
            DEFAULT_CORNER_RADIUS, DEFAULT_CORNER_RADIUS, DEFAULT_CORNER_RADIUS, DEFAULT_CORNER_RADIUS};

    private Drawable backgroundDrawable;

    private ColorStateList borderColors  = ColorStateList.valueOf(0xFF000000);
    private float borderWidth  = DEFAULT_BORDER_WIDTH;

    private ColorFilter colorFilter = null;
    private boolean hasColorFilter  = false;
    private Drawable displayDrawable;
    private boolean colorFilterChanged = false;

    private boolean oval             = false;
    private boolean mutateBackground = false;

    private int resourceId;
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    private Shader.TileMode tileModeX = DEFAULT_TILE_MODE;
    private Shader.TileMode tileModeY = DEFAULT_TILE_MODE;

    /**
     * Any value other than the three tile constants, including TILE_UNDEFINED (-2), yields null.
     */
    private static Shader.TileMode toTileMode(int tileMode) {
        switch (tileMode) {
            case TILE_CLAMP:
                return Shader.TileMode.CLAMP;
            case TILE_REPEAT:
                return Shader.TileMode.REPEAT;
            case TILE_MIRROR:
                return Shader.TileMode.MIRROR;
        }
        return null;
    }

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All attribute values here are fixed, so every instance starts with FIT_CENTER, zero radii,
     * zero border width, a black border, no oval and no background mutation.
     */
    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final int index = -1;
        if (index >= 0) {
            // Never reached, because index is always -1.
            setScaleType(SCALE_TYPES[index]);
        } else {
            // default scaletype to FIT_CENTER
            setScaleType(ScaleType.FIT_CENTER);
        }
        float defaultCornerRadius = -1f;

        cornerRadii[0] = defaultCornerRadius;
        cornerRadii[1] = defaultCornerRadius;
        cornerRadii[2] = defaultCornerRadius;
        cornerRadii[3] = defaultCornerRadius;

        // Negative radii are clamped to 0; since all four start at -1, "any" stays false and all
        // corners end at 0.
        boolean any = false;
        for (int i = 0, len = cornerRadii.length; i < len; i++) {
            if (cornerRadii[i] < 0) {
                cornerRadii[i] = 0f;
            } else {
                any = true;
            }
        }

        if (!any) {
            if (defaultCornerRadius < 0) {
                defaultCornerRadius = 0f;
            }

            for (int i = 0, len = cornerRadii.length; i < len; i++) {
                cornerRadii[i] = defaultCornerRadius;
            }
        }
        borderWidth = -1;
        if (borderWidth < 0) {
            borderWidth = 0;
        }

        borderColors = null;

        if (borderColors == null) {
            borderColors = ColorStateList.valueOf(0xFF000000);
        }

        mutateBackground = false;
        oval = false;
        int tileMode = TILE_UNDEFINED;
        int tileModeX = TILE_UNDEFINED;
        int tileModeY = TILE_UNDEFINED;

        updateDrawableAttrs();
        updateBackgroundDrawableAttrs(true);

    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    /**
     * Return the current scale type in use by this ImageView.
     */
    @Override
    public ScaleType getScaleType() {
        return scaleType;
    }

    /**
     * Controls how the image should be resized or moved to match the size
     * of the ImageView. Any scaling or panning will happen within the confines
     * of this ImageView.
     *
     * @param scaleType The desired scaling mode.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        // Assertions are usually off on Android, so a null falls through to the switch and throws
        // NullPointerException there.
        assert scaleType != null;

        if (this.scaleType != scaleType) {
            this.scaleType = scaleType;

            // The superclass gets FIT_XY for every type except MATRIX, so the drawable fills the
            // view bounds; the requested type is handed to RoundedDrawable through updateAttrs.
            switch (scaleType) {
                case CENTER:
                case CENTER_CROP:
                case CENTER_INSIDE:
                case FIT_CENTER:
                case FIT_START:
                case FIT_END:
                case FIT_XY:
                    super.setScaleType(ScaleType.FIT_XY);
                    break;
                default:
                    super.setScaleType(scaleType);
                    break;
            }

            updateDrawableAttrs();
            updateBackgroundDrawableAttrs(false);
            invalidate();
        }
    }

    /**
     * Controls how the image should be tiled or stretched to match the width
     * of the ImageView.  Any tiling/stretching will happen within the confines
     * of this ImageView - without overflow.
     *
     * @param tileMode The desired tile mode.
     */
    public void setTileModeX(Shader.TileMode tileMode) {
        if (this.tileModeX == tileMode) {
            return;
        }

        this.tileModeX = tileMode;
        updateDrawableAttrs();
        updateBackgroundDrawableAttrs(false);
        invalidate();
    }

    /**
     * Return the current x tile mode in use by this ImageView.
     */
    public Shader.TileMode getTileModeX() {
        return tileModeX;
    }

    /**
     * Controls how the image should be tiled or stretched to match the height
     * of the ImageView.  Any tiling/stretching will happen within the confines
     * of this ImageView - without overflow.
     *
     * @param tileMode The desired tile mode.
     */
    public void setTileModeY(Shader.TileMode tileMode) {
        if (this.tileModeY == tileMode) {
            return;
        }

        this.tileModeY = tileMode;
        updateDrawableAttrs();
        updateBackgroundDrawableAttrs(false);
        invalidate();
    }

    /**
     * Return the current y tile mode in use by this ImageView.
     */
    public Shader.TileMode getTileModeY() {
        return tileModeY;
    }

    /**
     * @see ImageView#setImageResource(int)
     */
    @Override
    public void setImageResource(@DrawableRes int resId) {
        // Setting the same resource id again is a no-op.
        if (resourceId != resId) {
            resourceId = resId;
            displayDrawable = loadResourceDrawable();
            updateDrawableAttrs();
            super.setImageDrawable(displayDrawable);
        }
    }

    /**
     * @see ImageView#setImageURI(android.net.Uri)
     */
    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        // Re-sets the drawable the superclass just loaded so it gets wrapped in RoundedDrawable
        // and resourceId is cleared.
        setImageDrawable(getDrawable());
    }

    private Drawable loadResourceDrawable() {
        Resources rsrc = getResources();
        if (rsrc == null) {
            return null;
        }

        Drawable d = null;

        if (resourceId != 0) {
            try {
                d = rsrc.getDrawable(resourceId);
            } catch (Exception e) {
                Logger.d(TAG, "Unable to find resource: " + resourceId, e);
                // Don't try again.
                resourceId = 0;
            }
        }
        return RoundedDrawable.fromDrawable(d);
    }

    /**
     * @see ImageView#setImageDrawable(android.graphics.drawable.Drawable)
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        resourceId = 0;
        displayDrawable = RoundedDrawable.fromDrawable(drawable);
        updateDrawableAttrs();
        super.setImageDrawable(displayDrawable);
    }

    /**
     * @see ImageView#setImageBitmap(android.graphics.Bitmap)
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        resourceId = 0;
        displayDrawable = RoundedDrawable.fromBitmap(bm);
        updateDrawableAttrs();
        super.setImageDrawable(displayDrawable);
    }

    @Override
    public void setBackground(Drawable background) {
        // Routed through setBackgroundDrawable so the background gets the same conversion and
        // attributes.
        setBackgroundDrawable(background);
    }

    private void updateDrawableAttrs() {
        updateAttrs(displayDrawable);
    }

    private void updateBackgroundDrawableAttrs(boolean convert) {
        // The background is left untouched unless mutateBackground is on; convert wraps it in
        // RoundedDrawable first.
        if (mutateBackground) {
            if (convert) {
                backgroundDrawable = RoundedDrawable.fromDrawable(backgroundDrawable);
            }
            updateAttrs(backgroundDrawable);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Compared by identity, so passing the same filter instance again does nothing.
        if (colorFilter == cf) {
            return;
        }

        colorFilter = cf;
        colorFilterChanged = true;
        hasColorFilter = true;
        mutateColorFilter();
        invalidate();
    }

    private void mutateColorFilter() {
        if (displayDrawable == null || !hasColorFilter) {
            return;
        }

        // mutate() gives this drawable its own state, so the filter does not affect other
        // drawables sharing the same resource.
        displayDrawable = displayDrawable.mutate();

        // colorFilterChanged is never cleared, so once a filter is set it is reapplied on every
        // attribute update.
        if (colorFilterChanged) {
            displayDrawable.setColorFilter(colorFilter);
        }
    }

    private void updateAttrs(Drawable drawable) {
        if (drawable == null) {
            return;
        }

        // Only RoundedDrawable instances and LayerDrawable layers are updated; any other drawable
        // is left as is.
        if (drawable instanceof RoundedDrawable) {
            ((RoundedDrawable) drawable)
                    .setScaleType(scaleType)
                    .setBorderWidth(borderWidth)
                    .setBorderColor(borderColors)
                    .setOval(oval)
                    .setTileModeX(tileModeX)
                    .setTileModeY(tileModeY);

            if (cornerRadii != null) {
                ((RoundedDrawable) drawable).setCornerRadius(
                        cornerRadii[CornerType.CORNER_TOP_LEFT],
                        cornerRadii[CornerType.CORNER_TOP_RIGHT],
                        cornerRadii[CornerType.CORNER_BOTTOM_RIGHT],
                        cornerRadii[CornerType.CORNER_BOTTOM_LEFT]);
            }


            mutateColorFilter();
        } else if (drawable instanceof LayerDrawable) {
            // loop through layers to and set drawable attrs
            LayerDrawable ld = ((LayerDrawable) drawable);
            // Recurses into each layer, so nested LayerDrawables are handled too.
            for (int i = 0, layers = ld.getNumberOfLayers(); i < layers; i++) {
                updateAttrs(ld.getDrawable(i));
            }
        }
    }

    /**
     * @see ImageView#setBackgroundDrawable(Drawable)
     */
    @Override
    @Deprecated
    public void setBackgroundDrawable(Drawable background) {
        backgroundDrawable = background;
        updateBackgroundDrawableAttrs(true);
        super.setBackgroundDrawable(backgroundDrawable);
    }

    /**
     * @return the largest corner radius.
     */
    public float getCornerRadius() {
        return getMaxCornerRadius();
    }

    /**
     * @return the largest corner radius.
     */
    public float getMaxCornerRadius() {
        // Starting at 0 means all-negative radii report 0; radii {4, 8, 0, 2} give 8.
        float maxRadius = 0;
        for (float r : cornerRadii) {
            maxRadius = Math.max(r, maxRadius);
        }

        return maxRadius;
    }

    /**
     * Return the radius of the corner specified by index.
     *
     * @param index the position of the corner
     * @return the radius of the corner specified by index.
     */
    public float getCornerRadiusAt(@CornerType int index) {
        // index must be 0 to 3 as in CornerType; anything else throws
        // ArrayIndexOutOfBoundsException.
        return cornerRadii[index];
    }

    /**
     * Set all the corners' radius from a dimension resource id. This is the
     * equivalent of the {@link #setCornerRadius(float)} method but wrapped to
     * fetch the radius from the current context from a dimension resource id.
     *
     * @param resId dimension resource id of radius value
     */
    public void setCornerRadiusDimen(@DimenRes int resId) {
        float radius = getResources().getDimension(resId);
        setCornerRadii(radius, radius, radius, radius);
    }

    /**
     * Set the corner's radius from a dimension resource id. This is the
     * equivalent of the {@link #setCornerRadiusAt(int, float)} method but wrapped to
     * fetch the radius from the current context from a dimension resource id.
     *
     * @param index  the corner index that this radius item will be set.
     * @param resId  dimension resource id of radius value
     */
    public void setCornerRadiusIndexDimen(@CornerType int index, @DimenRes int resId) {
        // Uses getDimensionPixelSize, so the radius is a whole number of pixels, unlike the float
        // value from setCornerRadiusDimen.
        setCornerRadiusAt(index, getResources().getDimensionPixelSize(resId));
    }

    /**
     * Set the corner radii of all corners in px.
     *
     * @param radius the radius to set
     */
    public void setCornerRadius(float radius) {
        setCornerRadii(radius, radius, radius, radius);
    }

    /**
     * Set the corner radius of the selected index in px.
     *
     * @param index  the corner index that this radius item will be set.
     * @param radius the radius to set.
     */
    public void setCornerRadiusAt(@CornerType int index, float radius) {
        if (cornerRadii[index] == radius) {
            return;
        }

        cornerRadii[index] = radius;
        updateDrawableAttrs();
        updateBackgroundDrawableAttrs(false);
        invalidate();
    }

    /**
     * Set the corner radii of each corner individually.
     *
     * @param topLeft     radius of the top left corner in px
     * @param topRight    radius of the top right corner in px
     * @param bottomLeft  radius of the bottom left corner in px
     * @param bottomRight radius of the bottom right corner in px
     */
    public void setCornerRadii(float topLeft, float topRight, float bottomLeft, float bottomRight) {
        // The parameter order is top-left, top-right, bottom-left, bottom-right, while the array
        // order is top-left, top-right, bottom-right, bottom-left.
        if (cornerRadii[CornerType.CORNER_TOP_LEFT] == topLeft
                && cornerRadii[CornerType.CORNER_TOP_RIGHT] == topRight
                && cornerRadii[CornerType.CORNER_BOTTOM_RIGHT] == bottomRight
                && cornerRadii[CornerType.CORNER_BOTTOM_LEFT] == bottomLeft) {
            return;
        }

        cornerRadii[CornerType.CORNER_TOP_LEFT] = topLeft;
        cornerRadii[CornerType.CORNER_TOP_RIGHT] = topRight;
        cornerRadii[CornerType.CORNER_BOTTOM_LEFT] = bottomLeft;
        cornerRadii[CornerType.CORNER_BOTTOM_RIGHT] = bottomRight;
        updateDrawableAttrs();
        updateBackgroundDrawableAttrs(false);
        invalidate();
    }

    /**
     * @return The width of the border.
     */
    public float getBorderWidth() {
        return borderWidth;
    }

    /**
     * Set the width of the border.
     *
     * @param resId dimension resource id of the border width
     * @see #setBorderWidth(float)
     */
    public void setBorderWidth(@DimenRes int resId) {
        setBorderWidth(getResources().getDimension(resId));
    }

    /**
     * Set the width of the border in px.
     *
     * @param width the width of the border in px
     */
    public void setBorderWidth(float width) {
        if (borderWidth == width) {
            return;
        }

        borderWidth = width;
        updateDrawableAttrs();
        updateBackgroundDrawableAttrs(false);
        invalidate();
    }

    /**
     * @return the color of the border.
     */
    public @ColorInt int getBorderColor() {
        return borderColors.getDefaultColor();
    }

    /**
     * Set the color of the border.
     *
     * @param color the color of the border
     */
    public void setBorderColor(@ColorInt int color) {
        setBorderColor(ColorStateList.valueOf(color));
    }

    /**
     * @return the colors of the border.
     */
    public ColorStateList getBorderColors() {
        return borderColors;
    }

    /**
     * Set the colors of the border.
     *
     * @param colors the ColorStateList for the border
     */
    public void setBorderColor(ColorStateList colors) {
        // borderColors is never null here; a null argument fails equals and falls back to opaque
        // black.
        if (borderColors.equals(colors)) {
            return;
        }

        borderColors = (colors != null) ? colors : ColorStateList.valueOf(0xFF000000);

        updateDrawableAttrs();
        updateBackgroundDrawableAttrs(false);
        // A redraw is requested only when the border width is above 0.
        if (borderWidth > 0) {
            invalidate();
        }
    }

    /**
     * Return the mutate background property.
     *
     * @return TRUE if background drawable will be mutated, FALSE otherwise.
     */
    public boolean isMutateBackground() {
        return mutateBackground;
    }

    /**
     * Set whether to mutate the background drawable.
     *
     * @param mutate TRUE to mutate the background drawable, FALSE otherwise.
     */
    public void setMutateBackground(boolean mutate) {
        if (mutateBackground == mutate) {
            return;
        }

        mutateBackground = mutate;
        setBackgroundDrawable(backgroundDrawable);
        invalidate();
    }

    /**
     * @return true if the drawable is drawn as an oval.
     */
    public boolean isOval() {
        return oval;
    }

    /**
     * Sets whether the drawable should be an oval.
     *
     * @param oval To make this drawable an oval, set to true. Default is false.
     */
    public void setOval(boolean oval) {
        // Unlike the other setters, there is no early return, so every call updates the drawables
        // and invalidates.
        this.oval = oval;
        updateDrawableAttrs();
        updateBackgroundDrawableAttrs(false);
        invalidate();
    }
}

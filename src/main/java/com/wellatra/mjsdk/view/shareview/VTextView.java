/*
 * Displays text turned on its side: it is measured and framed with width and height exchanged, and
 * the canvas is rotated before the normal draw. The constructor fixes the direction once from the
 * gravity, and measuring, framing and drawing all rely on the exchanged axes.
 */
package com.wellatra.mjsdk.view.shareview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 竖向显示文字的 TextView：测量时交换宽高，绘制时将内容旋转 90 度。
 */
public class VTextView extends TextView {
    
    private boolean rotateClockwise;
    
    public VTextView(Context context) {
        this(context, null);
    }

    public VTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A BOTTOM vertical gravity selects counter-clockwise rotation and is rewritten to TOP,
        // keeping the horizontal bits; 0x70 and 0x07 equal Gravity's vertical and horizontal
        // masks. Any other gravity rotates clockwise.
        final int gravity = getGravity();
        if (Gravity.isVertical(gravity)
                && (gravity & 0x70) == Gravity.BOTTOM) {
            setGravity((gravity & 0x07) | Gravity.TOP); //默认gravity为TOP
            rotateClockwise = false;
        } else {
            rotateClockwise = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring with the specs swapped lays the text out as if the view were already rotated;
        // a 200x40 result is then reported as 40x200.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        return super.setFrame(l, t, l + (b - t), t + (r - l));
    }

    @Override
    public void draw(Canvas canvas) {
        if (rotateClockwise) {
            canvas.translate(getHeight(), 0);
            canvas.rotate(90);
        } else {
            canvas.translate(0, getWidth());
            canvas.rotate(-90);
        }
        canvas.clipRect(0, 0, getWidth(), getHeight(), Region.Op.REPLACE);
        super.draw(canvas);
    }
}

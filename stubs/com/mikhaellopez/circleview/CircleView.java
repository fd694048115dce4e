/*
 * Stand-in for the CircleView library, which no registry here serves: a view that draws a filled
 * circle with a border and a shadow, with the setters that the indicator service calls.
 */
package com.mikhaellopez.circleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int circleColor = Color.WHITE;
    private int borderColor = Color.BLACK;
    private int shadowColor = Color.BLACK;
    private float borderWidth;
    private float shadowRadius;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only View reads attrs here; the library's own XML attributes for color, border and shadow
     * are ignored, so the view starts with the field defaults and changes only through the
     * setters.
     */
    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A paint's shadow layer is drawn for shapes only in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
        invalidate();
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        invalidate();
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    public void setShadowRadius(float shadowRadius) {
        this.shadowRadius = shadowRadius;
        invalidate();
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float radius = Math.min(centerX, centerY) - shadowRadius;
        // The border is a disc under the circle; the shadow is cast around it.
        if (shadowRadius > 0) {
            paint.setShadowLayer(shadowRadius, 0, 0, shadowColor);
        } else {
            paint.clearShadowLayer();
        }
        paint.setColor(borderColor);
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.clearShadowLayer();
        paint.setColor(circleColor);
        canvas.drawCircle(centerX, centerY, radius - borderWidth, paint);
    }
}

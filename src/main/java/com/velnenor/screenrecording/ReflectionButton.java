package com.velnenor.screenrecording;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Button view drawing a rotatable background with an icon on top.
 */
public class ReflectionButton extends View {

    private Bitmap mReflectionBackground = null;
    private Bitmap mIcon = null;
    /**
     * One Paint is shared by every instance, so changing it affects all buttons.
     */
    private static Paint gPaint = new Paint();
    private volatile int mReflectionAngle = 0;

    static {
        gPaint.setAntiAlias(true);
        gPaint.setFilterBitmap(true);
    }

    public ReflectionButton(Context context) {
        super(context);
    }

    public ReflectionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set the button background resource
     * 
     * @param resourceId Resource Id
     */
    public void setButtonBackground(int resourceId) {
        mReflectionBackground = BitmapFactory.decodeResource(getResources(), resourceId);
        requestLayout();
        invalidate();
    }

    /**
     * Set the button icon resource
     * 
     * @param resourceId Resource Id
     */
    public void setButtonIcon(int resourceId) {
        mIcon = BitmapFactory.decodeResource(getResources(), resourceId);
        invalidate();
    }

    /**
     * Set the button icon from a bitmap instance
     * 
     * @param bitmap The bitmap
     */
    public void setButtonIcon(Bitmap bitmap) {
        mIcon = bitmap;
        invalidate();
    }

    /**
     * Set the rotation angle for the background
     * 
     * @param angle Angle in degree
     */
    public void setReflectionAngle(int angle) {
        // postInvalidate lets this be called off the UI thread. A redraw is requested only when
        // the angle changes.
        if (angle != this.mReflectionAngle) {
            this.mReflectionAngle = angle;
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mReflectionBackground != null) {
            canvas.save();
            // Rotates around the view centre. Drawing at minus half the view size lines the bitmap
            // up with the view because onMeasure sizes the view to the background bitmap.
            canvas.translate(getWidth() / 2, getHeight() / 2);
            canvas.rotate(mReflectionAngle);
            canvas.drawBitmap(mReflectionBackground, -getWidth() / 2, -getHeight() / 2, gPaint);
            canvas.restore();
        }
        if (mIcon != null) {
            // The icon is not rotated and is drawn 1 px below the top edge.
            canvas.drawBitmap(mIcon, 0, 1, gPaint);
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // With a background, the measured size is always the bitmap size and the measure spec is
        // ignored. Without one, the spec sizes are used.
        if (mReflectionBackground != null) {
            width = mReflectionBackground.getWidth();
            height = mReflectionBackground.getHeight();
        }

        setMeasuredDimension(width, height);
    }

    public Bitmap getButtonIcon() {
        return mIcon;
    }

}

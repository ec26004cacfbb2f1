/*
 * Shows a picture that two fingers zoom and one finger pans, all through the one matrix the view
 * draws with. fitImage fits and centres the drawable and resets scale to 1 whenever the picture or
 * the view size changes, or when a pinch would go below the fit. onTouchEvent feeds every event to
 * the scale detector first, whose listener scales the matrix around the fingers, and then moves
 * the matrix by one finger's travel while zoomed.
 */
package com.dalvevex.arbimagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view of the zoom dialog (layout arb_image_zoom): the image is fitted to the view, a pinch
 * zooms it from 1 to 5 times around the fingers and one finger drags it while it is zoomed.
 */
public class GestureImageView extends ImageView {
    private static final float maxScale = 5f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Zoom counted from the fitted size: 1 is the fit set by fitImage, and onScale keeps it
     * between 1 and maxScale.
     */
    private float scale = 1f;
    private float lastX, lastY;

    //------------------------------------------------------------------------------------------------
    public GestureImageView(Context context) {
        //--------------------------------------------------------------------------------------------
        this(context, null);
    }

    //------------------------------------------------------------------------------------------------
    public GestureImageView(Context context, AttributeSet attrs) {
        //--------------------------------------------------------------------------------------------
        super(context, attrs);
        // Without the MATRIX scale type the view ignores setImageMatrix and lays the image out by
        // itself.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // A pinch that would bring the image to or below its fitted size snaps back to the
                // fit instead.
                if (scale * detector.getScaleFactor() <= 1f) {
                    fitImage();
                    return true;
                }
                // The target scale is clamped to 1..maxScale and turned into a step relative to
                // the current one; scale 4 with a detector factor of 2 gives min(5, 8) / 4 = 1.25,
                // so scale ends at 5.
                float factor = Math.max(1f, Math.min(maxScale, scale * detector.getScaleFactor())) / scale;
                scale *= factor;
                // Scaling around the focus keeps the point between the fingers still on screen.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public void setImageBitmap(Bitmap bm) {
        //--------------------------------------------------------------------------------------------
        super.setImageBitmap(bm);
        fitImage();
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public void setImageResource(int resId) {
        //--------------------------------------------------------------------------------------------
        super.setImageResource(resId);
        fitImage();
    }

    //------------------------------------------------------------------------------------------------
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        //--------------------------------------------------------------------------------------------
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    //------------------------------------------------------------------------------------------------
    private void fitImage() {
        //--------------------------------------------------------------------------------------------
        Drawable drawable = getDrawable();
        // Before layout the view is 0 by 0, so fitting waits for onSizeChanged.
        if (drawable == null || getWidth() == 0 || getHeight() == 0)
            return;
        // CENTER keeps the aspect ratio: a 1000 x 500 image in a 500 x 500 view is scaled by 0.5
        // to 500 x 250 and moved 125 px down.
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        scale = 1f;
        setImageMatrix(matrix);
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //--------------------------------------------------------------------------------------------
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Drags only with one finger, outside a pinch and while zoomed; at the fitted size
                // the image stays put.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && scale > 1f) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                // Updated even when nothing moved, so a drag that starts later does not jump by
                // the distance travelled before it.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger left on the screen goes on dragging from where it is
                int stay = (event.getActionIndex() == 0) ? 1 : 0;
                lastX = event.getX(stay);
                lastY = event.getY(stay);
                break;
            case MotionEvent.ACTION_UP:
                performClick();
                break;
        }
        // Consuming every event, ACTION_DOWN included, is what makes the view receive the moves
        // and lifts that follow.
        return true;
    }
}

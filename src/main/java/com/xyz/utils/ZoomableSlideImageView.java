/*
 * Pinch-zoom and drag for an ImageView's picture. Every touch goes to a ScaleGestureDetector. The
 * first pinch switches to matrix scaling, starting from the matrix the current scale type drew
 * with, and then scales that matrix about the pinch focus, while one-finger moves translate it.
 * Outside matrix mode touches fall through to ImageView.
 */
package com.xyz.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose picture can be pinched to zoom (up to MAX_SCALE) and slid while zoomed. Zooming
 * back out to the original size restores the layout's scale type; unzoomed, touches behave as in
 * a plain ImageView.
 */
public class ZoomableSlideImageView extends ImageView {
    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private ScaleType originalScaleType;
    private float currentScale = 1f;
    private float lastX, lastY;

    public ZoomableSlideImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        originalScaleType = getScaleType();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (getDrawable() == null) {
                    return false;
                }
                if (getScaleType() != ScaleType.MATRIX) {
                    // Start from the matrix the current scale type draws with, so nothing jumps.
                    originalScaleType = getScaleType();
                    matrix.set(getImageMatrix());
                    currentScale = 1f;
                    setScaleType(ScaleType.MATRIX);
                }
                float factor = detector.getScaleFactor();
                // Clamps the product at MAX_SCALE: at scale 3 a factor of 1.5 would give 4.5, so
                // factor becomes 4/3 and the scale ends at 4.
                if (currentScale * factor > MAX_SCALE) {
                    factor = MAX_SCALE / currentScale;
                }
                // Shrinking to or below the original size leaves matrix mode; the matrix is left
                // as is and is taken again from getImageMatrix on the next pinch.
                if (currentScale * factor <= 1f) {
                    setScaleType(originalScaleType);
                    currentScale = 1f;
                    return true;
                }
                currentScale *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event, including those outside matrix mode, so a pinch can start
        // from the unzoomed state.
        scaleDetector.onTouchEvent(event);
        if (getScaleType() != ScaleType.MATRIX) {
            return super.onTouchEvent(event);
        }
        // While zoomed the gesture belongs to the picture, not to a scrolling parent.
        getParent().requestDisallowInterceptTouchEvent(true);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When one of two fingers lifts, tracking moves to the other so the next move is
                // not a jump; index 0 lifting leaves index 1, otherwise index 0.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning pauses during a pinch and with more than one finger, but the last
                // position is still updated below so the drag resumes from where the finger is.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        return true;
    }
}

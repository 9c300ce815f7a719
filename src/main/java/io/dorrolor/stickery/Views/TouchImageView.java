/*
 * Shows an image through its image matrix and lets a touch change it. Whenever a drawable is set
 * or the view's size changes, fitImage rebuilds the matrix so the whole image fits and is centred.
 * Every touch event goes first to a ScaleGestureDetector, whose onScale scales the current matrix
 * around the pinch focus. The event switch then pans the image by how far the finger moved since
 * the last event. lastX, lastY and rebase are shared between the touch cases, and no pan happens
 * while a pinch is in progress.
 */
package io.dorrolor.stickery.Views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view whose image starts fitted and centred, and is moved with one finger and zoomed
 * by pinching.
 */
public class TouchImageView extends AppCompatImageView {
    private ScaleGestureDetector scaleDetector;
    private float lastX, lastY;
    // Set when the fingers change, so the next move starts from where the fingers are.
    private boolean rebase;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // With MATRIX the view draws through the matrix that fitImage, onScale and the pan set;
        // other scale types would ignore setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                Matrix matrix = new Matrix(getImageMatrix());
                // The focus point stays fixed while the rest scales around it: with factor 1.1 and
                // focus (100, 100), a point at (200, 100) moves to 100 + 100 × 1.1 = 210.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        // Before layout the size is 0 and there is nothing to fit yet; onSizeChanged calls this
        // again once the view has a size.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        // The smaller ratio keeps both sides inside the view: a 1000×500 image in a 500×500 view
        // gives min(0.5, 1.0) = 0.5, so it is drawn at 500×250.
        float scale = Math.min(getWidth() / dw, getHeight() / dh);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // The leftover space is split evenly: in that example (500 − 250) / 2 = 125 pixels go
        // above and below, and 0 to each side.
        matrix.postTranslate((getWidth() - dw * scale) / 2f, (getHeight() - dh * scale) / 2f);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event, including the ones the switch uses, so isInProgress is
        // already current when a move is handled.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                rebase = false;
                break;
            // When a finger lands or lifts, event.getX() (pointer index 0) can switch to another
            // finger, which would make the next move jump.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                rebase = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // That one move only records the new position and applies no translation.
                if (rebase) {
                    rebase = false;
                } else if (!scaleDetector.isInProgress()) {
                    Matrix matrix = new Matrix(getImageMatrix());
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                // Recorded on every move, also during a pinch, so a pan after the pinch starts
                // from where the finger is now.
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        // Returning true claims the gesture, so the view keeps receiving the moves and ups that
        // follow ACTION_DOWN.
        return true;
    }
}

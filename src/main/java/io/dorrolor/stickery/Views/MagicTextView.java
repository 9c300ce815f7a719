package io.dorrolor.stickery.Views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import io.dorrolor.stickery.Models.StudioItem;

/**
 * A text view that draws its text with an outline (stroke) of its own width and colour around
 * the letters.
 */
public class MagicTextView extends TypefacedTextView {
    private float strokeWidth;
    private int strokeColor;
    // The last studio item applied to this text.
    private StudioItem studioItem;
    // While the outline is drawn the text colour is swapped, which must not ask for a redraw.
    private boolean drawingStroke;

    public MagicTextView(Context context) {
        super(context);
    }

    /**
     * width is in dp (0 draws no outline).
     */
    public void setStroke(float width, int color) {
        strokeWidth = width;
        strokeColor = color;
        invalidate();
    }

    public void setCustomTypeFace(String fontFile) {
        setTypeface(typeface(getContext(), fontFile));
    }

    public void setStudioItem(StudioItem item) {
        studioItem = item;
    }

    @Override
    public void invalidate() {
        if (!drawingStroke) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (strokeWidth > 0) {
            drawingStroke = true;
            ColorStateList textColors = getTextColors();
            TextPaint paint = getPaint();
            // The stroke is centred on the letters' edge and the fill covers its inner half, so
            // it is twice the visible width.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(2 * strokeWidth * getResources().getDisplayMetrics().density);
            setTextColor(strokeColor);
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL);
            setTextColor(textColors);
            drawingStroke = false;
        }
        super.onDraw(canvas);
    }
}

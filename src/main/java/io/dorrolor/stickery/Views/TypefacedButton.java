package io.dorrolor.stickery.Views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button in the font the layout names with app:typeface (a file in assets/fonts/).
 */
public class TypefacedButton extends AppCompatButton {

    public TypefacedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefacedTextView.applyTypeface(this, attrs);
    }

    /**
     * Colours the current background (e.g. a rounded shape) with a "#RRGGBB" colour, keeping its
     * shape; without a background the colour becomes the background.
     */
    public void setBackgroundColor(String color) {
        int parsed = Color.parseColor(color);
        Drawable background = getBackground();
        if (background == null) {
            setBackgroundColor(parsed);
        } else {
            background.mutate().setTint(parsed);
            invalidate();
        }
    }
}

package io.dorrolor.stickery.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A linear layout used as a button: it fades while pressed.
 */
public class LinearLayoutButton extends LinearLayout {

    public LinearLayoutButton(Context context) {
        super(context);
    }

    public LinearLayoutButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? 0.5f : 1f);
    }
}

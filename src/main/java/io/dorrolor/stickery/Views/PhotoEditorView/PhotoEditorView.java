package io.dorrolor.stickery.Views.PhotoEditorView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Holds the picture being edited (the source, fitted and centred) and, above it, the views a
 * PhotoEditor adds.
 */
public class PhotoEditorView extends FrameLayout {
    private ImageView source;

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        source = new ImageView(getContext());
        source.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(source, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public ImageView getSource() {
        return source;
    }
}
